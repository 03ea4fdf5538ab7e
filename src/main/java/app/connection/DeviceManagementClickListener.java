/*
 * Wraps a DeviceManagementDialogFragment so that a View click can close it, with the action chosen
 * by each call site.
 */
package app.connection;

import android.view.View;

import com.example.rawx.DeviceManagementDialogFragment;

/**
 * Action 1 does nothing. Every other value, including unknown ones, calls dismiss() on the
 * fragment.
 */
public final class DeviceManagementClickListener implements View.OnClickListener {

    public final DeviceManagementDialogFragment fragment;
    public final int action;

    public DeviceManagementClickListener(DeviceManagementDialogFragment deviceManagementDialogFragment, int action) {
        this.action = action;
        this.fragment = deviceManagementDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // Action 0 and the default branch run the same dismiss(), so the separate case changes
            // no behaviour.
            case 0:
                this.fragment.dismiss();
                return;
            case 1:
                return;
            default:
                this.fragment.dismiss();
                return;
        }
    }
}
