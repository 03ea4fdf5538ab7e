package listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.DialogFragment;

import app.connection.CountdownTask;
import app.connection.StaticSettingsRefresher;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

/**
 * Touch on the offset spinner of the countdown dialog (mode 1) or the static dialog (mode 2). A
 * long press, seen when it is released, opens the add-offset dialog and keeps the list closed. Any
 * other touch posts the apply-once task and lets the list open.
 */
public final class SpinnerTouchListener implements View.OnTouchListener {
    public final int mode;
    public final DialogFragment fragment;

    public SpinnerTouchListener(int mode, DialogFragment fragment) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        int action = longPress ? 1 : 2;
        if (mode == 1) {
            view.post(new CountdownTask((CountdownDialogFragment) fragment, action));
        } else {
            view.post(new StaticSettingsRefresher((StaticSettingsDialogFragment) fragment, action));
        }
        return longPress;
    }
}
