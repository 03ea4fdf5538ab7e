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
    public DeviceStore deviceStore;

    @Override
    public final void q(Bundle bundle) {
        super.q(bundle);
        J(R.style.CustomDialog);
        deviceStore = new DeviceStore(D(), 18);
    }

    @Override
    public final Dialog I(Bundle bundle) {
        Dialog dialog = super.I(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View r(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.device_management_dialog, container, false);
        LinearLayout list = view.findViewById(R.id.deviceManagementList);
        refreshDeviceList(list);
        view.findViewById(R.id.btnClearAll).setOnClickListener(new ButtonClickListener(this, 2, list));
        view.findViewById(R.id.btnCloseManagement).setOnClickListener(new DeviceManagementClickListener(this, 0));
        return view;
    }

    public final void refreshDeviceList(LinearLayout list) {
        list.removeAllViews();
        ArrayList<TcpDevice> devices = deviceStore.getSavedDevices();
        if (devices.isEmpty()) {
            TextView empty = new TextView(D());
            empty.setText("No saved devices.");
            empty.setTextColor(Color.WHITE);
            list.addView(empty);
            return;
        }
        for (TcpDevice device : devices) {
            LinearLayout row = new LinearLayout(D());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            TextView text = new TextView(D());
            text.setText(device.name + "\n" + device.type.displayName + " • " + device.address);
            text.setTextColor(Color.WHITE);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            Button connect = new Button(D());
            connect.setText("CONNECT");
            connect.setBackgroundResource(R.drawable.button_positive_gradient);
            connect.setOnClickListener(new ButtonClickListener(this, connect, device, 3));
            row.addView(connect);

            Button delete = new Button(D());
            delete.setText("DELETE");
            delete.setBackgroundResource(R.drawable.button_delete);
            delete.setOnClickListener(new ButtonClickListener(this, 4, device));
            row.addView(delete);
            list.addView(row);
        }
    }
}
