/*
 * Scrolls the given ScrollView to its bottom with fullScroll(FOCUS_DOWN); every mode value does
 * the same thing.
 */
package app.connection;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToBottom  implements Runnable{
    public final ScrollView scrollView;
   public final int mode;
    public ScrollToBottom(ScrollView scrollView,int mode)
    {
        this.mode=mode;
        this.scrollView=scrollView;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 1:
                // fullScroll also moves focus to the bottom-most focusable child in the new
                // visible area, if there is one.
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;
                case 0:
                scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            default:
                scrollView. fullScroll(View.FOCUS_DOWN);
                break;
        }
    }
}
