package com.example.rawx;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Mode choice, static and stop-and-go recordings, antenna offsets, exit and about. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String DATA = "\u00b5b\u0001\u0007\u0000\u0000";

    /** Starts the app and picks a mode in the launch dialog. */
    private static MainActivity start(int modeButton) {
        MainActivity a = Ui.start();
        click(dialog(a, "RecordingMode").findViewById(modeButton));
        return a;
    }

    /** With a live link, clicks the record button and returns the dialog it opens. */
    private static Dialog open(MainActivity a, int button, String tag) {
        MainActivity.setConnected(a, true);
        click(a.findViewById(button));
        return dialog(a, tag);
    }

    private static Dialog dialog(MainActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    private static void click(View v) {
        v.performClick();
        Ui.idle();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** A touch on the offset list, released after heldMs. */
    private static void touch(View spinner, long heldMs) {
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMs, MotionEvent.ACTION_UP, 1, 1, 0));
        Ui.idle();
    }

    /** The text views of a dialog built in code whose text or hint is the given one. */
    private static List<TextView> all(Dialog d, String text) {
        List<TextView> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), text, found);
        }
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) {
            found.add((TextView) v);
        }
    }

    private static TextView find(Dialog d, String text) {
        return all(d, text).get(0);
    }

    private static String file(MainActivity a, String name) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), name).toPath()), ISO_8859_1);
    }

    @Test
    public void modeChoiceSetsRecordButton() {
        MainActivity a = start(R.id.btnModeStatic);
        assertNull(dialog(a, "RecordingMode"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStaticRec).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnStopAndGo).getVisibility());
        a = start(R.id.btnModeStopAndGo);
        assertEquals(View.GONE, a.findViewById(R.id.btnStaticRec).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStopAndGo).getVisibility());
    }

    @Test
    public void aboutShowsNameAndVersionAndExitAsksFirst() {
        MainActivity a = Ui.start();
        Dialog mode = dialog(a, "RecordingMode");
        click(mode.findViewById(R.id.btnModeAbout));
        ShadowAlertDialog about = shadowOf((AlertDialog) dialog(a, "AboutDialog"));
        assertEquals("RawX", about.getTitle().toString());
        assertEquals("Version 1.0", about.getMessage().toString());

        click(mode.findViewById(R.id.btnModeExit));
        click(((AlertDialog) dialog(a, "ConfirmExit")).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(dialog(a, "ConfirmExit"));
        assertTrue(mode.isShowing());
        assertFalse(a.isFinishing());

        mode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Ui.idle();
        assertTrue(mode.isShowing());
        click(((AlertDialog) dialog(a, "ConfirmExit")).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordButtonsNeedConnection() {
        MainActivity a = start(R.id.btnModeStatic);
        click(a.findViewById(R.id.btnStaticRec));
        assertEquals("Not connected: connect a receiver first", Ui.toast());
        assertNull(dialog(a, "StaticSettings"));
        a = start(R.id.btnModeStopAndGo);
        click(a.findViewById(R.id.btnStopAndGo));
        assertEquals("Not connected: connect a receiver first", Ui.toast());
        assertNull(dialog(a, "CountdownDialog"));
    }

    @Test
    public void staticRecordingWritesUbxAndPointLine() throws Exception {
        MainActivity a = start(R.id.btnModeStatic);
        Dialog d = open(a, R.id.btnStaticRec, "StaticSettings");
        type(d, R.id.edit_text_UserName, "S1");
        type(d, R.id.edit_text_static_countdown, "3");
        type(d, R.id.edit_text_antenna_height, "1.5");
        Spinner spinner = d.findViewById(R.id.spinner_offset);
        touch(spinner, 0);
        spinner.setSelection(1); // MS1/MS2, 63.5 mm
        click(d.findViewById(R.id.check_box_me));
        click(d.findViewById(R.id.button_ok));
        assertNull(dialog(a, "StaticSettings"));

        Button rec = a.findViewById(R.id.btnStaticRec);
        MainActivity.getConnection(a).onDataReceived(DATA.getBytes(ISO_8859_1));
        Ui.advance(1000);
        assertTrue(rec.getText().toString(), rec.getText().toString().matches("Static rec \\(\\ds\\)"));
        click(rec); // a second recording cannot start
        assertEquals("A recording is running", Ui.toast());
        Ui.advance(2500);
        assertEquals("Static rec", rec.getText().toString());
        assertEquals(DATA, file(a, "S1.ubx"));
        assertEquals("static,S1,1.5635,,3,true,false,6\n", file(a, "points.csv"));
    }

    @Test
    public void staticSettingsChecks() {
        MainActivity a = start(R.id.btnModeStatic);
        Dialog d = open(a, R.id.btnStaticRec, "StaticSettings");
        click(d.findViewById(R.id.button_ok));
        assertEquals("Completa tutti i campi (Name point/track, Duration, Instrument height)", Ui.toast());
        type(d, R.id.edit_text_UserName, "S1");
        type(d, R.id.edit_text_static_countdown, "3");
        type(d, R.id.edit_text_antenna_height, "1.5");
        click(d.findViewById(R.id.button_ok));
        assertEquals("Select an Antenna Offset", Ui.toast());
        touch(d.findViewById(R.id.spinner_offset), 0);
        type(d, R.id.edit_text_antenna_height, "0");
        click(d.findViewById(R.id.button_ok));
        assertEquals("Inserisci numeri positivi (altezza > 0 m)", Ui.toast());
        assertTrue(d.isShowing());
        assertFalse(MainActivity.isDataProcessingActive(a));
    }

    @Test
    public void stopAndGoRecordsSignalsAndPrefillsNextPoint() throws Exception {
        MainActivity a = start(R.id.btnModeStopAndGo);
        Dialog d = open(a, R.id.btnStopAndGo, "CountdownDialog");
        type(d, R.id.editStartP, "P1");
        type(d, R.id.editSec, "2");
        type(d, R.id.editHeight, "1.5");
        Spinner spinner = d.findViewById(R.id.spinnerOffset);
        touch(spinner, 0);
        spinner.setSelection(1); // MS1/MS2
        click(d.findViewById(R.id.btnConfirm)); // sound ticked, vibration not

        Button stop = a.findViewById(R.id.btnStopAndGo);
        MainActivity.getConnection(a).onDataReceived(DATA.getBytes(ISO_8859_1));
        Ui.advance(1000);
        assertTrue(stop.getText().toString(), stop.getText().toString().matches("Stop \\(\\ds\\)"));
        Ui.advance(1500);
        assertEquals("Stop & Go", stop.getText().toString());
        assertEquals(DATA, file(a, "P1.ubx"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // The next point starts from this one's values.
        d = open(a, R.id.btnStopAndGo, "CountdownDialog");
        assertEquals("P2", ((EditText) d.findViewById(R.id.editStartP)).getText().toString());
        assertEquals("2", ((EditText) d.findViewById(R.id.editSec)).getText().toString());
        assertEquals("1.50", ((EditText) d.findViewById(R.id.editHeight)).getText().toString());
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinnerOffset)).getSelectedItemPosition());
        click(d.findViewById(R.id.checkSound));
        click(d.findViewById(R.id.checkVibration));
        click(d.findViewById(R.id.btnConfirm));
        Ui.advance(2500);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertEquals("stopgo,P1,1.5635,MS1/MS2,2,true,false,6\nstopgo,P2,1.5635,MS1/MS2,2,false,true,0\n", file(a, "points.csv"));
    }

    @Test
    public void countdownChecks() {
        MainActivity a = start(R.id.btnModeStopAndGo);
        Dialog d = open(a, R.id.btnStopAndGo, "CountdownDialog");
        click(d.findViewById(R.id.btnConfirm));
        assertEquals("Fill all fields: Start point, Countdown, Instrument height", Ui.toast());
        type(d, R.id.editStartP, "P1");
        type(d, R.id.editSec, "1.5");
        type(d, R.id.editHeight, "1.5");
        click(d.findViewById(R.id.btnConfirm));
        assertEquals("Select an Antenna Offset", Ui.toast());
        touch(d.findViewById(R.id.spinnerOffset), 0);
        click(d.findViewById(R.id.btnConfirm));
        assertEquals("Enter valid positive numbers (countdown > 0 s, height > 0 m)", Ui.toast());
        assertTrue(d.isShowing());
        assertFalse(MainActivity.isDataProcessingActive(a));
    }

    @Test
    public void customOffsetIsSharedAndOnlyItCanBeDeleted() {
        MainActivity a = start(R.id.btnModeStatic);
        click(open(a, R.id.btnStaticRec, "StaticSettings").findViewById(R.id.button_add_offset));
        Dialog m = ShadowDialog.getLatestDialog();
        find(m, "Name (e.g. MyAntenna)").setText("Pole");
        find(m, "Offset (mm)").setText("100");
        click(find(m, "Add Offset"));
        assertEquals("Offset added", Ui.toast());
        assertEquals(1, all(m, "DELETE").size());

        // After a restart the countdown dialog lists it; a long press on its list opens the manager.
        MainActivity b = start(R.id.btnModeStopAndGo);
        Spinner spinner = open(b, R.id.btnStopAndGo, "CountdownDialog").findViewById(R.id.spinnerOffset);
        assertEquals(4, spinner.getCount());
        touch(spinner, ViewConfiguration.getLongPressTimeout());
        m = ShadowDialog.getLatestDialog();
        assertEquals(1, all(m, "Pole (100.0 mm)").size());
        List<TextView> delete = all(m, "DELETE");
        assertEquals(1, delete.size()); // the three built-ins have none
        click(delete.get(0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(1, all(confirm, "Delete \"Pole\"?").size());
        click(find(confirm, "YES"));
        Ui.advance(100); // the manager closes and opens again, relisted
        assertFalse(m.isShowing());
        assertEquals(3, spinner.getCount());
        m = ShadowDialog.getLatestDialog();
        assertEquals(1, all(m, "MS1mini (46.9 mm)").size());
        assertTrue(all(m, "DELETE").isEmpty());

        MainActivity c = start(R.id.btnModeStatic);
        assertEquals(3, ((Spinner) open(c, R.id.btnStaticRec, "StaticSettings").findViewById(R.id.spinner_offset)).getCount());
    }

    @Test
    public void addOffsetRejectsEmptyOrUnparsableInput() {
        MainActivity a = start(R.id.btnModeStatic);
        touch(open(a, R.id.btnStaticRec, "StaticSettings").findViewById(R.id.spinner_offset),
                ViewConfiguration.getLongPressTimeout());
        Dialog staticManager = ShadowDialog.getLatestDialog();
        MainActivity b = start(R.id.btnModeStopAndGo);
        touch(open(b, R.id.btnStopAndGo, "CountdownDialog").findViewById(R.id.spinnerOffset),
                ViewConfiguration.getLongPressTimeout());
        for (Dialog m : new Dialog[]{staticManager, ShadowDialog.getLatestDialog()}) {
            click(find(m, "Add Offset"));
            assertEquals("Enter name and offset", Ui.toast());
            find(m, "Name (e.g. MyAntenna)").setText("X");
            find(m, "Offset (mm)").setText("abc");
            click(find(m, "Add Offset"));
            assertEquals("Invalid offset value", Ui.toast());
            assertTrue(all(m, "DELETE").isEmpty());
        }
    }
}
