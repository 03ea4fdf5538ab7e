/*
 * Releases the dispatcher's USB resources in order: the serial port first, then the device
 * connection it was opened on, then the driver reference.
 */
package app.connection;

import android.util.Log;

import java.io.IOException;

/**
 * Runs on the manager's executor. Closes the USB serial port, then the device connection.
 */
public final class UsbCloseTask implements Runnable {
    public final ConnectionDispatcher manager;
    public final int mode;

    public UsbCloseTask(ConnectionDispatcher manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Each field is set to null after closing, so a second run finds nothing left to close.
        if (manager.usbPort != null) {
            try {
                manager.usbPort.close();
            } catch (IOException e) {
                // A failed port close is only logged; the port is still dropped and the connection
                // is still closed after it.
                Log.w("ConnectionManager", "Error closing USB port", e);
            }
            manager.usbPort = null;
        }
        if (manager.usbConnection != null) {
            manager.usbConnection.close();
            manager.usbConnection = null;
        }
        manager.usbDriver = null;
        Log.d("ConnectionManager", "USB closed");
    }
}
