/*
 * Tests the Devices menu and saved-device flows of MainActivity under Robolectric by driving its
 * views directly. The helpers open the Devices menu, pick an option and return the dialog of the
 * fragment shown under a given tag, then type into fields and click. Each click idles the main
 * looper so that posted work finishes before the assertions run. Results are checked both in the
 * UI, by walking view trees for texts and row buttons, and in a DeviceStore built on the
 * application context. Tests that need existing devices add them to the store before Ui.start, so
 * the activity finds them when it opens.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.connection.ConnectionType;
import app.connection.TcpDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import storage.DeviceStore;

/** The Devices menu and the saved devices: add a TCP device, duplicates, the list, management. */
@RunWith(RobolectricTestRunner.class)
public class SavedDevicesTest {

    private static DeviceStore store() {
        return new DeviceStore(RuntimeEnvironment.getApplication(), 18);
    }

    /**
     * True when no fragment with that tag is attached, which is how the tests check that a dialog
     * fragment dismissed itself.
     */
    private static boolean gone(MainActivity a, String tag) {
        return a.getFragmentManager().findFragmentByTag(tag) == null;
    }

    private static void click(View v) {
        // Idling after the click runs whatever the click handler posted to the main looper, such
        // as a dismissal or a toast, before the caller asserts.
        v.performClick();
        Ui.idle();
    }

    /** Devices, then a menu option; returns the dialog it opened. */
    private static Dialog open(MainActivity a, int option, String tag) {
        // Each call opens a fresh DeviceMenu, clicks the option in its dialog and asserts that the
        // menu closed itself; a missing fragment for tag fails with a NullPointerException rather
        // than an assertion.
        click(a.findViewById(R.id.btnDevices));
        click(((DialogFragment) a.getFragmentManager().findFragmentByTag("DeviceMenu")).getDialog().findViewById(option));
        assertTrue(gone(a, "DeviceMenu"));
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the TCP dialog and presses Save. */
    private static void save(Dialog d, String host, String port, String name) {
        ((EditText) d.findViewById(R.id.edit_text_host)).setText(host);
        ((EditText) d.findViewById(R.id.edit_text_port)).setText(port);
        ((EditText) d.findViewById(R.id.edit_text_device_name)).setText(name);
        // All three fields are set even when blank, so the dialog's own validation decides the
        // outcome when Save is pressed.
        click(d.findViewById(R.id.button_save));
    }

    /**
     * Depth-first pre-order walk: the parent is added before its children, and the same list is
     * passed down and returned.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Buttons extend TextView, so row labels such as DELETE and CONNECT are collected along
        // with the device texts.
        for (View x : views(v, new ArrayList<>())) if (x instanceof TextView) out.add(((TextView) x).getText().toString());
        return out;
    }

    /** The button labelled label in the row (a child of list) that shows key. */
    private static Button rowButton(LinearLayout list, String key, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any of its texts contains key as a substring, and the first match
            // wins: key "GPS BT" picks the Bluetooth row, but "GPS" would pick whichever GPS row
            // comes first.
            if (!texts(list.getChildAt(i)).stream().anyMatch(s -> s.contains(key))) continue;
            for (View x : views(list.getChildAt(i), new ArrayList<>())) {
                if (x instanceof Button && ((Button) x).getText().toString().equals(label)) return (Button) x;
            }
        }
        // Thrown rather than returning null, so a missing row or label fails the test with both
        // names in the message.
        throw new AssertionError("No " + label + " for " + key);
    }

    @Test
    public void deviceMenuOpensEachDialogAndCloses() {
        MainActivity a = Ui.start();
        int[] options = {R.id.menuDeviceDialog, R.id.menuSavedDevices, R.id.menuAddTcp, R.id.menuManage};
        String[] tags = {"UnifiedDeviceDialog", "DeviceList", "TcpDeviceDialog", "DeviceManagement"};
        for (int i = 0; i < options.length; i++) {
            // The earlier dialogs are not closed between rounds; each round only checks that the
            // dialog it just opened is showing.
            assertTrue(tags[i], open(a, options[i], tags[i]).isShowing());
        }
        click(a.findViewById(R.id.btnDevices));
        // menuClose dismisses the menu without opening any other dialog.
        click(((DialogFragment) a.getFragmentManager().findFragmentByTag("DeviceMenu")).getDialog().findViewById(R.id.menuClose));
        assertTrue(gone(a, "DeviceMenu"));
    }

    @Test
    public void addTcpDeviceSavesHostPortAndName() {
        MainActivity a = Ui.start();
        save(open(a, R.id.menuAddTcp, "TcpDeviceDialog"), "192.168.1.10", "2101", "Base");
        assertEquals("TCP device added: Base", Ui.toast());
        assertTrue(gone(a, "TcpDeviceDialog"));
        // An empty name becomes "host:port" as typed; the address is saved in lower case.
        save(open(a, R.id.menuAddTcp, "TcpDeviceDialog"), " Rover.Local ", "5000", "");

        // The newest save comes first: index 0 holds the second device, whose host was trimmed and
        // lower-cased for the address while the name kept the typed case.
        List<TcpDevice> saved = store().getDevices(ConnectionType.TCP);
        assertEquals(2, saved.size());
        assertEquals("Rover.Local:5000 rover.local:5000", saved.get(0).name + " " + saved.get(0).address);
        assertEquals("Base 192.168.1.10:2101", saved.get(1).name + " " + saved.get(1).address);
    }

    @Test
    public void invalidTcpInputShowsItsMessageAndSavesNothing() {
        Dialog d = open(Ui.start(), R.id.menuAddTcp, "TcpDeviceDialog");
        String[][] cases = {
                {"", "2101", "Host and Port are required"},
                {"host", " ", "Host and Port are required"},
                {"my host", "2101", "Host cannot contain spaces"},
                {"host", "0", "Port must be between 1 and 65535"},
                {"host", "65536", "Port must be between 1 and 65535"},
                {"host", "21a", "Port must be between 1 and 65535"},
        };
        for (String[] c : cases) {
            // Resetting means Ui.toast() returns this case's message and not one left from the
            // previous case.
            ShadowToast.reset();
            save(d, c[0], c[1], "X");
            assertEquals(c[0] + "/" + c[1], c[2], Ui.toast());
        }
        assertTrue(d.isShowing());
        assertTrue(store().getSavedDevices().isEmpty());
    }

    @Test
    public void sameHostAndPortAsksReplaceUpdateNameOrCancel() {
        // Saved with the address as typed, so REPLACE (new entry) and UPDATE NAME (the saved entry
        // renamed) leave different addresses.
        store().addDevice(new TcpDevice("Old", ConnectionType.TCP, "Base.Local:2101", "base.local:2101", 1L));
        MainActivity a = Ui.start();
        Dialog d = open(a, R.id.menuAddTcp, "TcpDeviceDialog");

        // "BASE.local" matches the saved identifier "base.local:2101", so host matching ignores
        // case and the duplicate prompt appears instead of a save.
        save(d, "BASE.local", "2101", "New");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("REPLACE UPDATE NAME CANCEL", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + " " + ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // CANCEL leaves the saved entry untouched and the TCP dialog still open for another try.
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Old", store().getSavedDevices().get(0).name);
        assertTrue(d.isShowing());

        save(d, "BASE.local", "2101", "New");
        // UPDATE NAME renames the stored entry and keeps its original address "Base.Local:2101";
        // the dialog then closes.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        List<TcpDevice> saved = store().getSavedDevices();
        assertEquals(1, saved.size());
        assertEquals("New Base.Local:2101", saved.get(0).name + " " + saved.get(0).address);
        assertFalse(d.isShowing());

        save(open(a, R.id.menuAddTcp, "TcpDeviceDialog"), "base.local", "2101", "Newer");
        // REPLACE swaps in a new entry built from the typed input, so the address becomes the
        // lower-cased "base.local:2101" and the count stays at 1.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        saved = store().getSavedDevices();
        assertEquals(1, saved.size());
        assertEquals("Newer base.local:2101", saved.get(0).name + " " + saved.get(0).address);
    }

    @Test
    public void savedListShowsEachDeviceAndDeletes() {
        // A fixed timestamp lets the test build the expected "Last used" text with the same
        // pattern and default locale.
        long time = 1_700_000_000_000L;
        store().addDevice(new TcpDevice("GPS BT", ConnectionType.BLUETOOTH, "00:11:22:33:44:55", "00:11:22:33:44:55", time));
        store().addDevice(new TcpDevice("GPS USB", ConnectionType.USB, "/dev/bus/usb/001/002", "/dev/bus/usb/001/002", time));
        store().addDevice(TcpDevice.create("10.0.0.7", 2101, "Caster"));
        LinearLayout list = open(Ui.start(), R.id.menuSavedDevices, "DeviceList").findViewById(R.id.deviceListContainer);

        List<String> shown = texts(list);
        // Each row shows the name, a type label and the address; the TCP address is host:port.
        String[] expected = {"GPS BT", "📶 Bluetooth", "00:11:22:33:44:55", "GPS USB", "🔌 USB",
                "/dev/bus/usb/001/002", "Caster", "🌐 Network", "10.0.0.7:2101",
                "Last used: " + new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date(time))};
        for (String s : expected) assertTrue(s + " in " + shown, shown.contains(s));

        // The row disappears from the open list at once and the store drops to two devices.
        click(rowButton(list, "GPS USB", "DELETE"));
        assertFalse(texts(list).contains("GPS USB"));
        assertEquals(2, store().getSavedDevices().size());
        click(rowButton(list, "GPS BT", "DELETE"));
        click(rowButton(list, "Caster", "DELETE"));
        assertTrue(store().getSavedDevices().isEmpty());
        // Once the list is empty, its first text is the placeholder message.
        assertTrue(texts(list).get(0).startsWith("No saved devices."));
    }

    @Test
    public void savedDeviceConnectConnectsAppAndClosesList() throws Exception {
        // Port 0 takes any free port and binding to loopback keeps the test local; accept blocks,
        // so it runs on its own thread, and its exception is ignored because closing the server at
        // the end of the block interrupts it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<Socket> accepted = new AtomicReference<>();
            new Thread(() -> {
                try {
                    accepted.set(server.accept());
                } catch (Exception ignored) {
                }
            }).start();
            store().addDevice(TcpDevice.create("127.0.0.1", server.getLocalPort(), "Receiver"));
            MainActivity a = Ui.start();
            LinearLayout list = open(a, R.id.menuSavedDevices, "DeviceList").findViewById(R.id.deviceListContainer);

            Button connect = rowButton(list, "Receiver", "CONNECT");
            click(connect);
            // While connecting, the row button shows CONNECTING... and is disabled, so it cannot
            // be pressed twice.
            assertEquals("CONNECTING...", connect.getText().toString());
            assertFalse(connect.isEnabled());
            // Looper time is advanced, not real time; by 1000 ms the list dialog has dismissed
            // itself.
            Ui.advance(1000);
            assertTrue(gone(a, "DeviceList"));
            Ui.advance(300);
            Button main = a.findViewById(R.id.btnConnect);
            // The socket connect happens off the main thread, so the test polls in real time for
            // both the accepted socket and the main button's label.
            Ui.waitFor("connection", () -> accepted.get() != null && main.getText().toString().equals("Disconnect"));
            assertTrue(a.connected);

            // Disconnects the app and closes the accepted socket; try-with-resources then closes
            // the server.
            MainActivity.getConnection(a).disconnect();
            accepted.get().close();
        }
    }

    @Test
    public void manageDevicesDeletesConnectsAndClearsAll() {
        TcpDevice stick = new TcpDevice("Stick", ConnectionType.USB, "/dev/bus/usb/001/009", "/dev/bus/usb/001/009", 1L);
        store().addDevice(stick);
        store().addDevice(TcpDevice.create("10.0.0.8", 2101, "Other"));
        MainActivity a = Ui.start();
        Dialog d = open(a, R.id.menuManage, "DeviceManagement");
        LinearLayout list = d.findViewById(R.id.deviceManagementList);
        assertEquals(2, list.getChildCount());

        click(rowButton(list, "Other", "DELETE"));
        assertEquals(1, list.getChildCount());
        assertEquals(1, store().getSavedDevices().size());
        // Clear All takes effect on a single click: the store empties and the list shows only the
        // placeholder.
        click(d.findViewById(R.id.btnClearAll));
        assertTrue(store().getSavedDevices().isEmpty());
        assertEquals("No saved devices.", texts(list).get(0));
        click(d.findViewById(R.id.btnCloseManagement));
        assertTrue(gone(a, "DeviceManagement"));

        // CONNECT to a USB device that is not attached: the dialog closes and says so.
        store().addDevice(stick);
        list = open(a, R.id.menuManage, "DeviceManagement").findViewById(R.id.deviceManagementList);
        click(rowButton(list, "Stick", "CONNECT"));
        Ui.advance(1000);
        assertTrue(gone(a, "DeviceManagement"));
        assertEquals("Stick is not available", Ui.toast());
        // The failed USB connect leaves no device selected.
        assertNull(MainActivity.getSelectedDevice(a));
    }

    @Test
    public void savedDevicesStayAfterRestart() {
        save(open(Ui.start(), R.id.menuAddTcp, "TcpDeviceDialog"), "10.0.0.9", "9000", "Kept");
        // A second Ui.start builds a new activity, which can only show the device if it was
        // persisted to storage.
        LinearLayout list = open(Ui.start(), R.id.menuSavedDevices, "DeviceList").findViewById(R.id.deviceListContainer);
        assertTrue(texts(list).contains("10.0.0.9:9000"));
    }

    @Test
    public void storeReplacesSameTypeAndIdentifierAndSurvivesBadJson() {
        DeviceStore store = store();
        store.addDevice(new TcpDevice("A", ConnectionType.BLUETOOTH, "X", "x", 1L));
        // Same identifier but a different type, so B is kept as a separate entry.
        store.addDevice(new TcpDevice("B", ConnectionType.USB, "X", "x", 2L));
        // C has the same type and identifier as A, so it replaces A and moves to the front: B, A
        // becomes C, B.
        store.addDevice(new TcpDevice("C", ConnectionType.BLUETOOTH, "X2", "x", 3L));
        List<TcpDevice> saved = store.getSavedDevices();
        assertEquals(2, saved.size());
        assertEquals("C B", saved.get(0).name + " " + saved.get(1).name);
        assertFalse(store.removeDevice(new TcpDevice("?", ConnectionType.TCP, "x", "x", 0L)));
        assertTrue(store.removeDevice(new TcpDevice("?", ConnectionType.USB, "?", "x", 0L)));
        assertNull(store.findDevice(ConnectionType.USB, "x"));

        // A malformed entry ends the read, keeping the ones before it; unreadable text gives none.
        String good = "{'name':'A','type':'TCP','address':'a:1','identifier':'a:1','lastUsed':1}";
        // Covers an entry missing fields, one with type SERIAL and text that is not JSON at all;
        // the first two keep the one good entry before them, and the last keeps none.
        for (String bad : new String[]{"{'name':'B'}", good.replace("TCP", "SERIAL"), "not json"}) {
            // The raw "devices" preference is overwritten and committed synchronously, so the next
            // getSavedDevices call reads it; the single-quoted entries are accepted, as the count
            // of 1 shows.
            store.preferences.edit().putString("devices", "[" + good + "," + bad + "," + good + "]").commit();
            assertEquals(bad, bad.equals("not json") ? 0 : 1, store.getSavedDevices().size());
        }
    }
}
