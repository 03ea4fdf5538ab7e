/*
 * Dialog button listener that only logs that the user declined adding a duplicate device; it
 * changes no state.
 */
package app.connection;

import android.content.DialogInterface;
import android.util.Log;

public final class DuplicateDeviceListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("TcpDeviceDialog", "User cancelled duplicate device addition");
    }
}
