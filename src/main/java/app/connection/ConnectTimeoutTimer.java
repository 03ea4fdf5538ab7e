/*
 * Runs a 20-second countdown with one-second ticks that shows the remaining seconds on
 * MainActivity's connect button. When it runs out, it tears down a connection that has not come up
 * and leaves the button showing the real state.
 */
package app.connection;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.example.rawx.MainActivity;

public final class ConnectTimeoutTimer extends CountDownTimer {

    public final String deviceName;
    public final MainActivity activity;

    public ConnectTimeoutTimer(MainActivity activity, String deviceAddress) {
        super(20000L, 1000L);
        this.activity = activity;
        this.deviceName = deviceAddress;
    }

    @Override
    public final void onFinish() {
        // If connected is still false after 20 s, the connection is disconnected, a failure toast
        // naming the stored address shows, and the activity is marked disconnected.
        if (!MainActivity.getConnection(this.activity).connected) {
            MainActivity.getConnection(this.activity).disconnect();
            Toast.makeText(this.activity, "Connection to " + this.deviceName + " failed or timed out", Toast.LENGTH_LONG).show();
            MainActivity.setConnected(this.activity, false);
        }

        // connected is read again, so the button shows Disconnect or is reset according to the
        // final state.
        if (MainActivity.getConnection(this.activity).connected) {
            MainActivity.setButtonActive(this.activity, MainActivity.getConnectButton(this.activity), "Disconnect");
        } else {
            MainActivity.resetButton(this.activity, MainActivity.getConnectButton(this.activity));
        }
    }

    @Override
    public final void onTick(long j) {
        // Integer division truncates: 14500 ms remaining shows as "14s".
        long seconds = j / 1000;
        MainActivity.getConnectButton(this.activity).setText("Connecting to " + this.deviceName + " (" + seconds + "s)");
    }
}
