/*
 * Runs one of three dialog actions chosen by the action number, meant to be posted so it runs
 * later on the dialog's behalf. Action 0 reaches the offset spinner's private popup by reflection
 * and attaches a dismiss listener, action 1 opens the add-offset dialog, and any other value
 * refreshes the chosen offset, guarded by the fragment's dirty flag.
 */
package app.connection;

import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.example.rawx.StaticSettingsDialogFragment;

import java.lang.reflect.Field;

/**
 * CountdownTask's twin for the static dialog. Action 0 hooks the spinner popup's dismiss, 1 opens
 * the add-offset dialog, and any other value marks the offset chosen once.
 */
public final class StaticSettingsRefresher implements Runnable {
    public final StaticSettingsDialogFragment fragment;
    public final int action;

    public StaticSettingsRefresher(StaticSettingsDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                try {
                    // The popup is a private Spinner field, so reflection is the only way in here;
                    // if the field is missing or inaccessible, the exception is printed and no
                    // dismiss listener is set.
                    Field popupField = Spinner.class.getDeclaredField("mPopup");
                    popupField.setAccessible(true);
                    Object popup = popupField.get(fragment.offsetSpinner);
                    if (popup instanceof ListPopupWindow) {
                        ((ListPopupWindow) popup).setOnDismissListener(new AntennaDismissListener(fragment, 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                fragment.showAddOffsetDialog();
                break;
            default:
                // The dirty flag is set before the refresh, so any later run with a default action
                // does nothing until something clears it again.
                if (!fragment.dirty) {
                    fragment.dirty = true;
                    fragment.refreshSelectedOffset();
                }
                break;
        }
    }
}
