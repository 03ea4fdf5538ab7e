/*
 * Builds the countdown settings dialog and manages the antenna offsets offered in its spinner.
 * onCreateView fills the shared offsets list with three built-in entries and then the custom
 * entries stored as JSON in the "antenna_offsets" preferences. It binds that list to the spinner
 * and pre-fills the fields from the fragment arguments. The separate listener classes receive this
 * fragment and can call back into saveCustomOffsets, showAddOffsetDialog and
 * refreshSelectedItemView. Built-in entries are created with enabled true and loaded custom ones
 * with enabled false, and saving writes back only the false ones.
 */
package com.example.rawx;

import listener.FragmentCloseClickListener;
import listener.SpinnerTouchListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.connection.AddOffsetClickListener;
import app.connection.ConfirmClickListener;
import app.connection.CountdownListener;
import app.connection.CountdownOffset;
import app.connection.CountdownTask;
import app.connection.DismissClickListener;
import app.connection.OffsetListRefresher;
import app.connection.OffsetSpinnerAdapter;
import app.connection.ScrollOnFocusListener;
import app.connection.SpinnerSelectionListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountdownDialogFragment extends DialogFragment {
    /**
     * Single list shared by the spinner adapter, the add-offset dialog and saveCustomOffsets;
     * mutate it and then call refreshSelectedItemView or notify the adapter so the spinner
     * reflects the change.
     */
    public final ArrayList<CountdownOffset> offsets = new ArrayList<>();

    public Spinner offsetSpinner;
    public OffsetSpinnerAdapter offsetAdapter;
    /**
     * Set only when an "offsetName" argument matches a label in offsets, recording that the
     * spinner started on a preset rather than on index 0.
     */
    public boolean presetApplied = false;

    /**
     * May be assigned before attach; onAttach only falls back to the activity when nothing has
     * been set yet, so an explicitly supplied listener wins.
     */
    public CountdownListener activityListener;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Use the activity as listener if it implements it
        if (activityListener == null && context instanceof CountdownListener) {
            activityListener = (CountdownListener) context;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Each findViewById below must succeed for this layout, since the views are used without
        // null checks.
        View view = inflater.inflate(R.layout.countdown_dialog, container, false);

        EditText editStartP = view.findViewById(R.id.editStartP);
        EditText editSec = view.findViewById(R.id.editSec);
        EditText editHeight = view.findViewById(R.id.editHeight);
        CheckBox checkSound = view.findViewById(R.id.checkSound);
        CheckBox checkVibration = view.findViewById(R.id.checkVibration);
        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        offsetSpinner = view.findViewById(R.id.spinnerOffset);
        Button btnClose = view.findViewById(R.id.btnClose);

        // Initialize offsets and add the default "No offset" option
        offsets.clear();
        // Index 0 is the no-offset entry, which is also the spinner's default position when no
        // saved name matches.
        offsets.add(new CountdownOffset("No offset", 0.0, true));
        offsets.add(new CountdownOffset("MS1/MS2", 63.5, true));
        offsets.add(new CountdownOffset("MS1mini", 46.9, true));

        // Load saved custom offsets
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // The default "[]" makes a first run parse as an empty array, so only the three built-in
        // entries appear.
        String json = prefs.getString("custom_offsets", "[]");

        // A malformed entry aborts the loop at that point; entries read before it stay in the list
        // and later ones are skipped, and the dialog still opens.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("name");
                double offsetMm = obj.getDouble("offsetMm");
                // Loaded entries are marked enabled false, the marker saveCustomOffsets uses to
                // decide what to persist.
                offsets.add(new CountdownOffset(name, offsetMm, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter must be built after offsets is fully populated, because it is handed this
        // same list.
        offsetAdapter = new OffsetSpinnerAdapter(this, requireContext(), offsets, 0);
        offsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        offsetSpinner.setAdapter(offsetAdapter);

        // Posted to the spinner's message queue, so the task runs after onCreateView has returned
        // rather than during view creation.
        offsetSpinner.post(new CountdownTask(this, 0));

        offsetSpinner.setOnTouchListener(new SpinnerTouchListener(1, this));

        // The selection listener is installed before the preset selection below is applied.
        offsetSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(0, this));

        btnClose.setOnClickListener(new FragmentCloseClickListener(5, this));

        // Pre-fill from arguments if available
        Bundle args = getArguments();
        if (args != null) {
            // startP falls back to "1", and the field keeps its layout text when the argument is
            // an empty string.
            String startP = args.getString("startP", "1");
            int sec = args.getInt("sec", 0);
            double height = args.getDouble("height", 0.0);

            if (!startP.isEmpty()) editStartP.setText(startP);
            // Zero or negative seconds leave the field at its layout default instead of showing
            // "0".
            if (sec > 0) editSec.setText(String.valueOf(sec));

            checkSound.setChecked(args.getBoolean("snd", true));
            checkVibration.setChecked(args.getBoolean("vib", false));

            // Show the height without the saved antenna offset
            String savedOffsetName = args.getString("offsetName", null);
            double offsetToAdd = 0.0;

            // Labels are matched exactly, and the first match wins; a name that matches nothing
            // leaves the spinner on "No offset" and subtracts nothing.
            if (savedOffsetName != null && !savedOffsetName.isEmpty()) {
                for (int i = 0; i < offsets.size(); i++) {
                    if (offsets.get(i).label.equals(savedOffsetName)) {
                        offsetSpinner.setSelection(i);
                        presetApplied = true;
                        // Millimetres are divided by 1000 before being subtracted from the height,
                        // e.g. MS1/MS2 gives 63.5 / 1000 = 0.0635.
                        offsetToAdd = offsets.get(i).offsetMm / 1000.0;

                        // Force the spinner header to update with correct color
                        refreshSelectedItemView();
                        break;
                    }
                }
            }

            // Worked example: height 1.5635 with MS1/MS2 selected gives 1.5635 - 0.0635 = 1.50. A
            // result of zero or below leaves the field empty.
            double displayHeight = height - offsetToAdd;
            if (displayHeight > 0) {
                // Locale.US forces a dot decimal separator whatever the device locale, e.g.
                // "1.50".
                editHeight.setText(String.format(Locale.US, "%.2f", displayHeight));
            }
        }

        btnConfirm.setOnClickListener(new ConfirmClickListener(this, editStartP, editSec, editHeight,
                checkSound, checkVibration, 0));

        return view;
    }

    /**
     * Truncates rather than rounds, e.g. 20 dp at density 2.75 gives 55 px and 1 dp at 0.75 gives
     * 0 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Rebuilds the whole stored array from the current list each time, so removing an entry from
     * offsets and calling this also removes it from storage. Entries with enabled true, the
     * built-in ones, are never written.
     */
    public final void saveCustomOffsets() {
        JSONArray array = new JSONArray();
        for (CountdownOffset offset : offsets) {
            if (!offset.enabled) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", offset.label);
                    obj.put("offsetMm", offset.offsetMm);
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // apply() writes asynchronously, so a read right after this call within the same process
        // sees the new value from the in-memory preferences.
        prefs.edit().putString("custom_offsets", array.toString()).apply();
    }

    public final void showAddOffsetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialog);

        // One-element array so OffsetListRefresher can reach the dialog, which is only created
        // further down; during the initial run below the slot is still null.
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // Create scroll view
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setBackgroundResource(R.drawable.dialog_background);

        // Create main layout
        LinearLayout mainLayout = new LinearLayout(requireContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        scrollView.addView(mainLayout);

        // Title
        TextView title = new TextView(requireContext());
        title.setText("Settings Offset Antenna");
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 0, 0, dpToPx(20));
        mainLayout.addView(title);

        // Create container for offset list (will be updated dynamically)
        LinearLayout listContainer = new LinearLayout(requireContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(listContainer);

        // Runnable to update the list
        OffsetListRefresher updateList = new OffsetListRefresher(this, listContainer, dialogHolder, 1);

        // Initial population
        updateList.run();

        // Separator
        View separator = new View(requireContext());
        separator.setBackgroundColor(Color.GRAY);
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        sepParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        separator.setLayoutParams(sepParams);
        mainLayout.addView(separator);

        // Add new offset section
        TextView addNewLabel = new TextView(requireContext());
        addNewLabel.setText("Add new offset:");
        addNewLabel.setTextColor(Color.WHITE);
        addNewLabel.setTextSize(14);
        addNewLabel.setPadding(0, 0, 0, dpToPx(8));
        mainLayout.addView(addNewLabel);

        // Name input
        final EditText editName = new EditText(requireContext());
        editName.setHint("Name (e.g. MyAntenna)");
        editName.setTextColor(Color.WHITE);
        editName.setHintTextColor(Color.GRAY);
        editName.setBackgroundResource(R.drawable.static_edittext_gradient);
        editName.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        editName.setFocusable(true);
        editName.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(0, 0, 0, dpToPx(12));
        editName.setLayoutParams(nameParams);
        mainLayout.addView(editName);

        // Offset input
        final EditText editOffset = new EditText(requireContext());
        editOffset.setHint("Offset (mm)");
        // Raw input type sets the numeric decimal keyboard without a key listener that would
        // filter what is typed.
        editOffset.setRawInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editOffset.setTextColor(Color.WHITE);
        editOffset.setHintTextColor(Color.GRAY);
        editOffset.setBackgroundResource(R.drawable.static_edittext_gradient);
        editOffset.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        editOffset.setFocusable(true);
        editOffset.setFocusableInTouchMode(true);
        editOffset.setClickable(true);
        editOffset.setLongClickable(true);
        editOffset.setCursorVisible(true);
        LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        offsetParams.setMargins(0, 0, 0, dpToPx(12));
        editOffset.setLayoutParams(offsetParams);
        mainLayout.addView(editOffset);

        // Add scroll to focused view if keyboard overlaps
        ScrollOnFocusListener scrollFocusListener = new ScrollOnFocusListener(scrollView, 0);

        editName.setOnFocusChangeListener(scrollFocusListener);
        editOffset.setOnFocusChangeListener(scrollFocusListener);

        // Add button
        Button btnAdd = new Button(requireContext());
        btnAdd.setText("Add Offset");
        btnAdd.setTextColor(Color.WHITE);
        btnAdd.setBackgroundResource(R.drawable.button_positive_gradient);
        btnAdd.setTextSize(16);
        LinearLayout.LayoutParams addBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addBtnParams.setMargins(0, dpToPx(4), 0, dpToPx(12));
        btnAdd.setLayoutParams(addBtnParams);
        mainLayout.addView(btnAdd);

        // Close button
        Button btnClose = new Button(requireContext());
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackgroundResource(R.drawable.button_ok_gradient);
        btnClose.setTextSize(16);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnClose.setLayoutParams(closeParams);
        mainLayout.addView(btnClose);

        builder.setView(scrollView);
        AlertDialog dialog = builder.create();
        dialogHolder[0] = dialog;

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ADJUST_RESIZE shrinks the window when the keyboard opens, which gives the scroll
            // view room to bring a focused field into view.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Add button click
        btnAdd.setOnClickListener(new AddOffsetClickListener(this, editName, editOffset, updateList, scrollView));

        btnClose.setOnClickListener(new DismissClickListener(dialog, 1));

        dialog.show();
    }

    /**
     * notifyDataSetChanged alone may leave the closed spinner showing stale text, so the selected
     * view is also rewritten directly with the label and forced to white.
     */
    public final void refreshSelectedItemView() {
        offsetAdapter.notifyDataSetChanged();

        View view = offsetSpinner.getSelectedView();

        // Skipped when nothing is selected or the header is not a plain TextView; the adapter
        // refresh above still applies.
        if (view instanceof TextView) {
            CountdownOffset offset = (CountdownOffset) offsetSpinner.getSelectedItem();

            if (offset != null) {
                TextView textView = (TextView) view;
                textView.setText(offset.label);
                // Add explicit white color to ensure visibility
                textView.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dialog width is 75% of the screen capped at 380 dp, e.g. 1080 px at density 2.625
            // gives min(810, 997) = 810 px, and 1600 px at density 2 gives min(1200, 760) = 760
            // px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75f);
            int maxWidth = (int) (getResources().getDisplayMetrics().density * 380); // at most 380dp
            width = Math.min(width, maxWidth);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
