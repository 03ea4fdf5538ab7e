/*
 * Rebuilds the offset rows inside a container on each run. The old views are removed, then one
 * horizontal row per offset is added from the fragment's own offsets list. Each label stretches
 * with weight 1, so a delete button, when there is one, sits at the right edge. The delete
 * listener gets the same dialog holder and a mode translated from this class's 1/2 scheme to 0/1.
 */
package app.connection;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.R;
import com.example.rawx.StaticSettingsDialogFragment;

import java.util.ArrayList;

/**
 * (Re)lists the offsets in the add-offset dialog of the countdown dialog (mode 1) or the static
 * dialog (mode 2). Each custom offset gets a delete button; the built-in ones have none.
 */
public final class OffsetListRefresher implements Runnable {
    public final DialogFragment fragment;
    public final LinearLayout container;
    public final AlertDialog[] dialogHolder;
    public final int mode;

    public OffsetListRefresher(DialogFragment fragment, LinearLayout container, AlertDialog[] dialogHolder, int mode) {
        this.fragment = fragment;
        this.container = container;
        this.dialogHolder = dialogHolder;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Any mode other than 1 casts to StaticSettingsDialogFragment, so the fragment must match
        // the mode or the cast throws ClassCastException.
        ArrayList<CountdownOffset> offsets = mode == 1
                ? ((CountdownDialogFragment) fragment).offsets
                : ((StaticSettingsDialogFragment) fragment).offsets;
        // Clearing first means run() can be called again after an add or delete without
        // duplicating rows.
        container.removeAllViews();
        for (CountdownOffset offset : offsets) {
            LinearLayout row = new LinearLayout(fragment.requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView label = new TextView(fragment.requireContext());
            label.setText(offset.toString());
            label.setTextColor(Color.WHITE);
            label.setTextSize(16);
            // A width of 0 with weight 1 gives the label all the space the button leaves.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            // A delete button is added only for offsets whose enabled flag is false.
            if (!offset.enabled) {
                Button delete = new Button(fragment.requireContext());
                delete.setText("DELETE");
                delete.setTextColor(Color.WHITE);
                delete.setBackgroundResource(R.drawable.button_delete);
                // The listener's mode is 0 for the countdown dialog and 1 for the static dialog.
                delete.setOnClickListener(new DeleteConfirmListener(fragment, offset, dialogHolder, mode == 1 ? 0 : 1));
                row.addView(delete);
            }
            container.addView(row);
        }
    }
}
