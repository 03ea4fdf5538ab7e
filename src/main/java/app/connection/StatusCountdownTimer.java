/*
 * Countdown with one-second ticks whose action picks what it drives. Actions 0 and 1 show
 * remaining seconds on MainActivity's static or stop-and-go button and end that recording on
 * finish. Action 2 shows a connect countdown and, at the end, drops a connection that never came
 * up. Other values count down on a UnifiedDeviceDialogFragment's connect button and do nothing on
 * finish. The first constructor takes a MainActivity and a caller-chosen length; the second always
 * runs 20 s with an untyped target that must be a MainActivity for actions 0 to 2 and a
 * UnifiedDeviceDialogFragment otherwise, or the cast fails.
 */
package app.connection;

import android.os.CountDownTimer;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;

public final class StatusCountdownTimer extends CountDownTimer {
    public final Object target;
    public final int
            action;

    public StatusCountdownTimer(MainActivity activity, long millisInFuture, int action) {
        super(millisInFuture, 1000);
        this.action = action;
        this.target = activity;
    }

    public StatusCountdownTimer(int action, Object target) {
        super(20000L, 1000L);
        this.action = action;
        this.target = target;
    }

    @Override
    public void onFinish() {
        switch (this.action) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                MainActivity.stopRecordingTimer(activity);
                MainActivity.finishStaticRecording(activity);
                return;
            case 1:
                MainActivity activity2 = (MainActivity) this.target;
                MainActivity.stopRecordingTimer(activity2);
                MainActivity.finishStopAndGoRecording(activity2);
                return;
            case 2:
                // Same teardown as ConnectTimeoutTimer.onFinish, but without a toast.
                if (!MainActivity.getConnection((MainActivity) this.target).connected) {
                    MainActivity.getConnection((MainActivity) this.target).disconnect();
                    MainActivity.setConnected((MainActivity) this.target, false);
                }
                MainActivity mainActivity = (MainActivity) this.target;
                // connected is read again after any disconnect, so the button reflects the final
                // state.
                if (MainActivity.getConnection(mainActivity).connected) {
                    MainActivity.setButtonActive(mainActivity, MainActivity.getConnectButton(mainActivity), "Disconnect");
                    return;
                } else {
                    MainActivity.resetButton(mainActivity, MainActivity.getConnectButton(mainActivity));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onTick(long j) {
        switch (this.action) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // Integer division truncates, so 59999 ms remaining shows "Static rec (59s)".
                MainActivity.setButtonActive(activity, MainActivity.getStaticRecordButton(activity), "Static rec (" + (j / 1000) + "s)");
                return;
            case 1:
                MainActivity activity2 = (MainActivity) this.target;
                MainActivity.setButtonActive(activity2, MainActivity.getStopAndGoButton(activity2), "Stop (" + (j / 1000) + "s)");
                return;
            case 2:
                MainActivity.getConnectButton((MainActivity) this.target).setText("Connecting (" + (j / 1000) + "s)");
                return;
            default:
                UnifiedDeviceDialogFragment udd = (UnifiedDeviceDialogFragment) this.target;
                // Digits are written only while an attempt is in progress and has neither
                // succeeded nor failed; otherwise the button text is left unchanged.
                if (udd.connectButton != null && udd.connecting && !udd.connected && !udd.connectionFailed) {
                    udd.connectButton.setText(String.valueOf(j / 1000));
                    return;
                }
                return;
        }
    }

    private void reset() {
    }
}
