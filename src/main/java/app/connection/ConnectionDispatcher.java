/*
 * Opens, tracks and closes one device connection at a time over Bluetooth, USB or TCP, choosing
 * the transport from what the DeviceInfo carries, and sorts incoming bytes for the device dialog.
 * connect records currentTarget and resets the volatile state flags. It then starts a Bluetooth
 * connect thread, submits a USB ConnectTask to the single-thread executor, or rebuilds the
 * TcpService and posts a TCP ConnectTask to the main thread. onDataReceived passes each buffer to
 * the activity and, while the dialog is listening, sniffs it for UBX or pure NMEA content.
 * disconnect and handleDisconnection tear down whichever transport currentTarget names and clear
 * the flags; cleanup also shuts the executor down, after which a USB connect can no longer be
 * submitted.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.sniffer.DataSniffer;
import app.tasks.ConnectTask;
import app.util.LogHelper;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ConnectionDispatcher {

/**
 * Bound to the main looper, so anything posted here runs on the UI thread; connect uses it to
 * delay the TCP ConnectTask.
 */
public final Handler mainHandler;
/**
 * Single thread, so USB connect and close tasks run one at a time in submission order; a
 * UsbCloseTask queued after a ConnectTask waits for it unless the connect was cancelled.
 */
public final ExecutorService executor;
public final ActivityHolder listener;

public final UsbManager usbManager;
public final BluetoothService bluetoothService;
/**
 * Not final because connect replaces it with a new TcpService for each TCP attempt.
 */
public TcpService tcpService;

public UsbSerialPort usbPort;
public UsbSerialDriver usbDriver;
public UsbDeviceConnection usbConnection;

/**
 * Chooses which transport disconnect and handleDisconnection tear down; null means no connection
 * attempt is active, and both methods skip transport teardown then.
 */
public DeviceInfo currentTarget;

/**
 * Volatile so a write on one thread (executor, connect thread or UI thread) is seen by reads on
 * the others.
 */
public volatile boolean dataAccepted = false;
public volatile boolean usbReading = false;
public volatile boolean connecting = false;
public volatile boolean connected = false;
/**
 * Future of the last USB ConnectTask, kept so a disconnect can cancel it while it is still
 * running.
 */
public Future<?> connectFuture;

public ConnectionDispatcher(MainActivity activity, ActivityHolder holder) {

    this.listener = holder;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.executor = Executors.newSingleThreadExecutor();

    // The integer given to each ConnectionManager differs between the Bluetooth service (0) and
    // the TCP service (1).
    this.bluetoothService = new BluetoothService(new ConnectionManager(this,0));

    this.usbManager =
            (UsbManager) activity.getSystemService(
                    Context.USB_SERVICE);

    this.tcpService =new TcpService(new ConnectionManager(this,1));
}

/* =========================================================
       DEVICE CONNECT
    ========================================================= */

public final void connect(DeviceInfo device) {



    // Called with a null device, this line throws NullPointerException before any state changes.
    Log.d("ConnectionManager", "Starting connection to: " + device.toString());

    // Clears connected and dataAccepted before the new attempt starts, so state from the previous
    // connection is not carried over.
    currentTarget = device;
    connecting = true;
    dataAccepted = false;
    connected = false;
// Bluetooth is checked first, then USB, then TCP, so a DeviceInfo carrying several transports uses
// the first match; with none, only the flags change and connecting stays true.
if(device.hasBluetooth()){
    BluetoothDevice bt = device.bluetoothDevice;
    Log.d("ConnectionManager", "Connecting to Bluetooth device: " + bt.getName());

        BluetoothService service = bluetoothService;
        Log.d("BluetoothService", "connect() called for device: " + BluetoothService.describeDevice(bt));
        // Drops any previous Bluetooth link, then blocks the calling thread for 100 ms; an
        // interrupt during the sleep is only logged and the connect goes ahead.
        service.disconnect();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Log.d("BluetoothService", "Interrupted during pre-connect cleanup");
        }
        // Both flags are reset after disconnect(), so the new ConnectThread starts with neither of
        // them set.
        service.stopRequested.set(false);
        service.disconnectReported.set(false);
        service.connectThread = new ConnectThread(service, bt);
        service.connectThread.start();

    } else if (device.hasUsb()) {
        UsbDevice usb = device.usbDevice;
        Log.d("ConnectionManager", "Connecting to USB device: " + usb.getProductName());

        // USB setup runs on the executor, off the calling thread; the future is kept so disconnect
        // or handleDisconnection can cancel it.
        connectFuture = executor.submit(new ConnectTask(this,4,usb));

    } else if (device.hasTcp()){
        TcpEndpoint tcpDevice = device.tcpDevice;
        Log.d("ConnectionManager", "Connecting to TCP device: " + tcpDevice.name);

        // Clean up any existing TCP service first
        dataAccepted = false;
        // usbReading is cleared as well, although this branch only handles TCP.
        usbReading = false;
        if (tcpService != null) {
            tcpService.cleanup();
        }



        // A new TcpService is made for every TCP attempt; it replaces the one that was just
        // cleaned up.
        tcpService = new TcpService(new ConnectionManager(this,1));

        // The TCP connect runs on the main thread 300 ms later, so it starts only after this
        // method has returned.
        mainHandler   .postDelayed(new ConnectTask(this,5,tcpDevice), 300);


    }
}


/* =========================================================
       DATA RECEIVED
    ========================================================= */

 public final void onDataReceived(byte[] data) {

    // ---------- Hand data to the activity ----------
    MainActivity activity = listener.activity;
    // The activity gets every buffer while its processing is active, whether or not the device
    // dialog is open.
    if (MainActivity.isDataProcessingActive(activity)) {
        MainActivity.handleIncomingData(activity, data);
    }

    // ---------- Dialog receiving mode ----------
    if (MainActivity.getDeviceDialog(activity) == null) {
        // With no device dialog open there is no detection to do, so the method ends here.
        return;
    }

// ---------- Unified device detection ----------
UnifiedDeviceDialogFragment dialog = MainActivity.getDeviceDialog(activity);

// Sniffing runs only while the dialog is listening; at other times the data has already gone to
// the activity and nothing else happens.
if (!dialog.listeningForData) return;

DeviceInfo source = dialog.targetDevice;
// Label used only for logging: null gives "Unknown", and a target that is neither Bluetooth nor
// USB is called "TCP".
String connectionType = (source == null) ? "Unknown" :
        source.hasBluetooth() ?"Bluetooth" :
                source.hasUsb() ? "USB" : "TCP";

// Mark first-data-received flag
dialog.dataReceivedFlag = true;

// Log first data received
if (!dialog.receivedFirstPacket) {
    Log.i("UnifiedDeviceDialog", "First " + connectionType + " data packet received");
    dialog.receivedFirstPacket = true;
}

// ---------- Check if UBX-compatible ----------
boolean isUbx;
// Order of the UBX rules: any UBX header accepts; otherwise at least 8 bytes with a binary ratio
// above 0.4 accepts (20 bytes, 9 binary gives 0.45); otherwise any NMEA start or at most 2 binary
// bytes rejects; anything left accepts. Example: 5 bytes, 3 binary, no NMEA falls through to the
// last branch and counts as UBX. An empty buffer is never UBX.
if (data.length != 0) {
    SniffResult stats = DataSniffer.analyze(data);
    if (stats.ubxHeaders > 0) {
        Log.d("DataSniffer", "UBX compatible: found " + stats.ubxHeaders + " UBX headers");
        isUbx = true;
    } else {
        int total = stats.total;
        float binaryRatio;
        // The ratio is only computed when total is at least 8, so short buffers never reach the
        // division.
        if (total >= 8 && (binaryRatio = (float) stats.binaryCount / total) > 0.4F) {
            Log.d("DataSniffer", "UBX compatible: binary data ratio " + binaryRatio);
            isUbx = true;
        } else if (stats.nmeaStarts != 0 || stats.binaryCount <= 2) {
            Log.d("DataSniffer",
                    "Not UBX compatible: "
                    + String.format("total=%d, ubxHeaders=%d, nmeaStarts=%d, binary=%d, ascii=%d, completeUbx=%s",
                    total, stats.ubxHeaders, stats.nmeaStarts,
                    stats.binaryCount, stats.asciiCount, stats.completeUbx));
            isUbx = false;
        } else {
            Log.d("DataSniffer", "UBX compatible: no NMEA, has binary data");
            isUbx = true;
        }
    }
} else {
    isUbx = false;
}

// ---------- Check for pure NMEA ----------
boolean isNmea;
SniffResult nmeaStats;
// The buffer is analyzed a second time here. Pure NMEA needs at least one NMEA start, no UBX
// header and an ASCII ratio above 0.85; for example, 100 bytes with 90 ASCII gives 0.9 and counts
// as NMEA.
if (data.length != 0 && (nmeaStats = DataSniffer.analyze(data)).nmeaStarts > 0 && nmeaStats.ubxHeaders == 0) {
    float asciiRatio = (float) nmeaStats.asciiCount / nmeaStats.total;
    isNmea = asciiRatio > 0.85F;
    if (isNmea) {
        Log.w("DataSniffer", "Pure NMEA detected - ASCII ratio: " + asciiRatio + ", NMEA starts: " + nmeaStats.nmeaStarts);
    }
} else {
    isNmea = false;
}

// ---------- Decide: accept or reject ----------
if (isUbx) {
    dialog.acceptCurrentDevice = true;
    Log.i("UnifiedDeviceDialog", "UBX-compatible data found - ACCEPTING connection");

    // The session flags, acceptCurrentDevice among them, are cleared right after the accept is
    // logged, and DialogUpdateRunnable mode 1 is posted so the dialog change runs on the UI
    // thread.
    if (dialog.listeningForData) {
        dialog.receivedFirstPacket = false;
        dialog.acceptCurrentDevice = false;
        dialog.pureNmeaDetected = false;

        new Handler(Looper.getMainLooper()).post(new DialogUpdateRunnable(dialog, 1));
    }
} else if (isNmea) {

    // Only marks the flag; if neither check matched, nothing changes and the dialog keeps
    // listening.
    dialog.pureNmeaDetected = true;
    Log.w("UnifiedDeviceDialog", "Pure NMEA data detected - connection will be rejected");
}
   }

/* =========================================================
       CONNECTION LOST
    ========================================================= */

 public final void handleDisconnection() {

    Log.d("ConnectionManager", "ConnectionManager.handleDisconnection() called");

    // A TCP target gets a forced service cleanup and a USB target gets its connect cancelled and a
    // close queued; a Bluetooth target gets no transport call here, only the state reset below.
    if (currentTarget != null) {
        if (currentTarget.hasTcp() && tcpService != null) {
            Log.d("ConnectionManager", "Forcing TCP cleanup on disconnection");
            tcpService.cleanup();
        } else if (currentTarget.hasUsb()) {
            usbReading = false;

            if (connectFuture != null) {
                // cancel(true) interrupts the USB ConnectTask if it is still running on the
                // executor.
                connectFuture.cancel(true);
                connectFuture = null;
            }

            // The close task is queued behind any work already on the single executor thread.
            executor.submit(new UsbCloseTask(this,0));
        }
    }

    // Cleared for every target, including none, so callers always see an idle state afterwards.
    dataAccepted = false;
    usbReading = false;
    connecting = false;
    connected = false;
    currentTarget = null;

    Log.d("ConnectionManager", "Calling listener.onDisconnected()");

    ActivityHolder holder = listener;
    // The activity is told about the drop on its UI thread, through ConnectionCheckRunnable mode
    // 0.
    holder.activity.runOnUiThread(new ConnectionCheckRunnable(holder,0));
}

/* =========================================================
       DISCONNECT
    ========================================================= */

    public final void disconnect() {
        Log.d("ConnectionManager", "ConnectionManager.disconnect() called");
        // Cleared first, before any transport call, so a connect attempt still in progress sees it
        // as soon as teardown begins.
        connecting = false;

        if (currentTarget != null) {
            if (currentTarget.hasBluetooth()) {
                Log.d("ConnectionManager", "Disconnecting Bluetooth");
                bluetoothService.disconnect();

            } else if (currentTarget.hasUsb()) {
                Log.d("ConnectionManager", "Disconnecting USB");
                usbReading = false;
                if (connectFuture != null) {
                    connectFuture.cancel(true);
                    connectFuture = null;
                }
                executor.submit(new UsbCloseTask(this,0));

            } else if (currentTarget.hasTcp()) {
                Log.d("ConnectionManager", "Disconnecting TCP");
                TcpService tcp = tcpService;
                Log.d("TcpService", "TcpService.disconnect() called");
                // getAndSet makes the TCP teardown run once: a second call while the flag is still
                // set only logs.
                if (tcp.disconnecting.getAndSet(true)) {
                    Log.d("TcpService", "Disconnect already in progress");
                } else {
                    // Order matters: pending callbacks are cancelled and streams closed before the
                    // threads are stopped, and finishDisconnect runs only after both threads are
                    // stopped or timed out.
                    tcp.cancelPendingCallbacks();
                    tcp.closeStreams();
                    if (tcp.connectThread != null) {
                        Log.d("TcpService", "Stopping connect thread");
                        ConnectThread thread = tcp.connectThread;
                        Log.d("TcpService", "ConnectThread.cancel() called");
                        // The connect thread is stopped three ways: its cancelled flag is set, it
                        // is interrupted, and its owner's socket is closed.
                        thread.cancelled.set(true);
                        thread.interrupt();
                        if (((TcpService) thread.owner).socket != null) {
                            try {
                                ((TcpService) thread.owner).socket.close();
                            } catch (IOException e) {
                                LogHelper.logError(e, new StringBuilder("Error closing socket during cancel: "), "TcpService");
                            }
                        }
                        try {
                            // Each join waits at most 3 s, so this call can block the caller for
                            // about 6 s if both threads are slow to stop.
                            tcp.connectThread.join(3000L);
                        } catch (InterruptedException e) {
                            Log.d("TcpService", "Interrupted waiting for connect thread");
                            // If the wait is interrupted, the thread is interrupted again and its
                            // reference is dropped anyway.
                            tcp.connectThread.interrupt();
                        }
                        tcp.connectThread = null;
                    }
                    if (tcp.readThread != null) {
                        Log.d("TcpService", "Stopping read thread");
                        tcp.readThread.interrupt();
                        try {
                            tcp.readThread.join(3000L);
                        } catch (InterruptedException e) {
                            Log.d("TcpService", "Interrupted waiting for read thread");
                        }
                        tcp.readThread = null;
                    }
                    tcp.finishDisconnect();
                }
            }
        }

        // Reset whatever the target was; connecting was already cleared above.
        currentTarget = null;
        dataAccepted = false;
        usbReading = false;
        connected = false;
    }

/* =========================================================
       CLEANUP
    ========================================================= */

    public final void cleanup() {
        Log.d("ConnectionManager", "ConnectionManager.cleanup() called");

        // disconnect runs first so a USB close task is queued before shutdown(); already queued
        // tasks still run after shutdown().
        disconnect();

        try {
            // Pauses 100 ms after disconnect before the executor is shut down; an interrupt is
            // only logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.d("ConnectionManager", "Interrupted during cleanup");
        }

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Queued tasks get up to 3 s to finish; after that, or if this thread is
                // interrupted, shutdownNow interrupts whatever is still running.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    Log.w("ConnectionManager", "Executor did not terminate gracefully, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }

        if (bluetoothService != null) {
            Log.d("BluetoothService", "cleanup() called");
            // Bluetooth and TCP are torn down here whatever the last target was, even after
            // disconnect already handled one of them.
            bluetoothService.disconnect();
        }

        if (tcpService != null) {
            tcpService.cleanup();
        }

        Log.d("ConnectionManager", "ConnectionManager cleanup completed");
    }
}
