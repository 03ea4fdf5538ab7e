/*
 * Callback that takes a countdown time, point name, two flags, pole height and antenna name.
 */
package app.connection;

public interface CountdownListener {
    void onCountdownSet(int countdownTime, String pointName, boolean flag_WNTF, boolean flag_BIN, double measPoleHeight, String antennaName);
}
