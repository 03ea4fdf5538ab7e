/*
 * Routes View clicks to MainActivity's static handlers by action: 0 connect, 1 static record, 2
 * stop-and-go, 3 device menu, and any other value the about handler. Each handler receives the
 * activity and the clicked view.
 */
package app.connection;

import android.view.View;

import com.example.rawx.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.onConnectClick(this.activity, view);
                return;
            case 1:
                MainActivity.onStaticRecordClick(this.activity, view);
                return;
            case 2:
                MainActivity.onStopAndGoClick(this.activity, view);
                return;
            case 3:
                MainActivity.onDeviceMenuClick(this.activity, view);
                return;
            // Unknown action values also land here, so an unexpected code calls onAboutClick
            // rather than failing.
            default:
                MainActivity.onAboutClick(this.activity, view);
                return;
        }
    }
}
