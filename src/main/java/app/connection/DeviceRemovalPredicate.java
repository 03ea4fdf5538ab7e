/*
 * Matches objects equal to a given TcpDevice by equals() and logs a "Removing" line for each
 * match. An element that is not a TcpDevice throws ClassCastException.
 */
package app.connection;

import android.util.Log;

import java.util.function.Predicate;

public final class DeviceRemovalPredicate implements Predicate {

    public final TcpDevice dev;

    @Override
    public final boolean test(Object obj) {
        TcpDevice device = (TcpDevice) obj;
        boolean equals = device.equals(this.dev);
        if (equals) {
            Log.d("DeviceManager", "Removing: " + device.describe());
        }
        return equals;
    }

    public DeviceRemovalPredicate(TcpDevice device) {
        this.dev = device;

    }
}
