/*
 * Lists the saved devices from a DeviceStore as rows, each with a name and type line, a CONNECT
 * button and a DELETE button, plus Clear all and Close buttons. The store is created in onCreate,
 * so it exists before onCreateView builds the list. Clear all gets the list view so it can rebuild
 * it through refreshDeviceList; the per-row buttons carry their TcpDevice.
 */
package com.example.rawx;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.connection.ButtonClickListener;
import app.connection.DeviceManagementClickListener;
import app.connection.TcpDevice;

import storage.DeviceStore;

import java.util.ArrayList;

/**
 * Manages the saved devices: each with CONNECT and DELETE, Clear all, and Close.
 */
public class DeviceManagementDialogFragment extends DialogFragment {
    /**
     * The store is opened once per fragment instance and is the source each refresh reads.
     */
    public DeviceStore deviceStore;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        deviceStore = new DeviceStore(requireContext(), 18);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // The title bar is dropped because the layout supplies its own content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.device_management_dialog, container, false);
        LinearLayout list = view.findViewById(R.id.deviceManagementList);
        refreshDeviceList(list);
        // The list view is handed to the Clear all listener so it can rebuild the rows after
        // clearing.
        view.findViewById(R.id.btnClearAll).setOnClickListener(new ButtonClickListener(this, 2, list));
        view.findViewById(R.id.btnCloseManagement).setOnClickListener(new DeviceManagementClickListener(this, 0));
        return view;
    }

    public final void refreshDeviceList(LinearLayout list) {
        // Old rows are removed first, so calling this again after a delete or clear does not
        // duplicate entries.
        list.removeAllViews();
        ArrayList<TcpDevice> devices = deviceStore.getSavedDevices();
        // With no saved devices, a single white "No saved devices." line replaces the rows and no
        // buttons are built.
        if (devices.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText("No saved devices.");
            empty.setTextColor(Color.WHITE);
            list.addView(empty);
            return;
        }
        for (TcpDevice device : devices) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            TextView text = new TextView(requireContext());
            text.setText(device.name + "\n" + device.type.displayName + " • " + device.address);
            text.setTextColor(Color.WHITE);
            // Zero width with weight 1 lets the text take whatever width the two buttons leave.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            Button connect = new Button(requireContext());
            connect.setText("CONNECT");
            connect.setBackgroundResource(R.drawable.button_positive_gradient);
            // The CONNECT listener gets the button itself as well as the device and action 3;
            // DELETE uses action 4 with only the device.
            connect.setOnClickListener(new ButtonClickListener(this, connect, device, 3));
            row.addView(connect);

            Button delete = new Button(requireContext());
            delete.setText("DELETE");
            delete.setBackgroundResource(R.drawable.button_delete);
            delete.setOnClickListener(new ButtonClickListener(this, 4, device));
            row.addView(delete);
            list.addView(row);
        }
    }
}
