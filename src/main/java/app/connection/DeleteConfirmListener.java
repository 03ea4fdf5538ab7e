/*
 * Handles delete clicks for three dialogs. Modes 0 and 1 build a YES/NO confirmation for a
 * CountdownOffset in code, and delete nothing themselves. YES is wired to ActionClickListener with
 * the confirmation and the parent dialog, NO to DismissClickListener, which closes only the
 * confirmation. Other modes act at once: they remove the first saved TCP entry whose host and port
 * match the DeviceInfo, refresh the fragment's TCP list and dismiss the dialog held in
 * dialogHolder.
 */
package app.connection;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.R;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;

import dialog.AppAlertDialog;

import java.util.ArrayList;

/**
 * The mode fixes the field types. Mode 0 expects CountdownDialogFragment with CountdownOffset,
 * mode 1 StaticSettingsDialogFragment with CountdownOffset, and any other mode
 * UnifiedDeviceDialogFragment with DeviceInfo. A mismatch throws ClassCastException on click.
 */
public final class DeleteConfirmListener implements View.OnClickListener {

    public final int mode;
    public final DialogFragment fragment;
    public final Object device;
    /**
     * An AlertDialog array in modes 0 and 1, whose first element is read at click time, so it can
     * be filled in after the listener is built; an AppAlertDialog otherwise.
     */
    public final Object dialogHolder;

    public DeleteConfirmListener(DialogFragment fragment, Object device, Object holder, int mode) {
        //  SET THE SWITCH VALUE
        this.mode = mode;

        //  SET OTHER FIELDS
        this.fragment = fragment;
        this.device = device;
        this.dialogHolder = holder;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                CountdownDialogFragment fragment = (CountdownDialogFragment)this.fragment;
                // If element 0 is still null, the null is passed on to ActionClickListener as the
                // parent dialog.
                AlertDialog parentDialog = ((android.app.AlertDialog[])this.dialogHolder)[0];
                CountdownOffset offset = (CountdownOffset)this.device;

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.CustomDialog);
                LinearLayout layout = new LinearLayout(fragment.requireContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.dialog_background);
                // Padding and sizes go through fragment.dpToPx, so they scale with screen density.
                layout.setPadding(
                        fragment.dpToPx(24),
                        fragment.dpToPx(24),
                        fragment.dpToPx(24),
                        fragment.dpToPx(24)
                );
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.setMinimumWidth(fragment.dpToPx(280));

                TextView messageText = new TextView(fragment.requireContext());
                // The label is placed in quotes by string concatenation; a null label prints as
                // "null".
                messageText.setText("Delete \"" + offset.label + "\"?");
                messageText.setTextSize(18.0f);
                messageText.setTextColor(Color.WHITE);
                messageText.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, fragment.dpToPx(8), 0, fragment.dpToPx(24));
                messageText.setLayoutParams(params);
                layout.addView(messageText);

                LinearLayout buttonLayout = new LinearLayout(fragment.requireContext());
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(0, 0, 0, fragment.dpToPx(8));
                buttonLayout.setLayoutParams(buttonLayoutParams);

                Button yesButton = new Button(fragment.requireContext());
                yesButton.setText("YES");
                yesButton.setTextColor(Color.WHITE);
                yesButton.setTextSize(16.0f);
                yesButton.setBackgroundResource(R.drawable.button_positive_gradient);
                // Zero width with weight 1 makes YES and NO share the row equally, with the 16 dp
                // spacer between them.
                LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
                yesButton.setLayoutParams(yesParams);
                buttonLayout.addView(yesButton);

                View spacer = new View(fragment.requireContext());
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(fragment.dpToPx(16), 0);
                spacer.setLayoutParams(spacerParams);
                buttonLayout.addView(spacer);

                Button noButton = new Button(fragment.requireContext());
                noButton.setText("NO");
                noButton.setTextColor(Color.WHITE);
                noButton.setTextSize(16.0f);
                noButton.setBackgroundResource(R.drawable.button_ok_gradient);
                LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
                noButton.setLayoutParams(noParams);
                buttonLayout.addView(noButton);

                layout.addView(buttonLayout);
                builder.setView(layout);

                AlertDialog confirmDialog = builder.create();
                // The window is made transparent so the layout's own dialog_background is what
                // shows; the null check covers a dialog without a window.
                if (confirmDialog.getWindow() != null) {
                    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // Code 0 tells ActionClickListener which kind of fragment it was given; mode 1
                // passes 2 instead.
                yesButton.setOnClickListener(new ActionClickListener(
                                fragment,
                                offset,
                                confirmDialog,
                                parentDialog,
                                0
                        )
                );

                // NO closes only the confirmation; the parent dialog stays open.
                noButton.setOnClickListener(new DismissClickListener(confirmDialog, 0));

                // Nothing is deleted at this point; deletion waits for the YES click.
                confirmDialog.show();
            }
            break;

            case 1: {
                // Same dialog as mode 0, but for the settings fragment, and codes 2 are passed to
                // both button listeners.
                StaticSettingsDialogFragment fragment = (StaticSettingsDialogFragment)this.fragment;
                AlertDialog parentDialog = ((android.app.AlertDialog[])this.dialogHolder)[0];
                CountdownOffset offset = (CountdownOffset)this.device;

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.CustomDialog);
                LinearLayout layout = new LinearLayout(fragment.requireContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.dialog_background);
                layout.setPadding(
                        fragment.dpToPx(24),
                        fragment.dpToPx(24),
                        fragment.dpToPx(24),
                        fragment.dpToPx(24)
                );
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.setMinimumWidth(fragment.dpToPx(280));

                TextView messageText = new TextView(fragment.requireContext());
                messageText.setText("Delete \"" + offset.label + "\"?");
                messageText.setTextSize(18.0f);
                messageText.setTextColor(Color.WHITE);
                messageText.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, fragment.dpToPx(8), 0, fragment.dpToPx(24));
                messageText.setLayoutParams(params);
                layout.addView(messageText);

                LinearLayout buttonLayout = new LinearLayout(fragment.requireContext());
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(0, 0, 0, fragment.dpToPx(8));
                buttonLayout.setLayoutParams(buttonLayoutParams);

                Button yesButton = new Button(fragment.requireContext());
                yesButton.setText("YES");
                yesButton.setTextColor(Color.WHITE);
                yesButton.setTextSize(16.0f);
                yesButton.setBackgroundResource(R.drawable.button_positive_gradient);
                LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
                yesButton.setLayoutParams(yesParams);
                buttonLayout.addView(yesButton);

                View spacer = new View(fragment.requireContext());
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(fragment.dpToPx(16), 0);
                spacer.setLayoutParams(spacerParams);
                buttonLayout.addView(spacer);

                Button noButton = new Button(fragment.requireContext());
                noButton.setText("NO");
                noButton.setTextColor(Color.WHITE);
                noButton.setTextSize(16.0f);
                noButton.setBackgroundResource(R.drawable.button_ok_gradient);
                LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
                noButton.setLayoutParams(noParams);
                buttonLayout.addView(noButton);

                layout.addView(buttonLayout);
                builder.setView(layout);

                AlertDialog confirmDialog = builder.create();
                if (confirmDialog.getWindow() != null) {
                    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // Code 2 pairs with the StaticSettingsDialogFragment cast in ActionClickListener.
                yesButton.setOnClickListener(new ActionClickListener(
                                fragment,
                                offset,
                                confirmDialog,
                                parentDialog,
                                2
                        )
                );

                // Same code 2 as the YES listener for this fragment.
                noButton.setOnClickListener(new DismissClickListener(confirmDialog, 2));

                confirmDialog.show();
            }
            break;


            default: {
                UnifiedDeviceDialogFragment fragment = (UnifiedDeviceDialogFragment)this.fragment;
                DeviceInfo device = (DeviceInfo)this.device;

                // A non-TCP device deletes nothing; the dialog is still dismissed below.
                if (device.hasTcp()) {
                    try {
                        // Unchecked cast: an entry that is not a TcpDevice throws
                        // ClassCastException inside the loop, which the catch below logs.
                        ArrayList<TcpDevice> tcpDevices = (ArrayList<TcpDevice>)(ArrayList)fragment.deviceStore.getSavedDevices();
                        TcpEndpoint tcpDevice = device.tcpDevice;
                        String ip = tcpDevice.host;
                        int port = tcpDevice.port;

                        // An entry matches only when its type is TCP and both host and port are
                        // equal; break stops at the first match, so duplicate entries after it
                        // stay saved.
                        for (TcpDevice tcp : tcpDevices) {
                            if (tcp.type == ConnectionType.TCP &&
                                    tcp.host().equals(ip) &&
                                    tcp.port() == port) {
                                fragment.deviceStore.removeDevice(tcp);

                                Toast.makeText(fragment.requireContext(),
                                        "TCP device removed",
                                        Toast.LENGTH_SHORT).show();

                                // The list is rebuilt from the fragment's view; if getView()
                                // returns null, the resulting exception is logged by the catch
                                // below.
                                LinearLayout listContainer = (LinearLayout)fragment.getView().findViewById(R.id.tcpDevicesList);
                                fragment.populateTcpDevices(listContainer);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("UnifiedDeviceDialog", "Error deleting TCP device", e);
                    }
                }
                ((AppAlertDialog)this.dialogHolder).dismiss();
            }
            break;
        }
    }
}
