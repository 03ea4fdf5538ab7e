/*
 * Shows a settings dialog whose spinner lists antenna offsets: three built-in entries followed by
 * custom entries read as a JSON array from the "antenna_offsets" preferences. onCreateView
 * rebuilds that list, binds it to the spinner through an OffsetSpinnerAdapter, and wires the
 * spinner, the add button and the OK button to listener objects that receive this fragment.
 * showAddOffsetDialog builds a second dialog entirely in code for listing and adding custom
 * offsets. saveCustomOffsets writes the custom entries back, and refreshSelectedOffset redraws the
 * spinner's current item after the list changes. The offsets list, the adapter and the spinner are
 * shared state that these methods and the helper objects all work on.
 */
package com.example.rawx;

import listener.FragmentCloseClickListener;
import listener.SpinnerTouchListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.connection.ActionClickListener;
import app.connection.ConfirmClickListener;
import app.connection.DismissClickListener;
import app.connection.OffsetListRefresher;
import app.connection.OffsetSpinnerAdapter;
import app.connection.ScrollOnFocusListener;
import app.connection.SpinnerSelectionListener;
import app.connection.CountdownOffset;
import app.connection.StaticSettingsListener;
import app.connection.StaticSettingsRefresher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public, and most helper objects created below receive this fragment, so those
 * objects can reach the spinner, the list, the adapter and the dirty flag through it.
 */
public class StaticSettingsDialogFragment extends DialogFragment {

    /**
     * Can be assigned before the fragment is attached; onAttach then keeps that value instead of
     * taking the host context.
     */
    public StaticSettingsListener listener;

    public Spinner offsetSpinner;
    /**
     * Built-in entries occupy indexes 0 to 2 and custom entries follow in stored order; the list
     * is emptied and rebuilt on each onCreateView.
     */
    public ArrayList<CountdownOffset> offsets;
    /**
     * Null until onCreateView runs, so refreshSelectedOffset must not be called before the view
     * exists.
     */
    public OffsetSpinnerAdapter adapter;
    public boolean dirty;

    /**
     * Starts with an empty offset list; its entries are filled in onCreateView, not here.
     */
    public StaticSettingsDialogFragment() {
        offsets = new ArrayList<>();
        dirty = false;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Connecte à l'activité qui implémente StaticSettingsListener
        if (listener == null && context instanceof StaticSettingsListener) {
            // A context that does not implement StaticSettingsListener leaves the listener null.
            listener = (StaticSettingsListener) context;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before the dialog is built in onCreateDialog,
        // which is why it runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before any content is set on the window, so it is
        // requested right after the dialog is created.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public final int dpToPx(int dp) {
        // Multiplies by the screen density and truncates toward zero, e.g. 20 dp at density 2.75
        // gives 55.0, so 55; 1 dp at density 1.5 gives 1.5, so 1.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.static_settings_content, container, false);

        final EditText userNameInput = view.findViewById(R.id.edit_text_UserName);
        final EditText countdownInput = view.findViewById(R.id.edit_text_static_countdown);
        final EditText antennaHeightInput = view.findViewById(R.id.edit_text_antenna_height);
        final CheckBox meConnectedCheckBox = view.findViewById(R.id.check_box_me);
        final CheckBox baseConnectedCheckBox = view.findViewById(R.id.check_box_base);
        final Button okButton = view.findViewById(R.id.button_ok);
        offsetSpinner = view.findViewById(R.id.spinner_offset);
        final Button addOffsetButton = view.findViewById(R.id.button_add_offset);

        // Charger les offsets
        offsets.clear();

        // Offsets Built-in (read-only)
        offsets.add(new CountdownOffset("No offset", 0.0, true));
        // Built-ins are added before the custom entries are loaded, so custom entries always start
        // at index 3. Because the list is cleared first, recreating the view does not duplicate
        // entries.
        offsets.add(new CountdownOffset("MS1/MS2", 63.5, true));
        offsets.add(new CountdownOffset("MS1mini", 46.9, true));

        // Offsets Custom
        loadCustomOffsets();

        // Configurer l'adaptateur du Spinner
        adapter = new OffsetSpinnerAdapter(this, requireContext(), offsets, 1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        offsetSpinner.setAdapter(adapter);

        // post queues the refresher on the spinner's message queue, so it runs after this method
        // returns and after the adapter is attached, not synchronously here.
        offsetSpinner.post(new StaticSettingsRefresher(this,0));

        // Touch listener
        offsetSpinner.setOnTouchListener(new SpinnerTouchListener(2, this));

        // Selection listener
        offsetSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(1, this ));

        // Add offset button
        addOffsetButton.setOnClickListener(new FragmentCloseClickListener(7, this));

        // Ok button
        okButton.setOnClickListener(new ConfirmClickListener(this,userNameInput, countdownInput, antennaHeightInput, meConnectedCheckBox, baseConnectedCheckBox, 1));
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and the window setup
        // is skipped in that case.
        if (dialog != null && dialog.getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is 75% of the screen, capped at 380 dp. A 1080 px screen at density 2.75 gives
            // 810 against a cap of 1045, so 810. A 2560 px screen at density 2 gives 1920 against
            // a cap of 760, so 760. Height wraps the content.
            int dialogWidth = (int) (screenWidth * 0.75f);
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density);
            dialogWidth = Math.min(dialogWidth, maxWidth);
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Force le rafraîchissement de l'affichage de l'offset sélectionné
     */
    public final void refreshSelectedOffset() {
        // Notifier l'adaptateur du changement
        adapter.notifyDataSetChanged();

        // Forcer le rafraîchissement de la vue sélectionnée
        View selectedView = offsetSpinner.getSelectedView();
        // getSelectedView is null before layout or with an empty adapter, and instanceof also
        // rejects that case. The label and white colour are written straight into the current
        // view, so it changes without waiting for the adapter to rebind.
        if (selectedView instanceof TextView) {
            CountdownOffset selectedOffset = (CountdownOffset) offsetSpinner.getSelectedItem();
            if (selectedOffset != null) {
                ((TextView) selectedView).setText(selectedOffset.label);
                ((TextView) selectedView).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Sauvegarder les offsets custom dans SharedPreferences
     */
    public final void saveCustomOffsets() {
        JSONArray arr = new JSONArray();
        for (CountdownOffset o : offsets) {
            // Only entries whose enabled flag is false are written. Built-ins are constructed with
            // true and loaded custom entries with false, so the built-ins are kept out of storage.
            if (!o.enabled) {
                // A failing put skips only that entry; the remaining entries are still saved.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", o.label);
                    obj.put("offsetMm", o.offsetMm);
                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The array replaces the previous stored value. With no custom entries, the stored value
        // is "[]". apply writes asynchronously and reports no failure back.
        requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE)
                .edit()
                .putString("custom_offsets", arr.toString())
                .apply();
    }

    private void loadCustomOffsets() {
        // Charger les offsets custom depuis SharedPreferences
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // A missing key falls back to an empty JSON array, which yields zero custom entries.
        String customOffsetsJson = prefs.getString("custom_offsets", "[]");
        try {
            JSONArray arr = new JSONArray(customOffsetsJson);
            // A malformed element, or one missing name or offsetMm, throws and ends the loop.
            // Entries parsed before it stay in the list and later ones are dropped.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String name = obj.getString("name");
                double offsetMm = obj.getDouble("offsetMm");
                offsets.add(new CountdownOffset(name, offsetMm, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the custom-offset editor in code, stacking a title, the list container, a separator,
     * name and offset fields, and the Add and Close buttons in one vertical layout.
     */
    public final void showAddOffsetDialog() {
        // Créer un AlertDialog personnalisé
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialog);

        // Créer un ScrollView principal pour le scrolling
        ScrollView mainScrollView = new ScrollView(requireContext());
        mainScrollView.setBackgroundResource(R.drawable.dialog_background);

        LinearLayout mainLayout = new LinearLayout(requireContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        // The ScrollView holds exactly one child layout, so the whole form scrolls when the
        // keyboard shrinks the window.
        mainScrollView.addView(mainLayout);

        // 1. Titre : "Settings Offset Antenna"
        TextView title = new TextView(requireContext());
        title.setText("Settings Offset Antenna");
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 0, 0, dpToPx(20));
        mainLayout.addView(title);

        // 2. Container pour la liste des offsets
        LinearLayout offsetsList = new LinearLayout(requireContext());
        offsetsList.setOrientation(LinearLayout.VERTICAL);
        // The one-element array lets the refresher, which is built before the dialog exists, reach
        // the dialog once it is stored at index 0. During the first refresh run below, that slot
        // is still null.
        mainLayout.addView(offsetsList);

        // Créer une référence finale au dialog pour l'utiliser dans le Runnable
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // Runnable pour rafraîchir la liste
        OffsetListRefresher refreshList = new OffsetListRefresher(this, offsetsList, dialogHolder, 2);

        // Lancer le rafraîchissement de la liste
        refreshList.run();

        // 3. Ligne de séparation
        View separator = new View(requireContext());
        separator.setBackgroundColor(0xFF888888);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        separatorParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        separator.setLayoutParams(separatorParams);
        mainLayout.addView(separator);

        // Label avant les champs d'ajout
        TextView addLabel = new TextView(requireContext());
        addLabel.setText("Add new offset:");
        addLabel.setTextColor(Color.WHITE);
        addLabel.setTextSize(14);
        addLabel.setPadding(0, 0, 0, dpToPx(8));
        mainLayout.addView(addLabel);

        // 4. Champ "Name" simple
        final EditText nameInput = new EditText(requireContext());
        nameInput.setHint("Name (e.g. MyAntenna)");
        nameInput.setTextColor(Color.WHITE);
        nameInput.setHintTextColor(0xFF888888);
        nameInput.setBackgroundResource(R.drawable.static_edittext_gradient);
        nameInput.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nameParams.setMargins(0, 0, 0, dpToPx(12));
        nameInput.setLayoutParams(nameParams);
        mainLayout.addView(nameInput);

        // 5. Champ "Offset (mm)" simple
        final EditText offsetInput = new EditText(requireContext());
        offsetInput.setHint("Offset (mm)");
        // Asks for a numeric keyboard with a decimal point. setRawInputType changes only the
        // keyboard type and installs no digit-only key listener.
        offsetInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        offsetInput.setTextColor(Color.WHITE);
        offsetInput.setHintTextColor(0xFF888888);
        offsetInput.setBackgroundResource(R.drawable.static_edittext_gradient);
        offsetInput.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        offsetInput.setFocusable(true);
        offsetInput.setFocusableInTouchMode(true);
        offsetInput.setClickable(true);
        offsetInput.setLongClickable(true);
        offsetInput.setCursorVisible(true);
        LinearLayout.LayoutParams offsetParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        offsetParams.setMargins(0, 0, 0, dpToPx(12));
        offsetInput.setLayoutParams(offsetParams);
        mainLayout.addView(offsetInput);

        // Ajouter le focus listener pour faire défiler automatiquement
        ScrollOnFocusListener focusListener = new ScrollOnFocusListener(mainScrollView, 1);
        nameInput.setOnFocusChangeListener(focusListener);
        offsetInput.setOnFocusChangeListener(focusListener);

        // 6. Boutons
        // Bouton "Add Offset"
        Button addOffsetBtn = new Button(requireContext());
        addOffsetBtn.setText("Add Offset");
        addOffsetBtn.setTextColor(Color.WHITE);
        addOffsetBtn.setBackgroundResource(R.drawable.button_positive_gradient);
        addOffsetBtn.setTextSize(16);
        LinearLayout.LayoutParams addBtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        addBtnParams.setMargins(0, dpToPx(4), 0, dpToPx(12));
        addOffsetBtn.setLayoutParams(addBtnParams);
        mainLayout.addView(addOffsetBtn);

        // Bouton "Close"
        Button closeBtn = new Button(requireContext());
        closeBtn.setText("Close");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setBackgroundResource(R.drawable.button_ok_gradient);
        closeBtn.setTextSize(16);
        LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        closeBtn.setLayoutParams(closeBtnParams);
        mainLayout.addView(closeBtn);

        // Utiliser le ScrollView comme vue principale
        builder.setView(mainScrollView);
        // The dialog is created but not yet shown, so the window settings below apply before it
        // first appears.
        AlertDialog dialog = builder.create();

        // Assigner le dialog pour que le Runnable puisse y accéder
        dialogHolder[0] = dialog;

        // Configuration de la fenêtre
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Permettre au clavier de pousser la boîte de dialogue vers le haut
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Logic pour "Add Offset"
        addOffsetBtn.setOnClickListener(new ActionClickListener(this, nameInput, offsetInput, refreshList, 3));

        // Logic pour "Close"
        closeBtn.setOnClickListener(new DismissClickListener(dialog, 3));

        // Shown as a plain AlertDialog on top of the fragment's own dialog. The fragment manager
        // does not track it, so it is not recreated after a configuration change.
        dialog.show();
    }

    public StaticSettingsDialogFragment(int i) {}
}
