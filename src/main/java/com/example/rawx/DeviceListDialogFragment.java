/*
 * Shows the devices kept by DeviceStore as a scrollable list of rows inside a dialog, with a
 * connect and a delete button on each row. onCreate creates the store, and onCreateView inflates
 * the frame and calls populateDeviceList, which builds every row in code. The row buttons hand
 * this fragment and the row's TcpDevice to ButtonClickListener, which carries out the chosen
 * action. onStart then sizes the window relative to the screen.
 */
package com.example.rawx;

import storage.DeviceStore;

import listener.FragmentCloseClickListener;

import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.connection.ButtonClickListener;
import app.connection.TcpDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DeviceListDialogFragment extends DialogFragment {
    /**
     * Created in onCreate, which runs before onCreateView, so populateDeviceList can rely on it
     * being set.
     */
    public DeviceStore deviceStore;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        // requireContext is safe here because onCreate runs only after the fragment is attached.
        deviceStore = new DeviceStore(requireContext(), 18);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.device_list_dialog, container, false);

        TextView title = view.findViewById(R.id.titleText);
        LinearLayout deviceListContainer = view.findViewById(R.id.deviceListContainer);
        Button btnClose = view.findViewById(R.id.btnClose);

        title.setText("Select Device");

        // Populate device list
        populateDeviceList(deviceListContainer);

        // Setup close button
        styleButton(btnClose, "CLOSE");
        // FragmentCloseClickListener is given this fragment along with a numeric argument.
        btnClose.setOnClickListener(new FragmentCloseClickListener(6, this));

        return view;
    }

    /**
     * Removes all existing children first so that calling it again rebuilds the list instead of
     * appending duplicates. It builds only views and never changes the store.
     */
    public final void populateDeviceList(LinearLayout container) {
        container.removeAllViews();

        ArrayList<TcpDevice> devices = deviceStore.getSavedDevices();

        // With no devices, a single hint text replaces the list and the method returns before any
        // rows or separators are built.
        if (devices.isEmpty()) {
            TextView emptyText = new TextView(requireContext());
            emptyText.setText("No saved devices.\n\nUse 'Scan Devices' to find new devices\nor 'Add TCP/IP Device' for network devices.");
            emptyText.setTextColor(getResources().getColor(R.color.light_text));
            emptyText.setTextSize(16);
            emptyText.setPadding(16, 32, 16, 32);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setLineSpacing(4, 1.0f);
            container.addView(emptyText);
            return;
        }

        // Add each device as a clickable item
        for (int i = 0; i < devices.size(); i++) {
            TcpDevice device = devices.get(i);
            // Used only to suppress the separator after the final row, so separators appear
            // between rows and never at the end.
            boolean isLast = (i == devices.size() - 1);

            // Create device row
            LinearLayout deviceRow = new LinearLayout(requireContext());
            deviceRow.setOrientation(LinearLayout.HORIZONTAL);
            // These paddings and margins are raw pixels, unlike dpToPx in the countdown dialog, so
            // they look smaller on denser screens.
            deviceRow.setPadding(8, 8, 8, 8);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            deviceRow.setLayoutParams(rowParams);

            // Device info - left side (takes more space)
            LinearLayout infoLayout = new LinearLayout(requireContext());
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weights 0.7 and 0.3 splits the row's width 70/30 between the info
            // column and the button column.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0, // Use weight for distribution
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.7f // 70% width
            );
            infoLayout.setLayoutParams(infoParams);
            infoLayout.setPadding(8, 8, 8, 8);

            // Device name
            TextView nameText = new TextView(requireContext());
            nameText.setText(device.name);
            nameText.setTextColor(getResources().getColor(R.color.light_text));
            nameText.setTextSize(16);
            nameText.setTypeface(null, android.graphics.Typeface.BOLD);

            // Device type and address
            TextView detailText = new TextView(requireContext());
            String typeIcon = "";
            // The icon is picked by the enum constant's position, so reordering the type enum
            // changes which icon a type gets; positions beyond 2 get the fallback.
            switch (device.type.ordinal()) {
                case 0: typeIcon = "📶"; break;
                case 1: typeIcon = "🔌"; break;
                case 2: typeIcon = "🌐"; break;
                default: typeIcon = "❓";
            }
            detailText.setText(typeIcon + " " + device.type.displayName);
            detailText.setTextColor(Color.LTGRAY);
            detailText.setTextSize(12);

            // Device address
            TextView addressText = new TextView(requireContext());
            addressText.setText(device.address);
            addressText.setTextColor(Color.LTGRAY);
            addressText.setTextSize(11);

            // Last used
            TextView lastUsedText = new TextView(requireContext());
            // A new formatter is created for each row in the default locale, giving output such as
            // "Mar 05, 14:30".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            // lastUsed is passed to Date(long), so it is read as milliseconds since the epoch.
            lastUsedText.setText("Last used: " + sdf.format(new Date(device.lastUsed)));
            lastUsedText.setTextColor(0xFF999999);
            lastUsedText.setTextSize(10);

            infoLayout.addView(nameText);
            infoLayout.addView(detailText);
            infoLayout.addView(addressText);
            infoLayout.addView(lastUsedText);

            // Buttons layout (right side)
            LinearLayout buttonLayout = new LinearLayout(requireContext());
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    0, // Use weight for distribution
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.3f // 30% width
            );
            buttonLayout.setLayoutParams(buttonLayoutParams);
            buttonLayout.setPadding(8, 0, 0, 0);

            // Connect button
            Button connectButton = new Button(requireContext());
            styleButton(connectButton, "CONNECT");
            connectButton.setTextSize(12);
            LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            connectParams.setMargins(0, 0, 0, 4);
            connectButton.setLayoutParams(connectParams);
            // The connect button passes the button itself as well as the device to its listener,
            // while delete passes only the device; the two constructors take their arguments in
            // different orders.
            connectButton.setOnClickListener(new ButtonClickListener(this, connectButton, device, 0));

            // Delete button
            Button deleteButton = new Button(requireContext());
            // Delete is styled by hand instead of with styleButton, using the same settings but
            // the button_delete background.
            deleteButton.setTextAppearance(requireContext(), R.style.ButtonText);
            deleteButton.setBackgroundResource(R.drawable.button_delete);
            deleteButton.setText("DELETE");
            deleteButton.setTextColor(getResources().getColor(R.color.light_text));
            deleteButton.setEnabled(true);
            deleteButton.setAllCaps(true);
            deleteButton.setTypeface(null, android.graphics.Typeface.BOLD);
            deleteButton.setElevation(0f);
            // Removing the state list animator, together with zero elevation, stops the default
            // raised press effect on these flat buttons.
            deleteButton.setStateListAnimator(null);
            deleteButton.setTextSize(12);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            deleteButton.setLayoutParams(deleteParams);
            deleteButton.setOnClickListener(new ButtonClickListener(this, 1, device));

            buttonLayout.addView(connectButton);
            buttonLayout.addView(deleteButton);

            deviceRow.addView(infoLayout);
            deviceRow.addView(buttonLayout);

            container.addView(deviceRow);

            // Add separator line between items (except for last one)
            if (!isLast) {
                View separator = new View(requireContext());
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                );
                separatorParams.setMargins(16, 8, 16, 8);
                separator.setLayoutParams(separatorParams);
                separator.setBackgroundColor(0xFF333333);
                container.addView(separator);
            }
        }
    }

    /**
     * setEnabled(true) lets a button that was disabled earlier be styled again and become usable.
     */
    public final void styleButton(Button button, String text) {
        button.setTextAppearance(requireContext(), R.style.ButtonText);
        button.setBackgroundResource(R.drawable.button_positive_gradient);
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.light_text));
        button.setEnabled(true);
        button.setAllCaps(true);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setElevation(0f);
        button.setStateListAnimator(null);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 85% of the screen capped at 450 dp, e.g. 1080 px at density 2.625 gives
            // min(918, 1181) = 918 px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            int maxWidth = (int) (getResources().getDisplayMetrics().density * 450); // at most 450dp
            width = Math.min(width, maxWidth);
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
