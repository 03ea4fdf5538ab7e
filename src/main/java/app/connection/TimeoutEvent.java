package app.connection;

/**
 * Reports a timeout of one connection as an error. Mode 3 is the TCP data silence that
 * MonitorTask detects.
 */
public final class TimeoutEvent implements Runnable {
    public final ConnectionManager manager;
    public final int mode;

    public TimeoutEvent(ConnectionManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void run() {
        manager.onError("No data received for 15 seconds. TCP connection closed.");
    }
}
