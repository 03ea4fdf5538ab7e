/*
 * Builds device rows in code, and tapping a row highlights it and sets selectedDevice. CONNECT
 * runs startConnect, which clears the attempt flags, starts a status countdown, remembers the
 * activity's current device and asks MainActivity to connect. prepareFormatCheck arms the probe
 * flags and stopFormatCheck clears them and cancels the timeout and timers. rejectDevice and
 * resetAfterFailure disconnect or restore the remembered device and enable CONNECT again. The
 * flags are volatile so that a write made on one thread is seen by code that reads them on
 * another.
 */
package com.example.rawx;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.connection.BluetoothService;
import app.connection.ConnectionType;
import app.connection.DeleteConfirmListener;
import app.connection.DeviceInfo;
import app.connection.DialogButtonListener;
import app.connection.DialogKeyListener;
import app.connection.StatusCountdownTimer;
import app.connection.TcpDevice;
import app.connection.TcpEndpoint;
import app.tasks.ConnectTask;

import dialog.AppAlertDialog;
import handlers.UnifiedDeviceListener;
import storage.DeviceStore;

/**
 * Lists bonded Bluetooth devices, attached USB devices and saved TCP devices. CONNECT connects the
 * chosen one through the activity, then checks for 8 s that it sends UBX: ConnectionDispatcher
 * accepts it (DialogUpdateRunnable), or ConnectTask 13 rejects it and disconnects.
 */
public class UnifiedDeviceDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Bound to the main looper, so posted work touches the views on the UI thread, and
     * stopFormatCheck removes formatCheckTimeout from this handler's queue.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DeviceStore deviceStore;
    public Button connectButton;
    /**
     * Kept across refreshContainer, so addRow can highlight again the rebuilt row whose DeviceInfo
     * equals it.
     */
    public DeviceInfo selectedDevice;
    /**
     * Fixed when CONNECT is pressed, and row taps are ignored while an attempt is running.
     */
    public DeviceInfo targetDevice;
    /** Connect's device before this dialog's attempt; a rejection or failure gives it back. */
    public DeviceInfo previousDevice;
    /**
     * The row that is currently highlighted, and select() clears its background before it
     * highlights another row.
     */
    public View selectedRow;

    public volatile boolean connecting;
    public volatile boolean connected;
    public volatile boolean connectionFailed;
    public volatile boolean checkingFormat;
    public volatile boolean nmeaOnly;

    /** The probe state that ConnectionDispatcher.onDataReceived reads and sets. */
    public volatile boolean listeningForData;
    public volatile boolean dataReceivedFlag;
    public volatile boolean receivedFirstPacket;
    public volatile boolean acceptCurrentDevice;
    public volatile boolean pureNmeaDetected;

    public ConnectTask formatCheckTimeout;
    public CountDownTimer formatCheckTimer;
    public CountDownTimer connectCountdown;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
        // Every DeviceStore reads the same preferences file whatever int it is given.
        deviceStore = new DeviceStore(requireContext(), 18);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogKeyListener(this, 1));
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.unified_device_dialog, container, false);
        connectButton = view.findViewById(R.id.btnConnectDevice);
        connectButton.setOnClickListener(this);
        view.findViewById(R.id.btnAddTcp).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // refreshContainer runs here rather than in onCreateView because it calls getView(), which
        // returns null until onCreateView has returned.
        refreshContainer(view.findViewById(R.id.device_Container));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels any pending timeout and timers so that none fires after the dialog has gone.
        stopFormatCheck();
        MainActivity activity = (MainActivity) getActivity();
        // The reference is cleared only when the activity still points at this instance, so a
        // newer dialog's reference is not wiped.
        if (activity != null && activity.deviceDialog == this) {
            activity.deviceDialog = null;
        }
    }

    /** Lists the Bluetooth and USB devices in the container, then the saved TCP devices. */
    public final void refreshContainer(LinearLayout container) {
        // Clearing first means repeated refreshes do not duplicate rows.
        container.removeAllViews();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and the Bluetooth rows are
        // then skipped.
        if (adapter != null) {
            try {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    addRow(container, new DeviceInfo(device));
                }
            } catch (SecurityException e) {
                Log.w("UnifiedDeviceDialog", "No Bluetooth permission", e);
            }
        }
        UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            addRow(container, new DeviceInfo(device));
        }
        // Needs the fragment's view to exist, so this method must not run before onCreateView has
        // returned.
        populateTcpDevices(getView().findViewById(R.id.tcpDevicesList));
    }

    /** Lists the saved TCP devices, each with a delete button. */
    public final void populateTcpDevices(LinearLayout list) {
        list.removeAllViews();
        for (TcpDevice device : deviceStore.getDevices(ConnectionType.TCP)) {
            // Each saved record is turned back into a TcpEndpoint with its host, port and name, so
            // the row and the connect path use the same type as other TCP targets.
            DeviceInfo info = new DeviceInfo(new TcpEndpoint(device.host(), device.port(), device.name));
            LinearLayout row = addRow(list, info);
            Button delete = new Button(requireContext());
            delete.setText("DELETE");
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundResource(R.drawable.button_delete);
            // The delete button carries the same DeviceInfo as its row, which is how onClick's
            // Button branch finds the device to delete.
            delete.setTag(info);
            delete.setOnClickListener(this);
            row.addView(delete);
        }
    }

    private LinearLayout addRow(LinearLayout container, DeviceInfo info) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setPadding(16, 16, 16, 16);
        row.setTag(info);
        row.setOnClickListener(this);
        TextView text = new TextView(requireContext());
        // A TCP row shows "TCP • " and then the name with the address in brackets, and any other
        // row shows DeviceInfo.toString().
        text.setText(info.hasTcp() ? "TCP • " + info.tcpDevice.name + " (" + info.tcpDevice.address + ")" : info.toString());
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        // A width of 0 with weight 1 lets the text take the space left over, so a delete button
        // added later sits at the right end of the row.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // Re-highlights the selection after a refresh, because the old row views have been
        // discarded.
        if (info.equals(selectedDevice)) {
            select(row);
        }
        container.addView(row);
        return row;
    }

    private void select(View row) {
        if (selectedRow != null) {
            selectedRow.setBackgroundColor(Color.TRANSPARENT);
        }
        selectedRow = row;
        row.setBackgroundColor(0xFF1565C0);
        // The selection is read back from the row's tag, which addRow set to the row's DeviceInfo.
        selectedDevice = (DeviceInfo) row.getTag();
    }

    @Override
    public final void onClick(View view) {
        // The order of the tests matters: CONNECT and add-TCP are also Buttons, so they must be
        // matched before the generic Button branch, which treats any other Button as a delete
        // button.
        if (view == connectButton) {
            startConnect();
        } else if (view.getId() == R.id.btnAddTcp) {
            TcpDeviceDialogFragment tcpDialog = new TcpDeviceDialogFragment();
            // Gives the TCP dialog a handle on this fragment so that it can refresh the list after
            // saving.
            tcpDialog.listener = new UnifiedDeviceListener(this);
            tcpDialog.show(getParentFragmentManager(), "TcpDeviceDialog");
        } else if (view instanceof Button) {
            DeviceInfo info = (DeviceInfo) view.getTag();
            AppAlertDialog dialog = MainActivity.confirmDialog(requireContext(), "Delete device", "Delete " + info.tcpDevice.name + "?");
            dialog.findViewById(R.id.btnYes).setOnClickListener(new DeleteConfirmListener(this, info, dialog, 2));
            dialog.findViewById(R.id.btnNo).setOnClickListener(new DialogButtonListener(dialog, 1));
        } else if (!connecting && !checkingFormat) {
            select(view);
        }
    }

    private void startConnect() {
        // Without a selection, pressing CONNECT only shows a toast and leaves all state unchanged.
        if (selectedDevice == null) {
            Toast.makeText(requireContext(), "Select a device first", Toast.LENGTH_SHORT).show();
            return;
        }
        connecting = true;
        connected = false;
        connectionFailed = false;
        nmeaOnly = false;
        targetDevice = selectedDevice;
        // Stays disabled until resetAfterFailure enables it again.
        connectButton.setEnabled(false);
        // CountDownTimer.start() returns the timer itself, so it is stored here and
        // stopFormatCheck can cancel it.
        connectCountdown = new StatusCountdownTimer(3, this).start();
        // Read before connectDevice runs so that resetAfterFailure can write back the device that
        // was selected before this attempt.
        previousDevice = MainActivity.getSelectedDevice((MainActivity) getActivity());
        MainActivity.connectDevice((MainActivity) getActivity(), selectedDevice);
    }

    /** Arms the probe that onDataReceived fills. */
    public final void prepareFormatCheck() {
        // The results are cleared before listeningForData is set, so onDataReceived never sees an
        // armed probe holding results from the previous attempt.
        dataReceivedFlag = false;
        receivedFirstPacket = false;
        acceptCurrentDevice = false;
        pureNmeaDetected = false;
        nmeaOnly = false;
        listeningForData = true;
    }

    public final void stopFormatCheck() {
        // listeningForData goes first so that onDataReceived stops acting before the rest is torn
        // down, and running this method twice, as rejectDevice does, only repeats the same clears.
        listeningForData = false;
        checkingFormat = false;
        connecting = false;
        handler.removeCallbacks(formatCheckTimeout);
        // Each timer is null until it has been started at least once.
        if (formatCheckTimer != null) {
            formatCheckTimer.cancel();
        }
        if (connectCountdown != null) {
            connectCountdown.cancel();
        }
    }

    /** Ends the check with the message and disconnects; the dialog stays open for another try. */
    public final void rejectDevice(String message) {
        Log.w("UnifiedDeviceDialog", "Device rejected: " + message);
        stopFormatCheck();
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        MainActivity activity = (MainActivity) getActivity();
        // Disconnects the activity's connection, marks it not connected and resets the activity's
        // own connect button, and only then restores this dialog.
        MainActivity.getConnection(activity).disconnect();
        MainActivity.setConnected(activity, false);
        MainActivity.resetButton(activity, MainActivity.getConnectButton(activity));
        resetAfterFailure();
    }

    /** The attempt failed or was rejected: CONNECT can be pressed again. */
    public final void resetAfterFailure() {
        stopFormatCheck();
        connected = false;
        connectionFailed = true;
        ((MainActivity) getActivity()).selectedDevice = previousDevice;
        // connectButton is null until onCreateView has run.
        if (connectButton != null) {
            connectButton.setText("CONNECT");
            connectButton.setBackgroundResource(R.drawable.button_positive_gradient);
            connectButton.setEnabled(true);
            connectButton.setOnClickListener(this);
        }
    }

    /** The saved form of an accepted device. */
    public final TcpDevice toSavedDevice(DeviceInfo device) {
        // The current time becomes lastUsed for Bluetooth and USB records, while TCP records are
        // built by TcpDevice.create.
        long now = System.currentTimeMillis();
        if (device.hasBluetooth()) {
            String address = device.bluetoothDevice.getAddress();
            // The address serves as both address and identifier, so saving the same device again
            // replaces its entry through DeviceStore.addDevice.
            return new TcpDevice(BluetoothService.getDeviceName(device.bluetoothDevice), ConnectionType.BLUETOOTH, address, address, now);
        }
        if (device.hasUsb()) {
            String address = device.usbDevice.getDeviceName();
            return new TcpDevice(device.toString(), ConnectionType.USB, address, address, now);
        }
        TcpEndpoint endpoint = device.tcpDevice;
        // Any device that is neither Bluetooth nor USB is treated as TCP.
        return TcpDevice.create(endpoint.host, endpoint.port, endpoint.name);
    }
}
