/*
 * Receives which recording mode was picked: static or stop-and-go.
 */
package app.connection;

public interface RecordingModeListener {


    public abstract void onStaticRecordingSelected();

    public abstract void onStopAndGoRecordingSelected();
}
