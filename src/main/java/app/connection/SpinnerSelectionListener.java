/*
 * Item-selection callback whose target is cast per mode: a countdown dialog, a static-settings
 * dialog or a ListPopupWindow. For the dialogs, the shown offset is redrawn only while
 * presetApplied or dirty is set, so the gray placeholder stays until that flag is set.
 */
package app.connection;

import android.view.View;
import android.widget.AdapterView;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;

/**
 * Modes 0 and 1 redraw the selected offset only once an offset has been chosen. Any other mode
 * treats the target as ListPopupWindow.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;

    public SpinnerSelectionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * No mode needs any action when the selection is cleared.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (mode) {
            case 0:
                CountdownDialogFragment self = (CountdownDialogFragment) target;

                // While presetApplied is false, no redraw is made, so the placeholder text is not
                // replaced.
                if (self.presetApplied) {
                    self.refreshSelectedItemView();
                }
                break;
            case 1:
                StaticSettingsDialogFragment self1 = (StaticSettingsDialogFragment) target;

                if (self1.dirty) {
                    self1.refreshSelectedOffset();
                }
                break;
            default:
                // For no position the list is left untouched.
                if (position != AdapterView.INVALID_POSITION) {
                    ListPopupWindow popup = (ListPopupWindow) target;
                    // The popup's list may be null, so the selection is unhidden only when the
                    // list exists.
                    DropDownListView listView = popup.mDropDownList;
                    if (listView != null) {
                        listView.setListSelectionHidden(false);
                    }
                }
                break;
        }

    }

}
