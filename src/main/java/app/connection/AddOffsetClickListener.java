/*
 * Handles the add-offset button of the countdown dialog. It reads the name and offset text, and on
 * valid input it appends a CountdownOffset to the fragment's list, saves the list, refreshes the
 * adapter and runs the refresher. It then clears the inputs and scrolls the form. Empty fields or
 * an unparsable number show a toast and leave the list unchanged.
 */
package app.connection;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.example.rawx.CountdownDialogFragment;

public final class AddOffsetClickListener implements View.OnClickListener {
    public final CountdownDialogFragment fragment;
    public final EditText nameInput;
    public final EditText valueInput;
    public final OffsetListRefresher onAdded;
    public final ScrollView scrollView;

    public AddOffsetClickListener(CountdownDialogFragment fragment, EditText nameInput, EditText valueInput, OffsetListRefresher onAdded, ScrollView scrollView) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
        this.onAdded = onAdded;
        this.scrollView = scrollView;
    }

    @Override
    public final void onClick(View view) {
        CountdownDialogFragment self0 = fragment;

        String name = nameInput.getText().toString().trim();
        String offset = valueInput.getText().toString().trim();

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(offset)) {
            Toast.makeText(self0.requireContext(), "Enter name and offset", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            double value = Double.parseDouble(offset);
            // New entries are disabled; for example, name "Pole" with "35" gives an entry whose
            // toString reads "Pole (35.0 mm)".
            self0.offsets.add(new CountdownOffset(name, value, false));
            self0.saveCustomOffsets();
            self0.offsetAdapter.notifyDataSetChanged();
            onAdded.run();

            nameInput.getText().clear();
            valueInput.getText().clear();
            nameInput.requestFocus();
            // Posting queues ScrollToBottom (mode 0) on the scroll view, so it runs after this
            // handler returns.
            scrollView.post(new ScrollToBottom(scrollView, 0));

            Toast.makeText(self0.requireContext(), "Offset added", Toast.LENGTH_SHORT).show();

        } catch (NumberFormatException e) {
            Toast.makeText(self0.requireContext(), "Invalid offset value", Toast.LENGTH_SHORT).show();
        }

    }

}
