/*
 * When the watched view gains focus, posts a ScrollToBottom to the scroll view 200 ms later. Mode
 * 0 uses ScrollToBottom mode 1 and other modes use mode 2. Losing focus does nothing.
 */
package app.connection;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollOnFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollOnFocusListener(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                if (hasFocus) {
                    ScrollView scrollView = this.scrollView;
                    scrollView.postDelayed(new ScrollToBottom(scrollView, 1), 200);
                }
                break;
            default:
                if (hasFocus) {
                    ScrollView scrollView1 = this.scrollView;

                    scrollView1.postDelayed(new ScrollToBottom(scrollView1, 2), 200);
                }
                break;
        }
    }

}
