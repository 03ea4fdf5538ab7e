package alert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import dialog.AppAlertDialog;
import dialog.DialogParams;

/**
 * Builds an AppAlertDialog from the DialogParams fields that callers set: title, message, the
 * positive, negative and neutral buttons, the custom view and cancelable.
 */
public final class AlertDialogBuilder {
    public final DialogParams params;

    public AlertDialogBuilder(Context context) {
        this.params = new DialogParams(new ContextThemeWrapper(context, 0));
    }

    public final AppAlertDialog create() {
        DialogParams p = params;
        // Built on the caller's own context; an activity becomes the dialog's owner.
        Context base = p.context.getBaseContext();
        AppAlertDialog dialog = new AppAlertDialog(base);
        if (base instanceof Activity) {
            dialog.setOwnerActivity((Activity) base);
        }
        if (p.icon != null) dialog.setIcon(p.icon);
        if (p.title != null) dialog.setTitle(p.title);
        if (p.message != null) dialog.setMessage(p.message);
        if (p.positiveText != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, p.positiveText, p.positiveListener);
        if (p.negativeText != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, p.negativeText, p.negativeListener);
        if (p.neutralText != null) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, p.neutralText, p.controller);
        if (p.customView != null) dialog.setView(p.customView);
        dialog.setCancelable(p.cancelable);
        return dialog;
    }
}
