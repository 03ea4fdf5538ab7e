package listener;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.StaticSettingsDialogFragment;

/**
 * Action 7 opens the static dialog's add-offset dialog. Every other value closes the fragment's
 * dialog: 5 the countdown dialog, 6 the device list, 8 the TCP dialog.
 */
public final class FragmentCloseClickListener implements View.OnClickListener {
    public final int action;
    public final DialogFragment fragment;

    public FragmentCloseClickListener(int action, DialogFragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 7:
                ((StaticSettingsDialogFragment) fragment).showAddOffsetDialog();
                return;
            default:
                fragment.dismiss();
                return;
        }
    }
}
