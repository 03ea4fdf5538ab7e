/*
 * Packs four unrelated steps into one Runnable, so a single type can be posted to an executor, a
 * handler or the UI thread. The owner and value are cast according to the mode, so a mismatched
 * pair fails with a ClassCastException when the task runs.
 */
package app.tasks;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;
import android.widget.Toast;

import app.connection.ConnectionCheckRunnable;
import app.connection.ConnectionManager;
import app.connection.ConnectionDispatcher;
import app.connection.TcpEndpoint;

import com.example.rawx.UnifiedDeviceDialogFragment;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * One Runnable for several connection steps. The mode fixes the types of owner and value: 4 opens
 * a USB device (ConnectionDispatcher, UsbDevice) on the executor and reads it, 5 starts a TCP connect
 * (ConnectionDispatcher, TcpEndpoint), 7 reports an exception (ConnectionManager, Exception) and 13
 * is the device dialog's format-check verdict (UnifiedDeviceDialogFragment, source label).
 */
public final class ConnectTask implements Runnable {
    public final Object owner;
    public final int mode;
    public final Object value;

    public ConnectTask(Object owner, int mode, Object value) {
        this.owner = owner;
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 4: {
                // USB open sequence: open the device, keep the connection, wrap it in a CDC-ACM
                // driver, open its first port, then publish driver and port and raise the reading
                // and connected flags.
                ConnectionDispatcher manager = (ConnectionDispatcher) owner;
                UsbDevice device = (UsbDevice) value;
                try {
                    UsbDeviceConnection connection = manager.usbManager.openDevice(device);
                    if (connection == null) {
                        // A null connection usually means permission was not granted; turning it
                        // into an IOException sends it through the same failure path as a port
                        // error.
                        throw new IOException("Cannot open USB device " + device.getDeviceName());
                    }
                    manager.usbConnection = connection;
                    UsbSerialDriver driver = new CdcAcmSerialDriver(device);
                    UsbSerialPort port = driver.getPorts().get(0);
                    port.open(connection);
                    manager.usbDriver = driver;
                    manager.usbPort = port;
                    manager.usbReading = true;
                    manager.connected = true;
                    // UI work is handed to the activity's UI thread, because this code runs on the
                    // executor thread.
                    manager.listener.activity.runOnUiThread(new ConnectionCheckRunnable(manager.listener, 1));

                    byte[] buffer = new byte[1024];
                    // Reads until disconnect clears usbReading or cancels this task.
                    while (manager.usbReading && !Thread.currentThread().isInterrupted()) {
                        // The read waits at most 200 ms, so the loop checks the flags and the
                        // interrupt at least that often even when the device is silent.
                        int n = port.read(buffer, 200);
                        // usbReading is checked again after the read, so bytes that arrive after a
                        // disconnect are not passed on.
                        if (n > 0 && manager.usbReading) {
                            // The buffer is reused on the next read, so each chunk is copied to
                            // its exact length; for example 37 bytes read gives a 37-byte array.
                            manager.onDataReceived(Arrays.copyOf(buffer, n));
                        }
                    }
                } catch (IOException e) {
                    Log.e("ConnectionManager", "USB connection failed", e);
                    // The failure is reported only while a connect or read is still wanted, so a
                    // port error caused by a deliberate disconnect stays quiet.
                    if (manager.connecting || manager.usbReading) {
                        String message = "USB connection failed: " + e.getMessage();
                        // Toasts need the main thread, so the message is posted through the main
                        // handler.
                        manager.mainHandler.post(() -> Toast.makeText(manager.listener.activity, message, Toast.LENGTH_LONG).show());
                        manager.handleDisconnection();
                    }
                }
                return;
            }
            case 5: {
                ConnectionDispatcher manager = (ConnectionDispatcher) owner;
                manager.tcpService.connect((TcpEndpoint) value);
                return;
            }
            case 7: {
                ((ConnectionManager) owner).onError(((Exception) value).getMessage());
                return;
            }
            default: {
                UnifiedDeviceDialogFragment udd = (UnifiedDeviceDialogFragment) owner;
                String source = (String) value;
                // An accepted device has already stopped listening.
                if (!udd.listeningForData) {
                    return;
                }
                // The verdicts are checked in order: no data at all, then pure NMEA (which also
                // sets nmeaOnly), then data that is neither.
                if (!udd.dataReceivedFlag) {
                    udd.rejectDevice("No data received from " + source + " device within 8 seconds");
                } else if (udd.pureNmeaDetected) {
                    udd.nmeaOnly = true;
                    udd.rejectDevice("Device sent NMEA-only data. Please select a different device or configure this device to send UBX data.");
                } else {
                    udd.rejectDevice(source + " device does not send UBX data");
                }
                return;
            }
        }
    }
}
