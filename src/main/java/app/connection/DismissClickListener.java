/*
 * Click listener that closes its AlertDialog. Every mode, including unknown values, runs the same
 * dismiss, so mode has no effect on behaviour.
 */
package app.connection;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }

}
