package app.connection;

import com.example.rawx.MainActivity;

/**
 * Hands the activity to ConnectionDispatcher and the runnables it posts.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
