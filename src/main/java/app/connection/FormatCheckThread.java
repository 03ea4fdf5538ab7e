package app.connection;

import android.os.CountDownTimer;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * The device dialog's 8-second format check, counted on its connect button. The verdict itself is
 * ConnectTask action 13.
 */
public final class FormatCheckThread extends CountDownTimer {
    public final UnifiedDeviceDialogFragment fragment;

    public FormatCheckThread(UnifiedDeviceDialogFragment fragment) {
        super(8000L, 1000L);
        this.fragment = fragment;
    }

    @Override
    public final void onTick(long j) {
        if (fragment.checkingFormat && fragment.connectButton != null) {
            fragment.connectButton.setText("CHECK (" + (j / 1000) + "s)");
        }
    }

    @Override
    public final void onFinish() {
    }
}
