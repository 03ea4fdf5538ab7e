package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.connection.DialogKeyListener;
import app.connection.RecordingModeClickListener;
import app.connection.RecordingModeListener;

/**
 * Shown at launch: Static, Stop & Go, About or Exit. Back asks to confirm the exit.
 */
public class RecordingModeDialogFragment extends DialogFragment {
    public RecordingModeListener listener;

    @Override
    public final void p(FragmentActivity activity) {
        super.p(activity);
        if (listener == null && activity instanceof RecordingModeListener) {
            listener = (RecordingModeListener) activity;
        }
    }

    @Override
    public final void q(Bundle bundle) {
        super.q(bundle);
        J(R.style.CustomDialog);
        setCancelable(false);
    }

    @Override
    public final Dialog I(Bundle bundle) {
        Dialog dialog = super.I(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogKeyListener(this, 0));
        return dialog;
    }

    @Override
    public final View r(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.recording_mode_dialog, container, false);
        view.findViewById(R.id.btnModeExit).setOnClickListener(new RecordingModeClickListener(this, 0));
        view.findViewById(R.id.btnModeStatic).setOnClickListener(new RecordingModeClickListener(this, 1));
        view.findViewById(R.id.btnModeStopAndGo).setOnClickListener(new RecordingModeClickListener(this, 2));
        view.findViewById(R.id.btnModeAbout).setOnClickListener(new RecordingModeClickListener(this, 3));
        return view;
    }
}
