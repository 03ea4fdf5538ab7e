/*
 * A Runnable whose action either reports a failed connection (0) or completes a successful one
 * (any other value) on the MainActivity held by the ActivityHolder. On success it marks the
 * activity connected, sets the connect button to Disconnect, and calls onUsbConnected when the
 * selected device is USB. A device dialog that is still connecting is then moved into a data
 * format check. That check is armed as a ConnectTask with code 13, posted on the dialog's handler
 * for 8000 ms, plus a FormatCheckThread when the dialog has a connect button.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.rawx.MainActivity;
import com.example.rawx.R;
import com.example.rawx.UnifiedDeviceDialogFragment;

import app.tasks.ConnectTask;

public final class ConnectionCheckRunnable implements Runnable {

    public final ActivityHolder holder;
    public final int action;

    public ConnectionCheckRunnable(ActivityHolder activityHolder, int action) {
        this.action = action;
        this.holder = activityHolder;
    }

    @Override
    public final void run() {
        ActivityHolder activityHolder = this.holder;
        switch (this.action) {
            case 0:
                MainActivity.onConnectionFailed(activityHolder.activity);
                return;
            default:
                MainActivity mainActivity = activityHolder.activity;
                MainActivity.cancelConnectTimer(mainActivity);
                MainActivity.setConnected(mainActivity, true);
                MainActivity.setButtonActive(mainActivity, MainActivity.getConnectButton(mainActivity), "Disconnect");
                if (MainActivity.getSelectedDevice(mainActivity) != null && MainActivity.getSelectedDevice(mainActivity).hasUsb()) {
                    MainActivity.onUsbConnected(mainActivity, MainActivity.getSelectedDevice(mainActivity));
                }

                if (MainActivity.getDeviceDialog(mainActivity) != null) {
                    UnifiedDeviceDialogFragment udd = MainActivity.getDeviceDialog(mainActivity);
                    // Only a dialog with connecting set is advanced; any other dialog state is
                    // left untouched.
                    if (udd.connecting) {
                        Log.d("UnifiedDeviceDialog", "Connection successful - starting data format check");
                        udd.connected = true;
                        DeviceInfo di = udd.selectedDevice;
                        if (di != null) {
                            // Label precedence is Bluetooth, then USB, then TCP for anything else,
                            // so a DeviceInfo built from a TcpEndpoint yields "TCP".
                            String sourceName = di.hasBluetooth() ? "Bluetooth" : udd.selectedDevice.hasUsb() ? "USB" : "TCP";
                            udd.checkingFormat = true;
                            // The button is disabled and its listener removed so a click cannot
                            // interfere during the check; the null checks allow a dialog without a
                            // connect button.
                            if (udd.connectButton != null) {
                                udd.connectButton.setText("CHECK");
                                udd.connectButton.setBackgroundResource(R.drawable.bg_tab_disabled);
                                udd.connectButton.setEnabled(false);
                                udd.connectButton.setOnClickListener(null);
                            }
                            udd.prepareFormatCheck();
                            // The ConnectTask is stored in formatCheckTimeout before it is posted,
                            // and it fires 8000 ms later with the source label.
                            udd.formatCheckTimeout = new ConnectTask(udd, 13, sourceName);
                            udd.handler.postDelayed(udd.formatCheckTimeout, 8000);
                            if (udd.connectButton != null) {
                                // The thread starts only when a button exists, and the result of
                                // start() is kept as formatCheckTimer.
                                udd.formatCheckTimer = new FormatCheckThread(udd).start();
                            }
                        } else {
                            // With no selected device, no check starts, and a DeviceDialogTask
                            // with code 1 is posted to the main looper instead.
                            new Handler(Looper.getMainLooper()).post(new DeviceDialogTask(udd, 1));
                        }
                    }
                }
                return;
        }
    }
}
