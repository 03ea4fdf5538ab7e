package app.connection;

import android.view.View;

import com.example.rawx.DeviceMenuDialogFragment;

/**
 * Every action value, including unknown ones, ends in the same dismiss() call. action
 * therefore only tells call sites apart and changes no behaviour.
 */
public final class DeviceMenuClickListener implements View.OnClickListener {

    public final DeviceMenuDialogFragment fragment;
    public final int action;

    public DeviceMenuClickListener(DeviceMenuDialogFragment deviceMenuDialogFragment, int action) {
        this.action = action;
        this.fragment = deviceMenuDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        DeviceMenuDialogFragment deviceMenuDialogFragment = this.fragment;
        switch (this.action) {

            case 0:
                deviceMenuDialogFragment.dismiss();
                return;
            case 1:
                deviceMenuDialogFragment.dismiss();
                return;
            case 2:
                deviceMenuDialogFragment.dismiss();
                return;
            default:
                deviceMenuDialogFragment.dismiss();
                return;
        }
    }
}
