/*
 * Holds the state of one Bluetooth serial link: the socket and its two streams, the connect and
 * read threads, and four atomic flags that other threads read without locking. disconnect() is the
 * teardown path. It uses the calling thread to decide whether the stop was requested or was a
 * drop. It then closes the streams and socket and clears every reference. It notifies the manager
 * only for a drop.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One Bluetooth serial-port link: ConnectThread opens the socket, ReadThread reads it.
 */
public final class BluetoothService {
    /** The serial-port profile. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final ConnectionManager manager;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean disconnectReported = new AtomicBoolean(false);

    public volatile BluetoothSocket socket;
    public volatile InputStream inputStream;
    public volatile OutputStream outputStream;
    public volatile ConnectThread connectThread;
    public volatile ReadThread readThread;

    public BluetoothService(ConnectionManager manager) {
        this.manager = manager;
    }

    /** The device's name, or its address when the name can't be read. */
    public static String getDeviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    public static String describeDevice(BluetoothDevice device) {
        return getDeviceName(device) + " [" + device.getAddress() + "]";
    }

    /**
     * Tears the link down. Called by the read thread, it is a drop that nobody asked for, and it is
     * reported (once, through disconnectReported in ConnectionManager.onError).
     */
    public final void disconnect() {
        // A drop is counted only when the read thread itself calls this while still marked
        // connected. A call from the UI thread, or a repeat call after connected was cleared,
        // counts as a requested stop.
        boolean dropped = Thread.currentThread() == readThread && connected.get();
        Log.d("BluetoothService", "disconnect() called" + (dropped ? " after a drop" : ""));
        // Always the inverse of dropped, so other threads can tell a requested stop from a lost
        // link.
        stopRequested.set(!dropped);
        stopping.set(true);
        connected.set(false);
        if (connectThread != null) {
            connectThread.cancelled.set(true);
            connectThread.interrupt();
            connectThread = null;
        }
        TcpService.closeQuietly(inputStream, "BluetoothService");
        TcpService.closeQuietly(outputStream, "BluetoothService");
        TcpService.closeQuietly(socket, "BluetoothService");
        inputStream = null;
        outputStream = null;
        socket = null;
        // The read thread is not interrupted when it is the caller, because it is the thread
        // running this method.
        if (readThread != null && !dropped) {
            readThread.interrupt();
        }
        readThread = null;
        // stopping is cleared before onError runs, so the teardown already reads as finished when
        // the manager starts its own handling.
        stopping.set(false);
        if (dropped && manager != null) {
            manager.onError("Bluetooth connection lost");
        }
    }
}
