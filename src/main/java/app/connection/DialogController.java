/*
 * Click listener for the TCP dialog's duplicate prompt. It removes the saved entry that matched,
 * stores the entry that replaces it, shows a toast, and lets the fragment notify its listener and
 * close. The constructor captures everything the click needs, so the answer uses the values fixed
 * when the prompt was built.
 */
package app.connection;

import android.content.DialogInterface;
import android.widget.Toast;

import com.example.rawx.TcpDeviceDialogFragment;

import storage.DeviceStore;

/**
 * Answers the duplicate-device question of the TCP dialog. Mode 0 replaces the saved device with
 * the new entry; any other mode keeps the saved device and gives it the new name.
 */
public final class DialogController implements DialogInterface.OnClickListener {
    public final TcpDeviceDialogFragment fragment;
    public final TcpDevice existing;
    public final String host;
    public final int port;
    public final String name;
    public final DeviceStore store;
    public final int mode;

    public DialogController(TcpDeviceDialogFragment fragment, TcpDevice existing, String host, int port, String name, DeviceStore store, int mode) {
        this.fragment = fragment;
        this.existing = existing;
        this.host = host;
        this.port = port;
        this.name = name;
        this.store = store;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The old entry is removed first in both branches, so the old and new entries are never
        // stored together.
        store.removeDevice(existing);
        switch (mode) {
            case 0:
                store.addDevice(TcpDevice.create(host, port, name));
                Toast.makeText(fragment.requireContext(), "Device replaced: " + name, Toast.LENGTH_SHORT).show();
                break;
            default:
                // The default branch keeps the saved entry's type, address and identifier and
                // takes only the new name, stamped with the current time. The entered host and
                // port are not used.
                store.addDevice(new TcpDevice(name, existing.type, existing.address, existing.identifier, System.currentTimeMillis()));
                Toast.makeText(fragment.requireContext(), "Device name updated: " + name, Toast.LENGTH_SHORT).show();
                break;
        }
        fragment.notifyListenerAndDismiss();
    }
}
