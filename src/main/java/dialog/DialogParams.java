/*
 * Mutable settings for building an alert dialog: icon, title, message or custom view, positive,
 * negative and neutral labels, listeners for the first two, list items with an item listener, and
 * a footer. It also holds the themed context and a LayoutInflater taken from it. Only context and
 * inflater are fixed at construction. cancelable starts true and selectedIndex starts at -1; every
 * other field starts at null or false.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import app.connection.DialogController;
import widget.ListHolder;

public final class DialogParams {

    public Drawable icon;
    public CharSequence title;
    public View customView;
    public String message;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public String negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public String neutralText;
    public DialogController controller;
    public ListHolder listItems;
    public Object tag;
    public DialogInterface.OnClickListener itemListener;
    public View footerView;
    public boolean multiChoice;
    /**
     * Starts at -1, which is outside any valid list index.
     */
    public int selectedIndex = -1;
    public final ContextThemeWrapper context;

    public DialogParams(ContextThemeWrapper context) {
        this.context = context;
        this.cancelable = true;
        // The inflater is obtained once from the themed context, so views inflated with it take
        // that context's theme.
        this.inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }
    public boolean cancelable;
    public final LayoutInflater inflater;
}
