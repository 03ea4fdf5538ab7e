/*
 * Key listener for two dialogs, chosen by action. With 0 the fragment is a
 * RecordingModeDialogFragment, and a released Back key opens a single ConfirmExit dialog. With any
 * other value the fragment is a UnifiedDeviceDialogFragment, and Back is blocked while a
 * connection or format check runs or after the device sent only NMEA data. Back's key-down event
 * is always returned as false, so it reaches the dialog's default handling.
 */
package app.connection;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.example.rawx.ConfirmExitDialogFragment;
import com.example.rawx.RecordingModeDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final int action;
    public final DialogFragment fragment;

    public DialogKeyListener(DialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        switch (this.action) {
            case 0:
                RecordingModeDialogFragment recModeDialog = (RecordingModeDialogFragment) this.fragment;
                // Only the release of Back is handled.
                // Returning false leaves every other key to the dialog.
                if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                FragmentManager manager = recModeDialog.getParentFragmentManager();
                // The tag lookup keeps repeated Back presses from stacking confirm dialogs; Back
                // is consumed either way.
                if (manager.findFragmentByTag("ConfirmExit") == null) {
                    new ConfirmExitDialogFragment().show(manager, "ConfirmExit");
                }
                return true;
            default:
                UnifiedDeviceDialogFragment udd = (UnifiedDeviceDialogFragment) this.fragment;
                if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) return false;

                // Returning true consumes Back so the dialog stays open and the toast explains
                // why; the busy state is checked before nmeaOnly.
                if (udd.checkingFormat || udd.connecting) {
                    Toast.makeText(udd.requireContext(), "Please wait for connection check to complete", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (udd.nmeaOnly) {
                    Toast.makeText(udd.requireContext(), "Device sent NMEA-only data. Please select a different device or configure this device to send UBX data.", Toast.LENGTH_LONG).show();
                    return true;
                }
                // In any other state, false lets Back take the dialog's default action.
                return false;
        }
    }


}
