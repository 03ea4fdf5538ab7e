/*
 * Handles the confirm button for the countdown dialog (mode 0) and the static-settings dialog (any
 * other mode). Both branches need three non-empty fields, an offset already chosen (presetApplied
 * or dirty) and positive numbers. They then convert the selected spinner offset from millimetres
 * to metres, add it to the instrument height and pass the result to the fragment's listener, if
 * one is set, before dismissing. Each failed check shows a toast and returns with the dialog still
 * open.
 */
package app.connection;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

public final class ConfirmClickListener implements View.OnClickListener {
    public final int mode;
    public final DialogFragment fragment;
    public final EditText nameInput;
    public final EditText countdownInput;
    public final EditText heightInput;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;

    public ConfirmClickListener(DialogFragment fragment, EditText nameInput, EditText countdownInput, EditText heightInput, CheckBox firstCheckBox, CheckBox secondCheckBox, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.countdownInput = countdownInput;
        this.heightInput = heightInput;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                CountdownDialogFragment self = (CountdownDialogFragment) fragment;

                String point0 = nameInput.getText().toString().trim();
                String countdown0 = countdownInput.getText().toString().trim();
                String height0 = heightInput.getText().toString().trim();

                if (TextUtils.isEmpty(point0) || TextUtils.isEmpty(countdown0) || TextUtils.isEmpty(height0)) {
                    Toast.makeText(self.requireContext(), "Fill all fields: Start point, Countdown, Instrument height", Toast.LENGTH_SHORT).show();
                    return;
                }

                // presetApplied is set when the offset popup is dismissed and cleared when an
                // offset is deleted, so this blocks confirming until an offset is chosen again.
                if (!self.presetApplied) {
                    Toast.makeText(self.requireContext(), "Select an Antenna Offset", Toast.LENGTH_SHORT).show();
                    return;
                }

                int countdownValue;
                double heightValue;
                try {
                    // Both parses share one catch, so bad text or a value of zero or below in
                    // either field gives one toast; countdown "30" with height "0" is rejected.
                    countdownValue = Integer.parseInt(countdown0);
                    heightValue = Double.parseDouble(height0);
                    if (countdownValue <= 0 || heightValue <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(self.requireContext(), "Enter valid positive numbers (countdown > 0 s, height > 0 m)", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null selection, such as from an empty spinner, falls back to "No offset" and
                // the bare height.
                CountdownOffset selected = (CountdownOffset) self.offsetSpinner.getSelectedItem();
                String offsetLabel = selected != null ? selected.label : "No offset";
                // Millimetres become metres before the sum: height 1.5 with a 120 mm offset gives
                // 0.12 + 1.5 = 1.62.
                double totalHeight = selected != null ? selected.offsetMm / 1000.0 + heightValue : heightValue;

                // With no activityListener the values are not passed on, but the dialog still
                // closes.
                if (self.activityListener != null) {
                    self.activityListener.onCountdownSet(countdownValue, point0, firstCheckBox.isChecked(), secondCheckBox.isChecked(), totalHeight, offsetLabel);
                }

                self.dismiss();
                break;
            default:
                StaticSettingsDialogFragment self1 = (StaticSettingsDialogFragment) fragment;

                String point1 = nameInput.getText().toString().trim();
                String duration1 = countdownInput.getText().toString().trim();
                String height1 = heightInput.getText().toString().trim();

                if (TextUtils.isEmpty(point1) || TextUtils.isEmpty(duration1) || TextUtils.isEmpty(height1)) {
                    Toast.makeText(self1.requireContext(), "Completa tutti i campi (Name point/track, Duration, Instrument height)", Toast.LENGTH_SHORT).show();
                    return;
                }

                // dirty is the static dialog's counterpart of presetApplied.
                if (!self1.dirty) {
                    Toast.makeText(self1.requireContext(), "Select an Antenna Offset", Toast.LENGTH_SHORT).show();
                    return;
                }

                int durationValue;
                double heightValue1;
                try {
                    durationValue = Integer.parseInt(duration1);
                    heightValue1 = Double.parseDouble(height1);
                    if (durationValue <= 0 || heightValue1 <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    Toast.makeText(self1.requireContext(), "Inserisci numeri positivi (altezza > 0 m)", Toast.LENGTH_SHORT).show();
                    return;
                }

                CountdownOffset sel = (CountdownOffset) self1.offsetSpinner.getSelectedItem();
                // Same millimetre-to-metre sum as mode 0; this listener receives no offset label.
                double totalHeight1 = sel != null ? sel.offsetMm / 1000.0 + heightValue1 : heightValue1;

                if (self1.listener != null) {
                    self1.listener.onStaticSettingsSet(
                            point1,
                            durationValue,
                            firstCheckBox.isChecked(),
                            secondCheckBox.isChecked(),
                            totalHeight1
                    );
                }
                self1.dismiss();
                break;
        }
    }

}
