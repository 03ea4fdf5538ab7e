package app.connection;

import android.util.Log;

/**
 * Posted when a TCP receiver sends only NMEA. It has nothing to act on, so it logs the verdict; the
 * user sees it through the device dialog's format check.
 */
public final class NmeaTimeoutTask implements Runnable {
    @Override
    public final void run() {
        Log.w("ConnectionManager", "Receiver sends NMEA only: configure it to output UBX");
    }
}
