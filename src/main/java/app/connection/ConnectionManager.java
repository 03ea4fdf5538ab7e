package app.connection;

import android.util.Log;
import android.widget.Toast;

/**
 * Callback side of one transport (0 Bluetooth, 1 TCP): it tells the ConnectionDispatcher that the
 * link is up or has failed.
 */
public final class ConnectionManager {
    public final ConnectionDispatcher dispatcher;
    public final int type;

    public ConnectionManager(ConnectionDispatcher dispatcher, int type) {
        this.dispatcher = dispatcher;
        this.type = type;
    }

    public final void onConnected() {
        dispatcher.connected = true;
        ActivityHolder holder = dispatcher.listener;
        holder.activity.runOnUiThread(new ConnectionCheckRunnable(holder, 1));
    }

    /**
     * Shows the message on the UI thread, then tears the connection down. A Bluetooth link reports
     * once per attempt: connect clears disconnectReported before each one.
     */
    public final void onError(String message) {
        if (type == 0 && dispatcher.bluetoothService.disconnectReported.getAndSet(true)) {
            Log.d("ConnectionManager", "Error already reported: " + message);
            return;
        }
        Log.w("ConnectionManager", "Connection error: " + message);
        dispatcher.listener.activity.runOnUiThread(() -> {
            Toast.makeText(dispatcher.listener.activity, message, Toast.LENGTH_LONG).show();
            dispatcher.handleDisconnection();
        });
    }
}
