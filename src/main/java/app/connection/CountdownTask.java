/*
 * Runs one of three UI actions for a CountdownDialogFragment, chosen by action: 0 hooks a dismiss
 * listener onto the offset spinner's popup, 1 opens the add-offset dialog, and any other value
 * applies the preset once and refreshes the selected item view.
 */
package app.connection;

import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.example.rawx.CountdownDialogFragment;

import java.lang.reflect.Field;

public final class CountdownTask implements Runnable {
  public final  CountdownDialogFragment fragment;
   public final int action;

    public CountdownTask(CountdownDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {

            case 0:
                try {
                    // Reads Spinner's private popup field by reflection; the listener is attached
                    // only when that popup is a ListPopupWindow, and any failure is printed and
                    // otherwise ignored.
                    Field popupField = Spinner.class.getDeclaredField("mPopup");
                    popupField.setAccessible(true);
                    Object popup = popupField.get(fragment.offsetSpinner);
                    if (popup instanceof ListPopupWindow) {
                        ((ListPopupWindow) popup).setOnDismissListener(new  AntennaDismissListener (fragment,0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                fragment.showAddOffsetDialog();
                break;
            default:
                // presetApplied makes this branch take effect once per fragment, however often it
                // is posted.
                if (!fragment.presetApplied) {
                    fragment.presetApplied = true;
                    fragment.refreshSelectedItemView();
                }
                break;

        }
    }
}
