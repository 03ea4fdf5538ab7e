/*
 * Turns a saved device entry into a live connection target and hands it to the activity. run()
 * branches on the entry's type. A Bluetooth entry is looked up by address on the default adapter.
 * A USB entry is looked up in the USB manager's device list. Any other type becomes a TCP endpoint
 * built from host, port and name. The list fragment is dismissed in every case, and a target that
 * cannot be found shows a toast instead of connecting.
 */
package actions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.connection.DeviceInfo;
import app.connection.TcpDevice;
import app.connection.TcpEndpoint;

import com.example.rawx.MainActivity;

/**
 * The saved device's CONNECT, run a second after the click: connects the activity to the device
 * and closes the list it was chosen in (8 the saved list, 9 the management dialog).
 */
public final class DelayedAction implements Runnable {
    public final int mode;
    public final DialogFragment fragment;
    public final TcpDevice device;

    public DelayedAction(int mode, DialogFragment fragment, TcpDevice device) {
        this.mode = mode;
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void run() {
        // A fragment that is no longer attached returns null here, and then nothing happens, not
        // even the dismiss.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity == null) {
            return;
        }
        DeviceInfo target = null;
        switch (device.type) {
            case BLUETOOTH:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    target = new DeviceInfo(adapter.getRemoteDevice(device.address));
                }
                break;
            case USB:
                // getDeviceList() is keyed by device name, so the stored address must be that key.
                // An unplugged device gives null.
                UsbDevice usb = ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).getDeviceList().get(device.address);
                if (usb != null) {
                    target = new DeviceInfo(usb);
                }
                break;
            default:
                target = new DeviceInfo(new TcpEndpoint(device.host(), device.port(), device.name));
                break;
        }
        // Dismissing while allowing state loss avoids an exception if the activity has already
        // saved its state.
        fragment.dismissAllowingStateLoss();
        if (target == null) {
            Toast.makeText(activity, device.name + " is not available", Toast.LENGTH_LONG).show();
            return;
        }
        MainActivity.connectDevice(activity, target);
    }
}
