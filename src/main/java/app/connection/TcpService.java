package app.connection;

import android.util.Log;

import app.util.LogHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One TCP link: ConnectThread opens the socket, ReadThread reads it, and two MonitorTask threads
 * watch for silence and for a pure NMEA stream.
 */
public final class TcpService {
    public final ConnectionManager manager;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public final AtomicBoolean disconnecting = new AtomicBoolean(false);
    public final AtomicBoolean timeoutMonitoring = new AtomicBoolean(false);
    public final AtomicBoolean nmeaMonitoring = new AtomicBoolean(false);
    public final AtomicBoolean ubxReceived = new AtomicBoolean(false);

    public volatile int nmeaCount;
    public volatile long lastDataTime;

    public volatile Socket socket;
    public volatile InputStream inputStream;
    public volatile OutputStream outputStream;
    public volatile ConnectThread connectThread;
    public volatile ReadThread readThread;
    public volatile Thread timeoutThread;
    public volatile Thread nmeaThread;

    public TcpService(ConnectionManager manager) {
        this.manager = manager;
    }

    public final void connect(TcpEndpoint endpoint) {
        Log.d("TcpService", "connect() called for " + endpoint.address);
        stopping.set(false);
        disconnecting.set(false);
        connectThread = new ConnectThread(this, endpoint);
        connectThread.start();
    }

    /**
     * Counts the NMEA sentences ("$" followed by a letter) in a chunk and flags UBX sync bytes (B5
     * 62) for the NMEA check.
     */
    public static void processData(TcpService service, byte[] data) {
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == '$' && Character.isLetter(data[i + 1])) {
                service.nmeaCount++;
            } else if ((data[i] & 0xFF) == 0xB5 && data[i + 1] == 0x62) {
                service.ubxReceived.set(true);
            }
        }
    }

    /** Stops the monitors and marks the service as stopping, so no thread reports the teardown. */
    public final void cancelPendingCallbacks() {
        stopping.set(true);
        timeoutMonitoring.set(false);
        nmeaMonitoring.set(false);
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
        if (nmeaThread != null) {
            nmeaThread.interrupt();
            nmeaThread = null;
        }
    }

    public final void closeStreams() {
        closeQuietly(inputStream, "TcpService");
        closeQuietly(outputStream, "TcpService");
        closeQuietly(socket, "TcpService");
        inputStream = null;
        outputStream = null;
    }

    public final void finishDisconnect() {
        connected.set(false);
        socket = null;
        stopping.set(false);
        disconnecting.set(false);
        Log.d("TcpService", "Disconnected");
    }

    /**
     * Called by the read thread when the link ends by itself: tears it down and reports the loss
     * once.
     */
    public final void disconnect() {
        if (disconnecting.getAndSet(true)) {
            return;
        }
        cancelPendingCallbacks();
        closeStreams();
        readThread = null;
        finishDisconnect();
        if (manager != null) {
            manager.onError("TCP connection lost");
        }
    }

    /** Tears everything down without reporting. */
    public final void cleanup() {
        if (disconnecting.getAndSet(true)) {
            return;
        }
        cancelPendingCallbacks();
        if (connectThread != null) {
            connectThread.cancelled.set(true);
            connectThread.interrupt();
            connectThread = null;
        }
        closeStreams();
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        finishDisconnect();
    }

    /** Closes a stream or socket of either service, logging a failure under the tag. */
    static void closeQuietly(Closeable closeable, String tag) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogHelper.logError(e, new StringBuilder("Error closing: "), tag);
            }
        }
    }
}
