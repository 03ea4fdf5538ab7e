/*
 * Opens a Bluetooth RFCOMM or TCP connection on its own thread; which one depends on the
 * constructor used. On success it stores the socket and its streams in the owning service, sets
 * the service's connected flag, notifies the manager if one is set, and calls startReadThread. For
 * TCP, startReadThread also starts two MonitorTask threads. Cancellation is cooperative: the
 * cancelled flag is polled around each blocking step. Failures reach the manager only while the
 * service is not stopping and this thread is not cancelled, and the finally block closes the
 * temporary socket whenever the service is left unconnected.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.tasks.ConnectTask;
import app.util.LogHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectThread extends Thread {
    // 0=Bluetooth, 1=TCP

    public final Object owner;

    /**
     * Holds a BluetoothDevice when built for Bluetooth and a TcpEndpoint for TCP; every cast of it
     * in this class relies on mode matching the constructor that set it.
     */
    public final Object target;

    /**
     * This class only reads it, so a cancel takes effect at the next check and cannot interrupt a
     * connect that is already blocking.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public final int mode;

    public ConnectThread(BluetoothService service, BluetoothDevice device) {
        this.mode = 0;
        this.owner = service;
        this.target = device;
        setName("BtConnect-" + BluetoothService.getDeviceName(device));

    }

    public ConnectThread(TcpService service, TcpEndpoint endpoint) {
        this.mode = 1;
        this.owner = service;
        this.target = endpoint;
        setName("TcpConnect-" + endpoint.host);

    }

    @Override
    public final void run() {
        // Only mode 0 takes the Bluetooth path; any other value falls to the TCP branch.
        switch (mode) {

            case 0: {
                connectBluetooth();
            }
            break;

            default: {
                Log.d("TcpService", "ConnectThread started for " + ((TcpEndpoint) this.target).host + ":" + ((TcpEndpoint) this.target).port);

                if (this.cancelled.get()) {
                    Log.d("TcpService", "ConnectThread cancelled before start");
                    return;
                }

                Socket tempSocket = null;
                try {
                    tempSocket = new Socket();
                    Log.d("TcpService", "Connecting to " + ((TcpEndpoint) this.target).host + ":" + ((TcpEndpoint) this.target).port);

                    // Blocks for up to 10000 ms; expiry throws SocketTimeoutException, which the
                    // timeout catch below reports with the matching 10-second text.
                    tempSocket.connect(new InetSocketAddress(((TcpEndpoint) this.target).host, ((TcpEndpoint) this.target).port), 10000);

                    if (this.cancelled.get()) {
                        Log.d("TcpService", "ConnectThread cancelled after connect");
                        tempSocket.close();
                        return;
                    }

                    // A 5000 ms read timeout makes each blocked read in ReadThread throw
                    // SocketTimeoutException, which it swallows so its loop rechecks the connected
                    // and stopping flags at least every 5 seconds.
                    tempSocket.setSoTimeout(5000);

                    ((TcpService) this.owner).socket = tempSocket;
                    ((TcpService) this.owner).inputStream = ((TcpService) this.owner).socket.getInputStream();
                    ((TcpService) this.owner).outputStream = ((TcpService) this.owner).socket.getOutputStream();

                    Log.d("TcpService", "TCP connection established successfully");

                    // The service fields are filled before connected is set, so code that sees
                    // connected finds the socket and streams in place; startReadThread needs
                    // connected already true, since the read loop and the data-timeout loop both
                    // exit at once otherwise.
                    if (!this.cancelled.get()) {
                        ((TcpService) this.owner).connected.set(true);
                        if (((TcpService) this.owner).manager != null) {
                            ((TcpService) this.owner).manager.onConnected();
                        }

                        startReadThread();
                    }

                } catch (UnknownHostException e) {
                    Log.e("TcpService", "Unknown host: " + ((TcpEndpoint) this.target).host, e);
                    // Each catch reports only when a manager exists and neither the service is
                    // stopping nor this thread is cancelled, so failures caused by a deliberate
                    // shutdown are only logged.
                    if (((TcpService) this.owner).manager != null && !((TcpService) this.owner).stopping.get() && !this.cancelled.get()) {
                        ((TcpService) this.owner).manager.onError("Host not found: " + ((TcpEndpoint) this.target).host);
                    }

                } catch (ConnectException e) {
                    Log.e("TcpService", "Connection refused to " + ((TcpEndpoint) this.target).host + ":" + ((TcpEndpoint) this.target).port, e);
                    if (((TcpService) this.owner).manager != null && !((TcpService) this.owner).stopping.get() && !this.cancelled.get()) {
                        ((TcpService) this.owner).manager.onError("Connection refused. Check if port " + ((TcpEndpoint) this.target).port + " is open.");
                    }

                } catch (SocketTimeoutException e) {
                    Log.e("TcpService", "Connection timeout to " + ((TcpEndpoint) this.target).host + ":" + ((TcpEndpoint) this.target).port, e);
                    if (((TcpService) this.owner).manager != null && !((TcpService) this.owner).stopping.get() && !this.cancelled.get()) {
                        ((TcpService) this.owner).manager.onError("Connection timeout after 10 seconds.");
                    }

                } catch (IOException e) {
                    // UnknownHostException, ConnectException and SocketTimeoutException are
                    // IOException subclasses, so they must be caught above this to get their own
                    // messages.
                    Log.e("TcpService", "TCP connection failed", e);
                    if (((TcpService) this.owner).manager != null && !((TcpService) this.owner).stopping.get() && !this.cancelled.get()) {
                        ((TcpService) this.owner).manager.onError("TCP connection failed: " + e.getMessage());
                    }

                } finally {
                    // Keyed on the service's connected flag rather than on local success, so every
                    // path that leaves the service unconnected, including the cancel returns,
                    // closes the temporary socket.
                    if (!((TcpService) this.owner).connected.get() && tempSocket != null) {
                        try {
                            tempSocket.close();
                        } catch (IOException e) {
                            LogHelper.logError(e, new StringBuilder("Error closing failed socket: "), "TcpService");
                        }
                    }
                }
            }
            break;
        }

    }

    /**
     * Bluetooth counterpart of the TCP branch, with an extra cancel check between socket creation
     * and the blocking connect; errors are posted as a ConnectTask on the dispatcher's main
     * handler instead of a direct onError call.
     */
    private final void connectBluetooth() {

        Log.d("BluetoothService", "ConnectThread started for: " + BluetoothService.getDeviceName((BluetoothDevice) this.target));


        if (this.cancelled.get()) {
            Log.d("BluetoothService", "ConnectThread cancelled before start");
            return;
        }

        BluetoothSocket tempSocket = null;
        try {
            Log.d("BluetoothService", "Creating RFCOMM socket");

            // Only creates the socket for BluetoothService.SPP_UUID; the blocking step is connect
            // below.
            tempSocket = ((BluetoothDevice) this.target).createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);

            if (this.cancelled.get()) {
                Log.d("BluetoothService", "ConnectThread cancelled after socket creation");
                tempSocket.close();
                return;
            }

            Log.d("BluetoothService", "Connecting to device...");

            tempSocket.connect();

            if (this.cancelled.get()) {
                Log.d("BluetoothService", "ConnectThread cancelled after connect");
                tempSocket.close();
                return;
            }

            ((BluetoothService) this.owner).socket = tempSocket;
            ((BluetoothService) this.owner).inputStream = ((BluetoothService) this.owner).socket.getInputStream();
            ((BluetoothService) this.owner).outputStream = ((BluetoothService) this.owner).socket.getOutputStream();

            Log.d("BluetoothService", "Bluetooth connection established successfully");


            if (!this.cancelled.get()) {
                ((BluetoothService) this.owner).connected.set(true);
                if (((BluetoothService) this.owner).manager != null) {
                    ((BluetoothService) this.owner).manager.onConnected();
                }

                startReadThread();
            }

        } catch (SecurityException e) {
            Log.e("BluetoothService", "Bluetooth permission error", e);
            if (((BluetoothService) this.owner).manager != null && !((BluetoothService) this.owner).stopping.get() && !this.cancelled.get()) {
                ConnectionManager manager = ((BluetoothService) this.owner).manager;
                manager.dispatcher.mainHandler.post(new ConnectTask(manager, 7, new Exception("Bluetooth permission denied. Check app permissions.")));
            }

        } catch (IOException e) {
            Log.e("BluetoothService", "Bluetooth connection failed", e);


            // The lowercased message is matched against known phrases and the first match wins.
            // For example, "Connection refused: timeout" gets the pairing-mode text, not the
            // timeout text. An unmatched message is appended to this prefix, and a null message
            // gets a fixed text.
            String errorMessage = "Bluetooth connection failed: ";
            if (e.getMessage() != null) {
                String msg = e.getMessage().toLowerCase();
                if (msg.contains("device or resource busy")) {
                    errorMessage = "Device busy. Try disconnecting and reconnecting.";
                } else if (msg.contains("connection refused") || msg.contains("connection failed")) {
                    errorMessage = "Connection refused. Check if device is in pairing mode.";
                } else if (msg.contains("socket closed")) {
                    errorMessage = "Connection closed unexpectedly.";
                } else if (msg.contains("timeout")) {
                    errorMessage = "Connection timeout. Device may be out of range.";
                } else {
                    errorMessage = errorMessage + e.getMessage();
                }
            } else {
                errorMessage = "Bluetooth connection failed (unknown error)";
            }

            if (((BluetoothService) this.owner).manager != null && !((BluetoothService) this.owner).stopping.get() && !this.cancelled.get()) {
                ConnectionManager manager = ((BluetoothService) this.owner).manager;
                manager.dispatcher.mainHandler.post(new ConnectTask(manager, 7, new Exception(errorMessage)));
            }

        } finally {
            if (!((BluetoothService) this.owner).connected.get() && tempSocket != null) {
                try {
                    tempSocket.close();
                } catch (IOException e) {
                    LogHelper.logError(e, new StringBuilder("Error closing failed socket: "), "BluetoothService");
                }
            }
        }

    }

    /**
     * Called once connected is true. For Bluetooth it only starts the read thread; for TCP it also
     * resets detection state and starts the data-timeout and NMEA-check monitors.
     */
    public final void startReadThread() {

        switch (mode) {

            case 0: {
                Log.d("BluetoothService", "Starting read thread");
                ((BluetoothService) this.owner).readThread = new ReadThread(((BluetoothService) this.owner));
                ((BluetoothService) this.owner).readThread.start();
            }
            break;

            default: {
                Log.d("TcpService", "Starting read thread");
                TcpService tcpService = (TcpService) this.owner;
                // Flags and counter are reset before the read and check threads start, so the
                // 5-second verdict reflects all data from this connection and only that.
                tcpService.nmeaMonitoring.set(true);
                tcpService.ubxReceived.set(false);
                tcpService.nmeaCount = 0;
                tcpService.readThread = new ReadThread(tcpService);
                tcpService.readThread.start();

                // Stamped just before the timeout monitor starts, so its first comparison measures
                // from now and not from a value left by an earlier connection, which could cause
                // an immediate timeout.
                tcpService.lastDataTime = System.currentTimeMillis();
                tcpService.timeoutMonitoring.set(true);
                // MonitorTask mode 0 is the repeating data-timeout loop and mode 1 the one-shot
                // NMEA check, each on its own named thread.
                tcpService.timeoutThread = new Thread(new MonitorTask(tcpService, 0), "TcpDataTimeout");
                tcpService.timeoutThread.start();

                tcpService.nmeaThread = new Thread(new MonitorTask(tcpService, 1), "TcpNmeaCheck");
                tcpService.nmeaThread.start();
            }
            break;
        }


    }


}
