/*
 * One click listener whose integer action picks among five behaviours, with owner and target left
 * untyped so each case casts them to what it needs. Actions 0 and 3 disable a button, mark it
 * "CONNECTING..." and post a DelayedAction to the main thread; actions 1 and 4 remove a TcpDevice
 * from the fragment's DeviceStore and rebuild its device list; action 2 clears the store's
 * preferences; any other value forwards to MainActivity.onDialogOptionClick. A constructor paired
 * with the wrong action fails with ClassCastException only when the view is clicked. The
 * three-argument constructor leaves device null, and actions 0 and 3 pass device on to
 * DelayedAction.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import actions.DelayedAction;
import com.example.rawx.DeviceListDialogFragment;
import com.example.rawx.DeviceManagementDialogFragment;
import com.example.rawx.MainActivity;
import com.example.rawx.R;
import dialog.AppAlertDialog;
import storage.DeviceStore;

public final class ButtonClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                DeviceListDialogFragment fragment = (DeviceListDialogFragment) this.owner;
                Button button = (Button) this.target;
                button.setEnabled(false);
                button.setText("CONNECTING...");
                button.setBackgroundResource(R.drawable.bg_tab_disabled);

                // The button is disabled first so it cannot be clicked again during the 1000 ms
                // before DelayedAction code 8 runs with this fragment and device.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(8, fragment, device), 1000);
                return;
            }
            case 1: {
                DeviceListDialogFragment fragment = (DeviceListDialogFragment) this.owner;
                // Here target is the TcpDevice to remove, not a Button, so this action is built
                // with the three-argument constructor.
                fragment.deviceStore.removeDevice((TcpDevice) this.target);
                Toast.makeText(fragment.requireContext(), "Device removed", Toast.LENGTH_SHORT).show();
                // getView() is null once the fragment's view is gone, so this rebuild needs the
                // dialog to still be showing.
                fragment.populateDeviceList((LinearLayout) fragment.getView().findViewById(R.id.deviceListContainer));
                return;
            }
            case 2: {
                DeviceManagementDialogFragment fragment = (DeviceManagementDialogFragment) this.owner;
                DeviceStore store = fragment.deviceStore;
                try {
                    Log.d("DeviceManager", "Clearing all saved devices");
                    // clear() drops every key in the store's SharedPreferences, and apply() writes
                    // asynchronously, so the catch sees only exceptions raised while building the
                    // edit.
                    store.preferences.edit().clear().apply();
                    Log.d("DeviceManager", "Successfully cleared all saved devices");
                } catch (Exception e) {
                    Log.e("DeviceManager", "Error clearing devices", e);
                }
                // The toast and refresh run even after the catch branch fired; in this action
                // target is the LinearLayout to refresh.
                Toast.makeText(fragment.requireContext(), "All devices cleared", Toast.LENGTH_SHORT).show();
                fragment.refreshDeviceList((LinearLayout) this.target);
                return;
            }
            case 3: {
                DeviceManagementDialogFragment fragment = (DeviceManagementDialogFragment) this.owner;
                Button button = (Button) this.target;
                button.setEnabled(false);
                button.setText("CONNECTING...");
                button.setBackgroundResource(R.drawable.bg_tab_disabled);

                // Same as action 0, but for the management dialog, posting DelayedAction code 9.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(9, fragment, device), 1000);
                return;
            }
            case 4: {
                DeviceManagementDialogFragment fragment = (DeviceManagementDialogFragment) this.owner;
                fragment.deviceStore.removeDevice((TcpDevice) this.target);
                Toast.makeText(fragment.requireContext(), "Device removed", Toast.LENGTH_SHORT).show();
                // The management dialog rebuilds from its deviceManagementList container rather
                // than the list dialog's deviceListContainer.
                fragment.refreshDeviceList((LinearLayout) fragment.getView().findViewById(R.id.deviceManagementList));
                return;
            }
            default: {
                // Default case: owner must be the MainActivity and target an AppAlertDialog; the
                // clicked view is passed through unchanged.
                AppAlertDialog dialog = (AppAlertDialog) this.target;
                MainActivity.onDialogOptionClick((MainActivity) this.owner, dialog, view);
                return;
            }
        }
    }

    public ButtonClickListener(DialogFragment fragment, Button button, TcpDevice device, int action) {
        this.action = action;
        this.owner = fragment;
        this.target = button;
        this.device = device;
    }

    public ButtonClickListener(Object owner, int action, Object target) {
        this.action = action;
        this.owner = owner;
        this.target = target;
    }
    public final Object target;
    public final Object owner;
    public final int action;
    /**
     * Not final; only the four-argument constructor sets it.
     */
    public TcpDevice device;
}
