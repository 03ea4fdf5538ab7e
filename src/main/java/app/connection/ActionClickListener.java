/*
 * Handles the click for several dialog buttons, and `mode` picks the behaviour; the four untyped
 * references are cast to different types in each branch, so callers must pass objects that fit the
 * mode or a ClassCastException follows. Modes 0 and 2 delete an offset from the countdown or
 * static-settings dialog. Each saves the list, returns the spinner to its first entry, clears the
 * fragment's offset-chosen flag, closes the confirmation dialogs and posts a delayed follow-up
 * task. Mode 1 checks the static duration and height before dismissing. Mode 3 adds an offset to
 * the static-settings list. Any other mode checks host and port text and adds a TCP device through
 * a DeviceStore, testing for a duplicate before saving.
 */
package app.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.TcpDeviceDialogFragment;

import storage.DeviceStore;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; any value other than 0 to 3 runs the TCP device branch.
     */
    public final int mode;
    public final DialogFragment fragment;
    /**
     * Untyped slots whose meaning depends on mode; in mode 0, for example, value is the
     * CountdownOffset to delete, callback the confirmation AlertDialog and extra an optional
     * enclosing dialog.
     */
    public final Object value;
    public final KeyEvent.Callback callback;
    public final Object extra;

    public ActionClickListener(DialogFragment fragment, Object value, KeyEvent.Callback callback, Object extra, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.value = value;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                CountdownDialogFragment countdown = (CountdownDialogFragment) fragment;
                CountdownOffset offset = (CountdownOffset) value;
                AlertDialog confirmDialog = (AlertDialog) callback;
                // extra may be null here; it is dismissed only when present.
                Dialog parentDustbinDialog = (AlertDialog) extra;

                // CountdownOffset does not override equals, so removal matches only the very
                // instance shown in the list.
                countdown.offsets.remove(offset);
                countdown.saveCustomOffsets();
                countdown.offsetAdapter.notifyDataSetChanged();
                // With presetApplied false, the adapter shows its gray placeholder for a zero
                // offset and ConfirmClickListener refuses to confirm until an offset is picked
                // again.
                countdown.presetApplied = false;
                countdown.offsetSpinner.setSelection(0);
                countdown.refreshSelectedItemView();
                confirmDialog.dismiss();
                if (parentDustbinDialog != null) parentDustbinDialog.dismiss();

                // CountdownTask in mode 1 runs on the main thread 100 ms later, after both dismiss
                // calls above have been issued.
                new Handler(Looper.getMainLooper()).postDelayed(new CountdownTask(countdown, 1), 100);
                break;
            case 1:
                EditText secondEdit = (EditText) callback;
                EditText thirdEdit = (EditText) extra;

                StaticSettingsDialogFragment self = (StaticSettingsDialogFragment) fragment;
                String nameIn = ((EditText) value).getText().toString().trim();
                String secsIn = secondEdit.getText().toString().trim();
                String heightIn = thirdEdit.getText().toString().trim();
                try {
                    int secs = Integer.parseInt(secsIn);
                    // A non-positive duration is thrown into the parse-failure path, so "0" and
                    // "abc" both show the same toast and keep the dialog open.
                    if (secs <= 0) throw new NumberFormatException();
                } catch (NumberFormatException ex) {
                    Toast.makeText(self.requireContext(), "Durata non valida", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    double h = Double.parseDouble(heightIn);
                    // The height gets the same check as a double: "1.5" passes, while "0.0" or
                    // "-1" are rejected.
                    if (h <= 0) throw new NumberFormatException();
                } catch (NumberFormatException ex) {
                    Toast.makeText(self.requireContext(), "Inserisci un'altezza (m) maggiore di 0", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes only after both checks pass; each failure returns early.
                self.dismiss();
                break;
            case 2:
                StaticSettingsDialogFragment self1 = (StaticSettingsDialogFragment) fragment;
                CountdownOffset offset1 = (CountdownOffset) value;
                AlertDialog confirmDialog1 = (AlertDialog) callback;
                Dialog parentDustbinDialog1 = (AlertDialog) extra;

                self1.offsets.remove(offset1);
                self1.saveCustomOffsets();
                self1.adapter.notifyDataSetChanged();
                // dirty plays the role that presetApplied plays in mode 0, for both the
                // placeholder and the confirm check.
                self1.dirty = false;
                self1.offsetSpinner.setSelection(0);
                self1.refreshSelectedOffset();
                confirmDialog1.dismiss();
                if (parentDustbinDialog1 != null) parentDustbinDialog1.dismiss();

                // Same delayed follow-up as mode 0, here a StaticSettingsRefresher in mode 1
                // posted 100 ms later.
                new Handler(Looper.getMainLooper()).postDelayed(new StaticSettingsRefresher(self1, 1), 100);

                break;
            case 3:
                // In this mode value and callback are the name and offset EditTexts, and extra is
                // the refresher run after a successful add.
                OffsetListRefresher onAdded = (OffsetListRefresher) extra;
                StaticSettingsDialogFragment self2 = (StaticSettingsDialogFragment) fragment;
                EditText value1 = (EditText) value;
                EditText value2 = (EditText) callback;

                String label1 = value1.getText().toString().trim();
                String offset2 = value2.getText().toString().trim();

                // Both fields must be non-empty after trimming, and the offset must parse as a
                // double: "-12.5" adds an entry of -12.5 mm, while "12,5" reaches the catch.
                if (!TextUtils.isEmpty(label1) && !TextUtils.isEmpty(offset2)) {
                    try {
                        double value = Double.parseDouble(offset2);
                        // New entries are stored with enabled false.
                        self2.offsets.add(new CountdownOffset(label1, value, false));
                        self2.saveCustomOffsets();
                        self2.adapter.notifyDataSetChanged();
                        onAdded.run();

                        // Inputs are cleared and focus goes back to the name field only on
                        // success, so a rejected entry keeps the typed text.
                        value1.getText().clear();
                        value2.getText().clear();
                        value1.requestFocus();

                        Toast.makeText(self2.requireContext(), "Offset added", Toast.LENGTH_SHORT).show();

                    } catch (NumberFormatException e1) {
                        Toast.makeText(self2.requireContext(), "Invalid offset value", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(self2.requireContext(), "Enter name and offset", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Here value, callback and extra are the host, port and device-name EditTexts.
                TcpDeviceDialogFragment self3 = (TcpDeviceDialogFragment) fragment;

                String hostname = ((EditText) value).getText().toString().trim();
                String portStr = ((EditText) callback).getText().toString().trim();
                String deviceName = ((EditText) extra).getText().toString().trim();

                Log.d("TcpDeviceDialog", "=== TCP DEVICE ADDITION DEBUG ===");
                Log.d("TcpDeviceDialog", "Raw input - Host: '" + hostname + "', Port: '" + portStr + "', Name: '" + deviceName + "'");

                if (TextUtils.isEmpty(hostname) || TextUtils.isEmpty(portStr)) {
                    Toast.makeText(self3.requireContext(), "Host and Port are required", Toast.LENGTH_SHORT).show();
                    Log.d("TcpDeviceDialog", "Input validation failed");
                    return;
                }

                // Only the space character is rejected; nothing else in the host is checked at
                // this point.
                if (hostname.contains(" ")) {
                    Toast.makeText(self3.requireContext(), "Host cannot contain spaces", Toast.LENGTH_SHORT).show();
                    Log.d("TcpDeviceDialog", "Input validation failed");
                    return;
                }

                int port;
                try {
                    port = Integer.parseInt(portStr);
                    // An out-of-range port shares the parse-failure path, so "0", "70000" and
                    // "abc" all show the same toast.
                    if (port < 1 || port > 65535) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ex) {
                    Toast.makeText(self3.requireContext(), "Port must be between 1 and 65535", Toast.LENGTH_SHORT).show();
                    Log.d("TcpDeviceDialog", "Invalid port number: " + portStr);
                    return;
                }

                if (TextUtils.isEmpty(deviceName)) {
                    // An empty name falls back to the trimmed host as typed (case kept) joined to
                    // the port, e.g. "example.local:2101".
                    deviceName = hostname + ":" + port;
                }

                // Lower-casing makes "Example.Local" and "example.local" match in the duplicate
                // search; the identifier is host:port, e.g. "example.local:2101".
                String normalizedHost = hostname.toLowerCase().trim();
                String targetIdentifier = normalizedHost + ":" + port;

                Log.d("TcpDeviceDialog", "Normalized - Host: '" + normalizedHost + "', Port: " + port + ", Identifier: '" + targetIdentifier + "', Name: '" + deviceName + "'");

                // Any exception from the store or its helpers is logged and shown as a long toast
                // with its message, and the click then finishes normally.
                try {
                    DeviceStore dbHelper = new DeviceStore(self3.requireContext(), 18);
                    TcpDeviceDialogFragment.logExistingDevices(dbHelper);

                    // A non-null result hands control to handleDuplicate, and the return skips
                    // both the save and the closing log line.
                    TcpDevice existingDevice = TcpDeviceDialogFragment.findDuplicate(dbHelper, normalizedHost, port, targetIdentifier);

                    if (existingDevice != null) {
                        self3.handleDuplicate(existingDevice, normalizedHost, port, deviceName, dbHelper);
                        return;
                    }
                    self3.saveNewDevice(normalizedHost, port, deviceName, targetIdentifier, dbHelper);

                } catch (Exception ex) {
                    Log.e("TcpDeviceDialog", "Error during TCP device addition", ex);
                    Toast.makeText(self3.requireContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                Log.d("TcpDeviceDialog", "=== END TCP DEVICE ADDITION DEBUG ===");
                break;
        }

    }

}
