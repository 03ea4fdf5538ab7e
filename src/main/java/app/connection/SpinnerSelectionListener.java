package app.connection;

import android.view.View;
import android.widget.AdapterView;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

import k.F0_2;
import k.t0;

/**
 * Modes 0 and 1 redraw the selected offset only once an offset has been chosen. Any other mode
 * treats the target as F0_2.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;

    public SpinnerSelectionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        // Nothing is done when the selection is cleared.
        int currentMode = mode;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long id) {
        switch (mode) {
            case 0:
                CountdownDialogFragment self = (CountdownDialogFragment) target;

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
                if (i != AdapterView.INVALID_POSITION) {
                    F0_2 popup = (F0_2) target;
                    t0 listView = popup.c;
                    if (listView != null) {
                        listView.setListSelectionHidden(false);
                    }
                }
                break;
        }

    }

}
