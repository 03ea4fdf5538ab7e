/*
 * Builds the Devices menu from a custom layout inside the app's alert dialog. The four menu
 * options share a ButtonClickListener on the activity that also holds the dialog, so the activity
 * can dismiss it and open the chosen dialog. Close is wired to the fragment through its own
 * listener.
 */
package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import alert.AlertDialogBuilder;

import app.connection.ButtonClickListener;
import app.connection.DeviceMenuClickListener;

import dialog.AppAlertDialog;

/**
 * The device menu: device dialog, saved devices, add TCP/IP device, manage devices, close. Each
 * option goes to MainActivity.onDialogOptionClick.
 */
public class DeviceMenuDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View view = View.inflate(requireContext(), R.layout.device_menu, null);
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.params.title = "Devices";
        builder.params.customView = view;
        AppAlertDialog dialog = builder.create();
        // The dialog is created before the listeners are attached, because each option's listener
        // needs the dialog instance.
        int[] options = {R.id.menuDeviceDialog, R.id.menuSavedDevices, R.id.menuAddTcp, R.id.menuManage};
        for (int option : options) {
            view.findViewById(option).setOnClickListener(new ButtonClickListener(getActivity(), 5, dialog));
        }
        view.findViewById(R.id.menuClose).setOnClickListener(new DeviceMenuClickListener(this, 0));
        return dialog;
    }
}
