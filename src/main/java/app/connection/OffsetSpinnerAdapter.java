/*
 * Shows the offset list in a spinner using the platform simple_spinner_item layout, with both the
 * closed view and the dropdown rows overridden. Dropdown rows are drawn white on dark gray with
 * fixed padding and show only the label. The closed view is left-aligned, gets a left padding of 2
 * dp from the owning fragment, and shows a gray "Offset Antenna" placeholder while no offset has
 * been chosen and the item's offset is zero. Mode 0 reads that state from the countdown dialog's
 * presetApplied flag; other modes read the static dialog's dirty flag.
 */
package app.connection;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

import java.util.ArrayList;

/**
 * Spinner adapter for CountdownOffset items (mode 0) or CountdownOffset items (any other mode). The
 * mode must match both the list's element type and the fragment's class.
 */
public final class OffsetSpinnerAdapter extends ArrayAdapter {
    /**
     * Decides which fragment class the casts in getView expect.
     */
    public final int mode;
    public final DialogFragment fragment;

    public OffsetSpinnerAdapter(DialogFragment fragment, Context context, ArrayList list, int mode) {
        super(context, android.R.layout.simple_spinner_item, list);
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                // super returns a recycled or newly inflated row; the TextView cast holds because
                // simple_spinner_item's root is a TextView.
                View dropdownView1 = super.getDropDownView(position, convertView, parent);
                TextView tv2 = (TextView) dropdownView1;
                tv2.setTextColor(Color.WHITE);
                tv2.setBackgroundColor(Color.parseColor("#444444"));
                // Padding here is in raw pixels, unlike the dp-based left padding in getView.
                tv2.setPadding(24, 24, 24, 24);

                CountdownOffset item2 = (CountdownOffset) getItem(position);
                // The label replaces the toString text that super set, so rows show the bare name
                // rather than "label (x mm)".
                tv2.setText(item2 != null ? item2.label : "");
                return dropdownView1;
            default:
                View dropdownView = super.getDropDownView(position, convertView, parent);
                TextView tv1 = (TextView) dropdownView;
                tv1.setTextColor(Color.WHITE);
                tv1.setBackgroundColor(Color.parseColor("#444444"));
                tv1.setPadding(24, 24, 24, 24);

                CountdownOffset item1 = (CountdownOffset) getItem(position);
                tv1.setText(item1 != null ? item1.label : "");
                return dropdownView;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                View view1 = super.getView(position, convertView, parent);
                TextView tv2 = (TextView) view1;
                tv2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                CountdownDialogFragment self = (CountdownDialogFragment) fragment;
                int offsetPx = self.dpToPx(2);
                // Only the left padding changes; the other sides keep the layout's values.
                tv2.setPadding(offsetPx, tv2.getPaddingTop(), tv2.getPaddingRight(), tv2.getPaddingBottom());

                CountdownOffset item1 = (CountdownOffset) getItem(position);
                // Before any choice, a zero-offset item reads "Offset Antenna" in gray; once
                // presetApplied is true, or for a nonzero offset such as 35 mm, the label is
                // shown.
                if (!self.presetApplied && item1 != null && item1.offsetMm == 0) {
                    tv2.setText("Offset Antenna");
                    tv2.setTextColor(Color.GRAY);
                } else {
                    tv2.setText(item1 != null ? item1.label : "");
                    // White is set explicitly because a recycled view may still carry the gray
                    // placeholder colour.
                    tv2.setTextColor(Color.WHITE);
                }
                return view1;
            default:
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                StaticSettingsDialogFragment self1 = (StaticSettingsDialogFragment) fragment;
                int offsetPx1 = self1.dpToPx(2);
                tv.setPadding(offsetPx1, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());

                CountdownOffset item = (CountdownOffset) getItem(position);
                // Same placeholder rule as mode 0, with dirty in place of presetApplied.
                if (!self1.dirty && item != null && item.offsetMm == 0.0) {
                    tv.setText("Offset Antenna");
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setText(item != null ? item.label : "");
                    tv.setTextColor(Color.WHITE);
                }
                return view;
        }
    }

}
