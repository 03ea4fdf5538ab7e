/*
 * Closes the device dialog when run, allowing state loss so a dismiss after the activity saved its
 * state does not throw.
 */
package app.connection;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Action 1 closes the device dialog.
 */
public final class DeviceDialogTask implements Runnable {
    public final UnifiedDeviceDialogFragment fragment;
    public final int action;

    public DeviceDialogTask(UnifiedDeviceDialogFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public final void run() {
        fragment.dismissAllowingStateLoss();
    }
}
