package app.connection;

import android.util.Log;
import android.widget.Toast;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Action 1 accepts the device under check: it stops the check, saves the device in the store,
 * tells the activity and closes the dialog.
 */
public final class DialogUpdateRunnable implements Runnable {
    public final UnifiedDeviceDialogFragment fragment;
    public final int action;

    public DialogUpdateRunnable(UnifiedDeviceDialogFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public final void run() {
        UnifiedDeviceDialogFragment udd = fragment;
        // Several UBX buffers may each post an accept; only the first one acts.
        if (!udd.listeningForData) {
            return;
        }
        udd.stopFormatCheck();
        DeviceInfo device = udd.selectedDevice;
        udd.deviceStore.addDevice(udd.toSavedDevice(device));
        Log.i("UnifiedDeviceDialog", "Device accepted: " + device);
        MainActivity activity = (MainActivity) udd.getActivity();
        Toast.makeText(activity, "UBX data received: " + device + " connected", Toast.LENGTH_SHORT).show();
        MainActivity.onDeviceAccepted(activity, device);
        new DeviceDialogTask(udd, 1).run();
    }
}
