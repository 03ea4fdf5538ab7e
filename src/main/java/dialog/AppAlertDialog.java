package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog, built by AlertDialogBuilder.
 */
public final class AppAlertDialog extends AlertDialog {
    public AppAlertDialog(Context context) {
        super(context);
    }
}
