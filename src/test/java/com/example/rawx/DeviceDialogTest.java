/*
 * Exercises UnifiedDeviceDialogFragment, the dialog Connect opens when no device is selected,
 * together with TcpDeviceDialogFragment and DataSniffer. A DeviceStore seeded with one loopback
 * TCP entry before the activity starts fills the TCP list, and a bonded shadow Bluetooth device
 * fills the other list. Choosing a row and pressing CONNECT runs a 20 s countdown and then a CHECK
 * phase that sniffs incoming bytes. UBX data accepts the device, closes the dialog and saves it,
 * while NMEA-only data or 8 s of silence ends the link and keeps the dialog open. During the
 * check, Back is consumed and answered with a wait toast.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.connection.BluetoothService;
import app.connection.ConnectionType;
import app.connection.SniffResult;
import app.connection.TcpDevice;
import app.sniffer.DataSniffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storage.DeviceStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** The device dialog: list, choose, connect with countdown, UBX check, accept or reject. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogTest {
    /**
     * Exact toast texts that the tests compare with.
     */
    private static final String NMEA_ONLY = "Device sent NMEA-only data. Please select a different device or configure this device to send UBX data.";
    private static final String WAIT = "Please wait for connection check to complete";

    private MainActivity activity;
    private Button mainConnect;
    /**
     * Loopback server that acts as the stored TCP receiver; its port goes into the stored entry,
     * so it is created before the store.
     */
    private ServerSocket server;
    private DeviceStore store;

    @Before
    public void setUp() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Written before Ui.start, so the entry is already stored when the dialog builds its TCP
        // list.
        store = new DeviceStore(RuntimeEnvironment.getApplication(), 0);
        store.addDevice(TcpDevice.create("127.0.0.1", server.getLocalPort(), "Base"));
        activity = Ui.start();
        mainConnect = activity.findViewById(R.id.btnConnect);
    }

    @After
    public void tearDown() throws IOException {
        server.close();
        activity.connection.disconnect();
    }

    /** Connect with no device chosen opens the device dialog. */
    private UnifiedDeviceDialogFragment openDialog() {
        mainConnect.performClick();
        Ui.idle();
        // If no dialog opened, this is null and the next line fails with an exception instead of
        // an assertion.
        UnifiedDeviceDialogFragment udd = (UnifiedDeviceDialogFragment) activity.getFragmentManager().findFragmentByTag("UnifiedDeviceDialog");
        assertTrue(udd.getDialog().isShowing());
        return udd;
    }

    /**
     * Each row is a LinearLayout whose first child is the label TextView; TCP rows hold a delete
     * Button as the second child.
     */
    private static LinearLayout list(UnifiedDeviceDialogFragment udd, int id) {
        return udd.getDialog().findViewById(id);
    }

    private static String rowText(LinearLayout list, int row) {
        return ((TextView) ((LinearLayout) list.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    /** Chooses the row, presses CONNECT and waits for the format check to start. */
    private void connectAndCheck(UnifiedDeviceDialogFragment udd, View row) {
        row.performClick();
        udd.connectButton.performClick();
        // Fires the delayed connect; waitFor then covers the time until the link is up and the
        // countdown text turns into CHECK.
        Ui.advance(300);
        Ui.waitFor("CHECK", () -> udd.connectButton.getText().toString().startsWith("CHECK"));
        assertTrue(udd.listeningForData);
    }

    private static boolean back(UnifiedDeviceDialogFragment udd) {
        // Sends only ACTION_UP and returns whether the dialog consumed Back; the tests check both
        // outcomes.
        return udd.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void listsDevicesAndAcceptsAReceiverThatSendsUbx() throws IOException {
        BluetoothDevice rover = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(rover).setName("Rover");
        // The bonded set holds only Rover, so it is row 0 of the Bluetooth list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(rover));
        UnifiedDeviceDialogFragment udd = openDialog();
        assertEquals("BT  •  Rover", rowText(list(udd, R.id.device_Container), 0));
        assertEquals("TCP • Base (127.0.0.1:" + server.getLocalPort() + ")", rowText(list(udd, R.id.tcpDevicesList), 0));

        connectAndCheck(udd, list(udd, R.id.device_Container).getChildAt(0));
        byte[] ubx = {(byte) 0xB5, 0x62, 0x01, 0x07, 0x00, 0x00, 0x08, 0x19};
        // Written as soon as CHECK starts; these are the same eight bytes the sniffer test below
        // finds to be a complete UBX frame.
        shadowOf(rover.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)).getInputStreamFeeder().write(ubx);

        Ui.waitFor("dialog to close", () -> activity.deviceDialog == null);
        // getDialog may already be null after dismissal, hence the guarded check.
        assertFalse(udd.getDialog() != null && udd.getDialog().isShowing());
        assertEquals("Disconnect", mainConnect.getText().toString());
        // Acceptance stores the device under its Bluetooth address, with the name taken from the
        // shadow.
        assertEquals("Rover", store.findDevice(ConnectionType.BLUETOOTH, "00:11:22:33:AA:BB").name);
        // Later presses of Connect ask to disconnect from the accepted device.
        assertEquals(rover, activity.selectedDevice.bluetoothDevice);
    }

    @Test
    public void nmeaOnlyAndSilentReceiversAreRejectedAndBackWaitsForTheCheck() throws IOException {
        UnifiedDeviceDialogFragment udd = openDialog();
        View row = list(udd, R.id.tcpDevicesList).getChildAt(0);
        row.performClick();
        udd.connectButton.performClick();
        Ui.idle();
        // Without a clock advance the button shows the countdown start of 20, and no connect has
        // been attempted yet.
        assertEquals("20", udd.connectButton.getText().toString());
        // Back during the countdown is consumed with the wait toast, so the dialog stays up while
        // a connect is pending.
        assertTrue(back(udd));
        assertEquals(WAIT, Ui.toast());

        Ui.advance(300);
        Ui.waitFor("CHECK", () -> udd.connectButton.getText().toString().startsWith("CHECK"));
        // The three sentences contain no binary bytes, so the sniffer sees pure NMEA.
        Socket receiver = server.accept();
        receiver.getOutputStream().write("$GPGGA,1,2,3*47\r\n$GPRMC,4,5,6*4A\r\n$GPGSV,7*4B\r\n".getBytes(StandardCharsets.US_ASCII));
        Ui.waitFor("NMEA to be seen", () -> udd.pureNmeaDetected);
        assertTrue(back(udd));
        assertEquals(WAIT, Ui.toast());

        // The rejection waits for the full 8 s check window, even though NMEA was seen earlier.
        Ui.advance(8000);
        assertEquals(NMEA_ONLY, Ui.toast());
        assertEquals("Connect", mainConnect.getText().toString());
        assertFalse(activity.connection.tcpService.connected.get());
        assertEquals("CONNECT", udd.connectButton.getText().toString());
        // Counts toasts rather than reading the text, so a repeat of the same message still shows
        // that Back produced one.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(back(udd));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(udd.getDialog().isShowing());

        // A receiver that sends nothing for 8 s is rejected too.
        connectAndCheck(udd, row);
        // Nothing is written and accept is never called; the link still connects through the
        // backlog, and 8 s of silence ends the check.
        Ui.advance(8000);
        assertEquals("No data received from TCP device within 8 seconds", Ui.toast());
        assertEquals("Connect", mainConnect.getText().toString());
        // Unlike after the NMEA rejection, Back is not consumed here.
        assertFalse(back(udd));
        // A rejected device does not become Connect's device: Connect opens the dialog again.
        assertNull(activity.selectedDevice);
        udd.dismiss();
        // Lets the dismissal finish before the main Connect button is pressed again.
        Ui.idle();
        mainConnect.performClick();
        Ui.idle();
        assertNotNull(activity.deviceDialog);
    }

    @Test
    public void savedTcpDeviceIsDeletedOnlyAfterYes() {
        UnifiedDeviceDialogFragment udd = openDialog();
        LinearLayout tcp = list(udd, R.id.tcpDevicesList);
        Button delete = (Button) ((LinearLayout) tcp.getChildAt(0)).getChildAt(1);

        delete.performClick();
        // NO keeps the entry in the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(1, store.getDevices(ConnectionType.TCP).size());

        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(store.getDevices(ConnectionType.TCP).isEmpty());
        // The row also leaves the list view, not only the store.
        assertEquals(0, tcp.getChildCount());
        assertEquals("TCP device removed", Ui.toast());
    }

    @Test
    public void deviceAddedInTheTcpDialogAppearsInTheList() {
        UnifiedDeviceDialogFragment udd = openDialog();
        udd.getDialog().findViewById(R.id.btnAddTcp).performClick();
        Ui.idle();
        Dialog tcpDialog = ((TcpDeviceDialogFragment) activity.getFragmentManager().findFragmentByTag("TcpDeviceDialog")).getDialog();
        ((EditText) tcpDialog.findViewById(R.id.edit_text_host)).setText("rover.local");
        ((EditText) tcpDialog.findViewById(R.id.edit_text_port)).setText("2102");
        // Saving with only host and port names the device "host:port", which is why the label
        // below repeats it.
        tcpDialog.findViewById(R.id.button_save).performClick();
        Ui.idle();

        assertFalse(tcpDialog.isShowing());
        LinearLayout tcp = list(udd, R.id.tcpDevicesList);
        // The seeded Base plus the new entry, which is listed first.
        assertEquals(2, tcp.getChildCount());
        assertEquals("TCP • rover.local:2102 (rover.local:2102)", rowText(tcp, 0));
    }

    @Test
    public void snifferCountsAsTheFormatCheckExpects() {
        // 9 binary bytes out of 20: a ratio of 0.45.
        byte[] mixed = new byte[20];
        Arrays.fill(mixed, (byte) 'A');
        // Bytes 0 to 8 become 0x01 and count as binary; the other 11 stay 'A' and count as ASCII.
        Arrays.fill(mixed, 0, 9, (byte) 0x01);
        SniffResult r = DataSniffer.analyze(mixed);
        assertEquals(20, r.total);
        assertEquals(9, r.binaryCount);
        assertEquals(11, r.asciiCount);

        // 90 ASCII bytes out of 100, with CR and LF counted as ASCII and one sentence start.
        byte[] nmea = new byte[100];
        Arrays.fill(nmea, (byte) 0xFF);
        byte[] text = "$GNGGA,0\r\n".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 9; i++) {
            // Nine 10-byte copies fill bytes 0 to 89; the 10 remaining 0xFF filler bytes count as
            // binary.
            System.arraycopy(text, 0, nmea, i * 10, 10);
        }
        r = DataSniffer.analyze(nmea);
        assertEquals(90, r.asciiCount);
        assertEquals(10, r.binaryCount);
        // Each copy begins with "$", giving nine sentence starts.
        assertEquals(9, r.nmeaStarts);
        assertEquals(0, r.ubxHeaders);

        // A whole UBX frame (NAV-PVT poll, checksum 08 19) and the same with a broken checksum.
        byte[] frame = {(byte) 0xB5, 0x62, 0x01, 0x07, 0x00, 0x00, 0x08, 0x19};
        r = DataSniffer.analyze(frame);
        assertEquals(1, r.ubxHeaders);
        assertTrue(r.completeUbx);
        frame[7] = 0x18;
        // Changing one checksum byte is enough to make the frame incomplete.
        assertFalse(DataSniffer.analyze(frame).completeUbx);
        // Five bytes cut the frame short, so it is not complete.
        assertFalse(DataSniffer.analyze(Arrays.copyOf(frame, 5)).completeUbx);
    }
}
