/*
 * Shows a titleless, non-cancelable dialog with four buttons, and hands each press to a
 * RecordingModeClickListener built from this fragment and an index from 0 to 3. Key events go to a
 * DialogKeyListener built with index 0. The listener field is filled from the hosting context in
 * onAttach only when nothing was assigned first, so a listener set before the dialog is shown
 * takes precedence. onCreate sets the style and cancelability before onCreateDialog builds the
 * window.
 */
package com.example.rawx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.connection.DialogKeyListener;
import app.connection.RecordingModeClickListener;
import app.connection.RecordingModeListener;

/**
 * Shown at launch: Static, Stop & Go, About or Exit. Back asks to confirm the exit.
 */
public class RecordingModeDialogFragment extends DialogFragment {
    public RecordingModeListener listener;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // A listener already assigned is kept, and a context that does not implement
        // RecordingModeListener leaves the field null.
        if (listener == null && context instanceof RecordingModeListener) {
            listener = (RecordingModeListener) context;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        // Because the dialog is not cancelable, Back and outside touches do not dismiss it, and
        // key handling is left to the key listener.
        setCancelable(false);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // requestWindowFeature must run before the dialog gets its content, and DialogFragment
        // sets the content only after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogKeyListener(this, 0));
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.recording_mode_dialog, container, false);
        // The index passed with each button is 0 for Exit, 1 for Static, 2 for Stop & Go and 3 for
        // About, and RecordingModeClickListener acts on that index.
        view.findViewById(R.id.btnModeExit).setOnClickListener(new RecordingModeClickListener(this, 0));
        view.findViewById(R.id.btnModeStatic).setOnClickListener(new RecordingModeClickListener(this, 1));
        view.findViewById(R.id.btnModeStopAndGo).setOnClickListener(new RecordingModeClickListener(this, 2));
        view.findViewById(R.id.btnModeAbout).setOnClickListener(new RecordingModeClickListener(this, 3));
        return view;
    }
}
