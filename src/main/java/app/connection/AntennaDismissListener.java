/*
 * Reacts to a popup closing by marking the owning dialog as having an offset chosen, then
 * redrawing its selected offset. Mode 0 sets presetApplied on the countdown dialog; any other mode
 * sets dirty on the static-settings dialog.
 */
package app.connection;

import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

public final class AntennaDismissListener implements PopupWindow.OnDismissListener {
    public final int mode;
    public final DialogFragment fragment;

    public AntennaDismissListener(DialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss() {
        switch (mode) {
            case 0:
                CountdownDialogFragment self = (CountdownDialogFragment) fragment;

                // The flag is set before the refresh so the redraw shows the real label instead of
                // the gray placeholder.
                self.presetApplied = true;
                self.refreshSelectedItemView();
                break;
            default:
                StaticSettingsDialogFragment self1 = (StaticSettingsDialogFragment) fragment;

                self1.dirty = true;
                self1.refreshSelectedOffset();
                break;
        }

    }

}
