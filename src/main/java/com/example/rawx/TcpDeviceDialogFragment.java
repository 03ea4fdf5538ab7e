/*
 * Shows a dialog for entering a TCP device's host, port and name. Its save button goes to an
 * ActionClickListener and its cancel button to a close listener, and both receive this fragment.
 * The public methods take a DeviceStore from their caller and form a save path: findDuplicate
 * looks for a matching stored TCP device, saveNewDevice adds a new one, and handleDuplicate asks
 * the user how to resolve a clash. notifyListenerAndDismiss refreshes the device container of the
 * fragment held by the listener and closes the dialog. logExistingDevices writes every stored TCP
 * device to the debug log.
 */
package com.example.rawx;

import storage.DeviceStore;

import alert.AlertDialogBuilder;

import listener.FragmentCloseClickListener;
import handlers.UnifiedDeviceListener;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dialog.DialogParams;

import app.connection.ActionClickListener;
import app.connection.ConnectionType;
import app.connection.DialogController;
import app.connection.DuplicateDeviceListener;
import app.connection.TcpDevice;

import java.util.ArrayList;

/**
 * Holds no device data itself; every store operation works on the DeviceStore passed in as an
 * argument.
 */
public class TcpDeviceDialogFragment extends DialogFragment {

    private static final String TAG = "TcpDeviceDialog";

    /**
     * Left null unless assigned from outside. When it is set, its fragment must have a view
     * containing device_Container for the refresh in notifyListenerAndDismiss.
     */
    public UnifiedDeviceListener listener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.tcp_device_dialog, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        final EditText hostInput = view.findViewById(R.id.edit_text_host);
        final EditText portInput = view.findViewById(R.id.edit_text_port);
        final EditText nameInput = view.findViewById(R.id.edit_text_device_name);
        final Button saveButton = view.findViewById(R.id.button_save);
        final Button cancelButton = view.findViewById(R.id.button_cancel);

        // The save listener gets this fragment and the three text fields; the cancel listener gets
        // only the fragment.
        saveButton.setOnClickListener(new ActionClickListener(this, hostInput, portInput, nameInput, 4));

        cancelButton.setOnClickListener(new FragmentCloseClickListener(8,this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is 75% of the screen, capped at 380 dp. For example, a 720 px screen at
            // density 2 gives 540 against a cap of 760, so 540.
            int dialogWidth = (int) (screenWidth * 0.75f);
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density);
            dialogWidth = Math.min(dialogWidth, maxWidth);
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Its log line states that no duplicates were found, so it belongs after findDuplicate returns
     * null. On success it shows a short toast, looks the device up again by the caller's
     * identifier only to log whether it is found, then refreshes and dismisses. On failure it
     * shows a long toast and leaves the dialog open for another attempt.
     */
    public final void saveNewDevice(String host, int port, String deviceName, String identifier, DeviceStore store) {
        Log.d(TAG, "Creating new TCP device - no duplicates found");

        boolean success = store.addDevice(TcpDevice.create(host, port, deviceName));
        Log.d(TAG, "New device creation result: " + success);

        if (success) {
            Toast.makeText(requireContext(), "TCP device added: " + deviceName, Toast.LENGTH_SHORT).show();

            // Vérification post-sauvegarde
            TcpDevice verifyDevice = store.findDevice(ConnectionType.TCP, identifier);
            Log.d(TAG, "Post-save verification: " + (verifyDevice != null ? "FOUND - " + verifyDevice.describe() : "NOT FOUND"));

            notifyListenerAndDismiss();
        } else {
            Log.e(TAG, "Failed to save new TCP device");
            Toast.makeText(requireContext(), "Failed to save TCP device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gère les doublons avec options REPLACE, UPDATE NAME ou CANCEL
     */
    public final void handleDuplicate(TcpDevice existingDevice, String host, int port, String deviceName, DeviceStore store) {
        Log.d(TAG, "Handling duplicate device: " + existingDevice.describe());

        // Builds a three-choice alert through the builder's params. REPLACE and UPDATE NAME each
        // get a DialogController holding the existing device and the new values, differing only in
        // the last argument, 0 or 1. CANCEL gets a DuplicateDeviceListener. The message shows the
        // existing and new name and host:port side by side.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        DialogParams params = builder.params;
        params.title = "Device Already Exists";
        params.message = "A TCP device with the same host and port already exists:\n\n" +
                        "Existing: \"" + existingDevice.name + "\"\n" +
                        "Host: " + existingDevice.host() + ":" + existingDevice.port() + "\n\n" +
                        "New: \"" + deviceName + "\"\n" +
                        "Host: " + host + ":" + port + "\n\n" +
                        "What would you like to do?";

        // Setup action click listener
        params.positiveText = "REPLACE";
        params.positiveListener = new DialogController(this,existingDevice,host,port,deviceName,store,0);

        // Setup neutral click listener
        params.neutralText = "UPDATE NAME";
        params.controller = new DialogController(this,existingDevice,host,port,deviceName,store,1);

        // Setup dismiss listener
        params.negativeText = "CANCEL";
        params.negativeListener = new DuplicateDeviceListener();

        builder.create().show();
    }

    public final void notifyListenerAndDismiss() {
        Log.d(TAG, "Notifying listener and dismissing dialog");

        // With a listener, it reads listener.fragment's view and refreshes its device_Container.
        // Without one, it only logs a warning.
        if (listener != null) {
            // Trigger a container refresh
            View rootView = listener.fragment.getView();
            LinearLayout container = rootView.findViewById(R.id.device_Container);
            listener.fragment.refreshContainer(container);
            Log.d(TAG, "Listener notified successfully");
        } else {
            Log.w(TAG, "No listener to notify");
        }

        // The dialog is dismissed whether or not a listener was found.
        dismiss();
    }

    /**
     * Méthode de debug - peut être appelée pour vérifier l'état actuel du DeviceStore
     */
    public static void logExistingDevices(DeviceStore store) {
        ArrayList<TcpDevice> tcpDevices = store.getDevices(ConnectionType.TCP);
        Log.d(TAG, "=== EXISTING TCP DEVICES (" + tcpDevices.size() + ") ===");

        if (tcpDevices.isEmpty()) {
            Log.d(TAG, "No existing TCP devices found");
        } else {
            // Logged indexes follow the store's list order, starting at 0.
            for (int i = 0; i < tcpDevices.size(); i++) {
                TcpDevice device = tcpDevices.get(i);
                Log.d(TAG, String.format("TCP %d: Name='%s', Identifier='%s', Host='%s', Port=%d, LastUsed=%d",
                        i, device.name, device.identifier, device.host(), device.port(), device.lastUsed));
            }
        }
        Log.d(TAG, "=== END EXISTING TCP DEVICES ===");
    }

    /**
     * Vérifie si un device avec la même host:port existe déjà
     * Vérifie d'abord par identifier, puis par host:port
     */
    public static TcpDevice findDuplicate(DeviceStore store, String host, int port, String identifier) {
        // Both lookups always run, even when the identifier lookup already found a device, so both
        // results appear in the log.
        Log.d(TAG, "=== DUPLICATE CHECK ===");

        // Vérification rapide par identifier
        TcpDevice quickCheck = store.findDevice(ConnectionType.TCP, identifier);

        // Vérification complète par host:port
        TcpDevice manualCheck = null;
        ArrayList<TcpDevice> tcpDevices = store.getDevices(ConnectionType.TCP);

        for (TcpDevice device : tcpDevices) {
            // Requires an exact, case-sensitive host string and an equal port, and stops at the
            // first match in store order.
            if (device.host().equals(host) && device.port() == port) {
                manualCheck = device;
                break;
            }
        }

        Log.d(TAG, "Duplicate check results:");
        Log.d(TAG, "  - findDevice result: " + (quickCheck != null ? quickCheck.describe() : "NULL"));
        Log.d(TAG, "  - manual check result: " + (manualCheck != null ? manualCheck.describe() : "NULL"));

        // Retourner le premier résultat trouvé
        TcpDevice result = quickCheck != null ? quickCheck : manualCheck;

        if (result != null) {
            Log.d(TAG, "DUPLICATE FOUND: " + result.describe());
        } else {
            Log.d(TAG, "NO DUPLICATES FOUND");
        }
        Log.d(TAG, "=== END DUPLICATE CHECK ===");

        return result;
    }
}
