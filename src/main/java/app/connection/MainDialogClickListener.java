/*
 * Adapts a DialogInterface click to MainActivity: action 0 calls onDialogPositiveClick, and any
 * other value calls onDialogNegativeClick.
 */
package app.connection;

import android.content.DialogInterface;

import com.example.rawx.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The branch depends on action alone; the platform's which value is passed through
        // unchanged, not used to pick the handler.
        switch (this.action) {
            case 0:
                MainActivity.onDialogPositiveClick(this.activity, dialogInterface, which);
                return;
            default:
                MainActivity.onDialogNegativeClick(this.activity, dialogInterface, which);
                return;
        }
    }
}
