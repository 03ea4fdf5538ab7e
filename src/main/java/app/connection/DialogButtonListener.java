/*
 * Handles View clicks for an AppAlertDialog: action 0 hands the dialog and the clicked view to
 * MainActivity.onDialogConfirmClick, and any other value just dismisses the dialog.
 */
package app.connection;

import android.view.View;

import com.example.rawx.MainActivity;
import dialog.AppAlertDialog;

public final class DialogButtonListener implements View.OnClickListener {

    public final AppAlertDialog dialog;
    public final int action;

    public DialogButtonListener(AppAlertDialog appAlertDialog, int action) {
        this.action = action;
        this.dialog = appAlertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // This branch does not call dismiss() itself.
                MainActivity.onDialogConfirmClick(this.dialog, view);
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
