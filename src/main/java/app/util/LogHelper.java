package app.util;

import android.util.Log;

public final class LogHelper {
    /** Logs the prefix followed by the throwable's message, with the throwable. */
    public static void logError(Throwable throwable, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(throwable.getMessage()).toString(), throwable);
    }
}
