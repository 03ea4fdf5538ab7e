/*
 * Drives MainActivity under Robolectric through its Connect button against three link kinds: a
 * loopback ServerSocket acts as the TCP receiver, shadowed RFCOMM sockets act as the Bluetooth
 * one, and a device registered with the shadow UsbManager acts as the USB one. Each test sets
 * activity.selectedDevice, clicks Connect and runs the looper past the 300 ms dispatch delay. It
 * then waits on the button text, toasts or recordedBytes, which the background connection work
 * updates. setUp grants BLUETOOTH_CONNECT before the activity starts, and tearDown closes the
 * server and then disconnects, so no link carries into the next test.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.Button;

import app.connection.BluetoothService;
import app.connection.DeviceInfo;
import app.connection.TcpEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Connect, receive, disconnect and loss over TCP, Bluetooth and USB, from the Connect button. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Payload written by the TCP and Bluetooth receivers, and padded to 64 bytes for USB; the
     * tests check only how many bytes reach the recording, so its length is what matters.
     */
    private static final byte[] UBX = {(byte) 0xB5, 0x62, 0x01, 0x07, 0x00, 0x00, 0x08, 0x19};

    private MainActivity activity;
    private Button connect;
    /**
     * Bound to port 0, so the OS picks a free port, with a backlog of 5; closing it early leaves a
     * port that refuses connections.
     */
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        // Granted before Ui.start, so the permission is already held when the activity first uses
        // Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Ui.start();
        connect = activity.findViewById(R.id.btnConnect);
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        server.close();
        // Runs after the server is closed and stops whatever link the test left open.
        activity.connection.disconnect();
    }

    /**
     * Used once the label no longer matters: by return the delayed connect has already been
     * started.
     */
    private void connectTo(DeviceInfo device) {
        activity.selectedDevice = device;
        connect.performClick();
        // ConnectionDispatcher starts a TCP connect 300 ms later on the main looper.
        Ui.advance(300);
    }

    /**
     * Button text is the visible link state: "Disconnect" once connected, "Connect" once torn down
     * or failed.
     */
    private void waitForButton(String text) {
        Ui.waitFor("Connect button to read " + text, () -> connect.getText().toString().equals(text));
    }

    /** Waits until the running recording holds the bytes the receiver sent. */
    private void recordAndExpect(int bytes) {
        // Exact equality, so both missing and extra bytes keep the wait going.
        Ui.waitFor(bytes + " bytes recorded", () -> activity.recordedBytes == bytes);
    }

    @Test
    public void tcpReceiverConnectsDeliversBytesAndIsLostWhenItCloses() throws IOException {
        // Set by hand instead of through connectTo, because connectTo advances the clock and the
        // Connecting label must be read first.
        activity.selectedDevice = new DeviceInfo(new TcpEndpoint("127.0.0.1", server.getLocalPort(), "Base"));
        connect.performClick();
        // idle runs posted work without moving the clock, so the 300 ms delayed connect has not
        // fired yet.
        Ui.idle();
        // Read before the connect starts, as a fast local receiver may connect at once.
        assertTrue(connect.getText().toString().startsWith("Connecting to Base ("));
        Ui.advance(300);
        waitForButton("Disconnect");
        // Accepted only after the button reads Disconnect: the client connect completes against
        // the listen backlog before the server side takes it.
        Socket receiver = server.accept();

        // Starts a recording named T1 before any byte is sent, so the whole payload lands in it.
        activity.onStaticSettingsSet("T1", 60, false, false, 1.5);
        receiver.getOutputStream().write(UBX);
        recordAndExpect(UBX.length);

        // Closing the receiver ends the app's input stream, which it reports as a lost link.
        receiver.close();
        waitForButton("Connect");
        assertEquals("TCP connection lost", Ui.toast());
        assertFalse(activity.connected);
    }

    @Test
    public void tcpRefusedPortAndUnknownHostAreReported() throws IOException {
        int closedPort = server.getLocalPort();
        // The freed port has no listener, so the connect is refused, and the expected message
        // names that same port.
        server.close();
        connectTo(new DeviceInfo(new TcpEndpoint("127.0.0.1", closedPort, "Closed")));
        Ui.waitFor("refusal", () -> ("Connection refused. Check if port " + closedPort + " is open.").equals(Ui.toast()));
        assertEquals("Connect", connect.getText().toString());

        // The .invalid top-level domain is reserved and never resolves, so the lookup fails
        // whatever the network state.
        connectTo(new DeviceInfo(new TcpEndpoint("no-such-receiver.invalid", 2101, "Nowhere")));
        Ui.waitFor("unknown host", () -> "Host not found: no-such-receiver.invalid".equals(Ui.toast()));
        // Each failure returns the button to Connect, which is why the second connectTo can start
        // afresh.
        assertEquals("Connect", connect.getText().toString());
    }

    @Test
    public void tcpSilenceOf15SecondsIsReportedAndTornDown() throws IOException {
        connectTo(new DeviceInfo(new TcpEndpoint("127.0.0.1", server.getLocalPort(), "Quiet")));
        waitForButton("Disconnect");
        // The connect thread stamps lastDataTime just before it starts the monitor.
        Ui.waitFor("data monitor", () -> activity.connection.tcpService.timeoutMonitoring.get());
        // The last data is 16 s old: the monitor's next 2 s poll reports it.
        activity.connection.tcpService.lastDataTime = System.currentTimeMillis() - 16_000;
        // lastDataTime is compared with wall-clock time, so it is moved back instead of advancing
        // the looper clock; 16 000 ms passes the 15 s limit in the message below.
        waitForButton("Connect");
        assertEquals("No data received for 15 seconds. TCP connection closed.", Ui.toast());
        // The service's own flag is checked as well as the button, so the socket side is known to
        // be torn down.
        assertFalse(activity.connection.tcpService.connected.get());
    }

    private BluetoothDevice bondedReceiver() {
        // The address needs no bonding here, since the device is passed in directly; the name
        // Rover is what the countdown label shows.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("Rover");
        return device;
    }

    @Test
    public void bluetoothReceiverConnectsDeliversBytesAndIsLostWhenItCloses() throws IOException {
        BluetoothDevice device = bondedReceiver();
        connectTo(new DeviceInfo(device));
        waitForButton("Disconnect");

        activity.onStaticSettingsSet("B1", 60, false, false, 1.5);
        // Same device and SPP UUID as the service uses, so this feeder supplies the bytes the
        // service reads.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        shadowOf(socket).getInputStreamFeeder().write(UBX);
        recordAndExpect(UBX.length);

        // Ending the feeder's stream is the Bluetooth counterpart of the TCP close above.
        shadowOf(socket).getInputStreamFeeder().close();
        waitForButton("Connect");
        assertEquals("Bluetooth connection lost", Ui.toast());
    }

    @Test
    public void bluetoothConnectFailureShowsItsMappedMessage() throws IOException {
        BluetoothDevice device = bondedReceiver();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        // The exception text contains "Connection refused", which the app maps to the pairing-mode
        // hint below instead of showing the raw message.
        shadowOf(socket).setConnectException(new IOException("read failed: Connection refused"));
        socket.close();
        connectTo(new DeviceInfo(device));
        Ui.waitFor("refusal", () -> "Connection refused. Check if device is in pairing mode.".equals(Ui.toast()));
        waitForButton("Connect");
    }

    @Test
    public void connectThatNeverAnswersTimesOutAfter20Seconds() throws IOException {
        BluetoothDevice device = bondedReceiver();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        // Connect now hangs, so only the app's 20 s timer ends the attempt.
        shadowOf(socket).blockConnect();
        connectTo(new DeviceInfo(device));
        // After 19 s of the 20 s budget the label shows 1s left; the last second triggers the
        // timeout toast.
        Ui.advance(19_000);
        assertEquals("Connecting to Rover (1s)", connect.getText().toString());
        Ui.advance(1_000);
        assertEquals("Connection to Rover failed or timed out", Ui.toast());
        assertEquals("Connect", connect.getText().toString());
        // Frees the hung connect so it can finish.
        shadowOf(socket).unblockConnect();
    }

    @Test
    public void usbReceiverIsOpenedReadAndClosedAfterConfirmedDisconnect() {
        // One configuration with one CDC data interface holding one bulk endpoint of 64-byte
        // packets; vendor 0x1546 and product 0x01A8 show as 1546:01A8 in the toast below.
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01A8, 2, 0, 0, "maker", "GNSS",
                "1.0", new UsbConfiguration[]{configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Registered with permission already granted (true), so connecting needs no permission
        // prompt.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);

        connectTo(new DeviceInfo(device));
        waitForButton("Disconnect");
        assertEquals("USB device connected: USB • 1546:01A8", Ui.toast());

        activity.onStaticSettingsSet("U1", 60, false, false, 1.5);
        // The port reads one 64-byte packet at a time.
        shadowOf(activity.connection.usbConnection).writeIncomingData(Arrays.copyOf(UBX, 64));
        // Arrays.copyOf pads the eight bytes with zeros to a full 64-byte packet, so 64 bytes are
        // recorded, not 8.
        recordAndExpect(64);

        // Connect while connected asks first: NO keeps the link, YES ends it and closes the port.
        connect.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertTrue(activity.connected);
        connect.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertFalse(activity.connected);
        assertEquals("Connect", connect.getText().toString());
        // usbPort is cleared in the background, so the test waits for it; by then usbConnection is
        // already null.
        Ui.waitFor("USB port closed", () -> activity.connection.usbPort == null);
        assertNull(activity.connection.usbConnection);
    }
}
