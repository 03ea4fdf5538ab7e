/*
 * Builds the exit confirmation, wiring each button to a MainDialogClickListener on the hosting
 * MainActivity.
 */
package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import alert.AlertDialogBuilder;

import app.connection.MainDialogClickListener;

/**
 * Asks to confirm closing the app: EXIT finishes the activity, CANCEL stays.
 */
public class ConfirmExitDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // The host must be a MainActivity, otherwise the cast fails when the dialog is created.
        MainActivity activity = (MainActivity) getActivity();
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.params.title = "Exit";
        builder.params.message = "Close the app?";
        builder.params.positiveText = "EXIT";
        // Action 0 is the EXIT path and action 1 the CANCEL path of the same listener type.
        builder.params.positiveListener = new MainDialogClickListener(activity, 0);
        builder.params.negativeText = "CANCEL";
        builder.params.negativeListener = new MainDialogClickListener(activity, 1);
        return builder.create();
    }
}
