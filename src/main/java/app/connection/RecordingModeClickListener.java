/*
 * Click listener for RecordingModeDialogFragment's buttons, selected by action. Action 0 opens a
 * ConfirmExit dialog; 1 and 2 report static or stop-and-go mode to the fragment's listener and
 * dismiss the dialog; any other value opens the About dialog. Both dialogs are shown on the
 * fragment's parent FragmentManager, and only when no fragment already holds their tag, so
 * repeated taps show one copy. The "ConfirmExit" tag is the same one DialogKeyListener checks, so
 * the Back key and this button share a single confirm dialog.
 */
package app.connection;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.example.rawx.AboutDialogFragment;
import com.example.rawx.ConfirmExitDialogFragment;
import com.example.rawx.RecordingModeDialogFragment;

public final class RecordingModeClickListener implements View.OnClickListener {

    public final RecordingModeDialogFragment fragment;
    public final int action;

    public RecordingModeClickListener(RecordingModeDialogFragment recordingModeDialogFragment, int action) {
        this.action = action;
        this.fragment = recordingModeDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        String str;
        FragmentManager manager;
        RecordingModeDialogFragment recordingModeDialogFragment = this.fragment;
        switch (this.action) {
            case 0:
                manager =  recordingModeDialogFragment.getParentFragmentManager();
                str = "ConfirmExit";
                if (manager.findFragmentByTag(str) == null) {
                    new ConfirmExitDialogFragment().show(manager, str);
                }
                return;
            case 1:
                RecordingModeListener recordingModeListener = recordingModeDialogFragment.listener;
                // The listener is optional. dismiss() runs after it whether or not a
                // listener is set.
                if (recordingModeListener != null) {
                    recordingModeListener.onStaticRecordingSelected();
                }
                // The callback runs before dismiss(), while the fragment is still showing.
                recordingModeDialogFragment.dismiss();
                return;
            case 2:
                RecordingModeListener recordingModeListener2 = recordingModeDialogFragment.listener;
                if (recordingModeListener2 != null) {
                    recordingModeListener2.onStopAndGoRecordingSelected();
                }
                // Same order as action 1: the stop-and-go callback first, then dismiss().
                recordingModeDialogFragment.dismiss();
                return;
            default:
                manager =  recordingModeDialogFragment.getParentFragmentManager();
                str = "AboutDialog";
                // Same single-copy check as action 0, under the "AboutDialog" tag.
                if (manager.findFragmentByTag(str) == null) {
                    new AboutDialogFragment().show(manager, str);
                }
                return;
        }
    }
}
