/*
 * Connects, records and reports from the main screen; its static methods are called by the click
 * listeners, dialogs and timers with the activity passed in. A connection goes through
 * ConnectionDispatcher, with a ConnectTimeoutTimer running during the attempt and setConnected
 * tracking the result. A recording needs a connection: startRecording opens the file and sets the
 * shared fields, handleIncomingData appends each received chunk on the reading thread, and
 * finishRecording closes the file and writes the CSV line. The file stream, byte count and
 * recording values are shared between threads, so they are read and written under the activity's
 * own lock.
 */
package com.example.rawx;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import alert.AlertDialogBuilder;

import app.connection.ActivityHolder;
import app.connection.BluetoothService;
import app.connection.ConnectTimeoutTimer;
import app.connection.ConnectionDispatcher;
import app.connection.CountdownListener;
import app.connection.DeviceInfo;
import app.connection.DialogButtonListener;
import app.connection.MainActivityClickListener;
import app.connection.NumberedName;
import app.connection.RecordingModeListener;
import app.connection.StaticSettingsListener;
import app.connection.StatusCountdownTimer;

import dialog.AppAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The main screen: Connect, the record button of the chosen mode, Devices and About. A recording
 * writes the received bytes to "<name>.ubx" in the app's files folder and, when its timer ends,
 * adds one line to "points.csv" there: mode, name, height in m (offset added), antenna, seconds,
 * the two flags and the byte count.
 */
public class MainActivity extends FragmentActivity implements CountdownListener, StaticSettingsListener, RecordingModeListener {
    /**
     * Created in onCreate and cleaned up in onDestroy.
     */
    public ConnectionDispatcher connection;
    public Button connectButton;
    public Button staticRecordButton;
    public Button stopAndGoButton;
    public DeviceInfo selectedDevice;
    public UnifiedDeviceDialogFragment deviceDialog;
    /**
     * In this file it is written only by setConnected, and canRecord and onConnectClick read it.
     */
    public boolean connected;
    public ConnectTimeoutTimer connectTimer;
    public StatusCountdownTimer recordingTimer;

    /**
     * Set and cleared under the activity lock together with recordingStream; volatile so it can
     * also be read without the lock.
     */
    public volatile boolean dataProcessingActive;
    /**
     * Null whenever no recording is open; handleIncomingData drops incoming bytes while it is
     * null.
     */
    public FileOutputStream recordingStream;
    /**
     * Counts only bytes whose write succeeded and is reset to 0 when a recording starts.
     */
    public long recordedBytes;
    /** What the dialog collected for the running or last recording. */
    public String pointName;
    public int seconds;
    /** The dialog's two check boxes: me and base (static), sound and vibration (stop-and-go). */
    public boolean firstChecked;
    public boolean secondChecked;
    public double height;
    public String antennaName;
    /** The last stop-and-go values, handed to the next countdown dialog. */
    public Bundle lastStopAndGo;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        connectButton = findViewById(R.id.btnConnect);
        staticRecordButton = findViewById(R.id.btnStaticRec);
        stopAndGoButton = findViewById(R.id.btnStopAndGo);
        // Actions 0 to 4 select Connect, static record, stop-and-go, Devices and About in
        // MainActivityClickListener.
        connectButton.setOnClickListener(new MainActivityClickListener(this, 0));
        staticRecordButton.setOnClickListener(new MainActivityClickListener(this, 1));
        stopAndGoButton.setOnClickListener(new MainActivityClickListener(this, 2));
        findViewById(R.id.btnDevices).setOnClickListener(new MainActivityClickListener(this, 3));
        findViewById(R.id.btnAbout).setOnClickListener(new MainActivityClickListener(this, 4));

        connection = new ConnectionDispatcher(this, new ActivityHolder(this));

        // From API 31 on, Bluetooth connections need the BLUETOOTH_CONNECT runtime permission, so
        // it is requested with code 1 only when it is not granted yet.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        // A saved state means the activity is being recreated, so the recording mode dialog is
        // shown only on the first creation.
        if (bundle == null) {
            new RecordingModeDialogFragment().show(getSupportFragmentManager(), "RecordingMode");
        }
    }

    @Override
    protected void onDestroy() {
        // The connection is torn down before the activity goes away, so no reading thread keeps
        // delivering to a dead activity.
        connection.cleanup();
        super.onDestroy();
    }

    /* ---------- Getters for the listeners and timers ---------- */

    public static ConnectionDispatcher getConnection(MainActivity activity) {
        return activity.connection;
    }

    public static Button getConnectButton(MainActivity activity) {
        return activity.connectButton;
    }

    public static Button getStaticRecordButton(MainActivity activity) {
        return activity.staticRecordButton;
    }

    public static Button getStopAndGoButton(MainActivity activity) {
        return activity.stopAndGoButton;
    }

    public static UnifiedDeviceDialogFragment getDeviceDialog(MainActivity activity) {
        return activity.deviceDialog;
    }

    public static DeviceInfo getSelectedDevice(MainActivity activity) {
        return activity.selectedDevice;
    }

    public static boolean isDataProcessingActive(MainActivity activity) {
        return activity.dataProcessingActive;
    }

    /* ---------- Buttons ---------- */

    public static void setButtonActive(MainActivity activity, Button button, String text) {
        button.setText(text);
        button.setBackgroundResource(R.drawable.button_positive_gradient);
    }

    public static void resetButton(MainActivity activity, Button button) {
        // The button is picked by identity: the connect and static buttons get their own labels,
        // and any other button gets the stop-and-go label.
        button.setText(button == activity.connectButton ? R.string.connect
                : button == activity.staticRecordButton ? R.string.static_rec : R.string.stop_and_go);
        button.setBackgroundResource(R.drawable.button_ok_gradient);
    }

    /* ---------- Connection ---------- */

    /**
     * Connect: with no device chosen it opens the device dialog, while connected it asks to
     * confirm the disconnect, otherwise it connects to the chosen device.
     */
    public static void onConnectClick(MainActivity activity, View view) {
        // The connected state is checked first, so a connected screen asks to disconnect even when
        // a device is chosen.
        if (activity.connected) {
            // With no chosen device the prompt falls back to "the receiver".
            String name = activity.selectedDevice != null ? deviceName(activity.selectedDevice) : "the receiver";
            AppAlertDialog dialog = confirmDialog(activity, "Disconnect", "Disconnect from " + name + "?");
            // The confirmation's YES and NO are wired after show, because the buttons exist only
            // once the dialog's view is built.
            dialog.findViewById(R.id.btnYes).setOnClickListener(new DialogButtonListener(dialog, 0));
            dialog.findViewById(R.id.btnNo).setOnClickListener(new DialogButtonListener(dialog, 1));
            return;
        }
        if (activity.selectedDevice == null) {
            showDeviceDialog(activity);
            return;
        }
        connectDevice(activity, activity.selectedDevice);
    }

    /** Shows a dialog with the title, the message and YES and NO buttons for the caller to wire. */
    public static AppAlertDialog confirmDialog(Context context, String title, String message) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.params.title = title;
        builder.params.message = message;
        builder.params.customView = View.inflate(context, R.layout.confirm_buttons, null);
        AppAlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static String deviceName(DeviceInfo device) {
        // Bluetooth wins over TCP, and a device with neither falls back to its toString.
        if (device.hasBluetooth()) {
            return BluetoothService.getDeviceName(device.bluetoothDevice);
        }
        return device.hasTcp() ? device.tcpDevice.name : device.toString();
    }

    /** Connects to the device, timing the attempt on the Connect button. */
    public static void connectDevice(MainActivity activity, DeviceInfo device) {
        activity.selectedDevice = device;
        // Any earlier timer is cancelled first, so only one timeout runs per attempt.
        cancelConnectTimer(activity);
        activity.connectTimer = new ConnectTimeoutTimer(activity, deviceName(device));
        activity.connectTimer.start();
        // The timer starts before the connect call, so a connect that fails at once still finds a
        // timer to cancel.
        activity.connection.connect(device);
    }

    public static void cancelConnectTimer(MainActivity activity) {
        if (activity.connectTimer != null) {
            activity.connectTimer.cancel();
            activity.connectTimer = null;
        }
    }

    /** A connection that ends while the device dialog is connecting or checking ends that too. */
    public static void setConnected(MainActivity activity, boolean connected) {
        activity.connected = connected;
        UnifiedDeviceDialogFragment dialog = activity.deviceDialog;
        // A lost connection resets the dialog only while it is connecting or checking the format;
        // an idle or closed dialog is left alone.
        if (!connected && dialog != null && (dialog.connecting || dialog.checkingFormat)) {
            dialog.resetAfterFailure();
        }
    }

    /** YES in the disconnect confirmation. */
    public static void onDialogConfirmClick(AppAlertDialog dialog, View view) {
        // The owner activity must have been set on the dialog and must be a MainActivity.
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        dialog.dismiss();
        cancelConnectTimer(activity);
        // The timer is stopped before disconnecting, so it cannot report a timeout for a link that
        // was closed on purpose.
        activity.connection.disconnect();
        setConnected(activity, false);
        resetButton(activity, activity.connectButton);
        Toast.makeText(activity, "Disconnected", Toast.LENGTH_SHORT).show();
    }

    /** The connection failed or was lost. */
    public static void onConnectionFailed(MainActivity activity) {
        cancelConnectTimer(activity);
        setConnected(activity, false);
        resetButton(activity, activity.connectButton);
    }

    public static void onUsbConnected(MainActivity activity, DeviceInfo device) {
        Log.d("MainActivity", "USB connected: " + device);
        Toast.makeText(activity, "USB device connected: " + device, Toast.LENGTH_SHORT).show();
    }

    /** The device dialog accepted the device: it is the one Connect uses from now on. */
    public static void onDeviceAccepted(MainActivity activity, DeviceInfo device) {
        activity.selectedDevice = device;
    }

    /* ---------- Dialogs ---------- */

    public static void showDeviceDialog(MainActivity activity) {
        // A fresh fragment each time, stored so setConnected can reach the one currently shown.
        activity.deviceDialog = new UnifiedDeviceDialogFragment();
        activity.deviceDialog.show(activity.getSupportFragmentManager(), "UnifiedDeviceDialog");
    }

    public static void onDeviceMenuClick(MainActivity activity, View view) {
        new DeviceMenuDialogFragment().show(activity.getSupportFragmentManager(), "DeviceMenu");
    }

    public static void onAboutClick(MainActivity activity, View view) {
        new AboutDialogFragment().show(activity.getSupportFragmentManager(), "AboutDialog");
    }

    /** An option of the device menu: closes the menu and opens the chosen dialog. */
    public static void onDialogOptionClick(MainActivity activity, AppAlertDialog dialog, View view) {
        // The menu closes before the next dialog opens; the last branch catches menuManage and any
        // other id.
        dialog.dismiss();
        FragmentManager manager = activity.getSupportFragmentManager();
        int id = view.getId();
        if (id == R.id.menuDeviceDialog) {
            showDeviceDialog(activity);
        } else if (id == R.id.menuSavedDevices) {
            new DeviceListDialogFragment().show(manager, "DeviceList");
        } else if (id == R.id.menuAddTcp) {
            new TcpDeviceDialogFragment().show(manager, "TcpDeviceDialog");
        } else {
            new DeviceManagementDialogFragment().show(manager, "DeviceManagement");
        }
    }

    /** EXIT in the exit confirmation. */
    public static void onDialogPositiveClick(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }

    /** CANCEL in the exit confirmation. */
    public static void onDialogNegativeClick(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onStaticRecordingSelected() {
        staticRecordButton.setVisibility(View.VISIBLE);
        stopAndGoButton.setVisibility(View.GONE);
    }

    @Override
    public void onStopAndGoRecordingSelected() {
        staticRecordButton.setVisibility(View.GONE);
        stopAndGoButton.setVisibility(View.VISIBLE);
    }

    /* ---------- Recording ---------- */

    /** Without a connection, or while a recording runs, a record button says so and opens nothing. */
    private static boolean canRecord(MainActivity activity) {
        // Connection is checked before the running recording, so an unconnected screen gets the
        // connect hint even during a recording.
        if (!activity.connected) {
            Toast.makeText(activity, "Not connected: connect a receiver first", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (activity.dataProcessingActive) {
            Toast.makeText(activity, "A recording is running", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static void onStaticRecordClick(MainActivity activity, View view) {
        if (canRecord(activity)) {
            new StaticSettingsDialogFragment().show(activity.getSupportFragmentManager(), "StaticSettings");
        }
    }

    public static void onStopAndGoClick(MainActivity activity, View view) {
        if (canRecord(activity)) {
            CountdownDialogFragment dialog = new CountdownDialogFragment();
            // Before the first stop-and-go recording this is null and the dialog gets no
            // arguments.
            dialog.setArguments(activity.lastStopAndGo);
            dialog.show(activity.getSupportFragmentManager(), "CountdownDialog");
        }
    }

    @Override
    public void onStaticSettingsSet(String pointName, int duration, boolean flagMe, boolean flagBase, double height) {
        if (startRecording(pointName, duration, flagMe, flagBase, height, "")) {
            // Seconds become milliseconds as a long, so a 3600 s recording becomes 3,600,000 ms;
            // the timer starts only if the file opened.
            recordingTimer = new StatusCountdownTimer(this, duration * 1000L, 0);
            recordingTimer.start();
        }
    }

    @Override
    public void onCountdownSet(int countdownTime, String pointName, boolean flag_WNTF, boolean flag_BIN, double measPoleHeight, String antennaName) {
        // "P1" is followed by "P2"; a name without digits by the same name with 1 ("Base1").
        NumberedName next = new NumberedName(pointName);
        if (pointName.matches(".*[0-9].*")) {
            next.number++;
        }
        // These keys are what the next countdown dialog receives through setArguments in
        // onStopAndGoClick.
        Bundle args = new Bundle();
        args.putString("startP", next.nextName());
        args.putInt("sec", countdownTime);
        args.putDouble("height", measPoleHeight);
        args.putBoolean("snd", flag_WNTF);
        args.putBoolean("vib", flag_BIN);
        args.putString("offsetName", antennaName);
        // The values are kept before the file is opened, so a failed open still fills in the next
        // dialog.
        lastStopAndGo = args;
        if (startRecording(pointName, countdownTime, flag_WNTF, flag_BIN, measPoleHeight, antennaName)) {
            recordingTimer = new StatusCountdownTimer(this, countdownTime * 1000L, 1);
            recordingTimer.start();
        }
    }

    private boolean startRecording(String name, int secs, boolean first, boolean second, double meters, String antenna) {
        try {
            synchronized (this) {
                // Opening without append truncates an existing file of the same name, so recording
                // a name twice replaces the earlier data.
                recordingStream = new FileOutputStream(new File(getFilesDir(), name + ".ubx"));
                recordedBytes = 0;
                pointName = name;
                seconds = secs;
                firstChecked = first;
                secondChecked = second;
                height = meters;
                antennaName = antenna;
                // Raised last, after the stream and all values are set, all under the same lock
                // that handleIncomingData takes.
                dataProcessingActive = true;
            }
            return true;
        } catch (IOException e) {
            Toast.makeText(this, "Cannot create " + name + ".ubx: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Called on the thread that read the bytes. */
    public static void handleIncomingData(MainActivity activity, byte[] data) {
        // The lock keeps a write from running while finishRecording closes the stream.
        synchronized (activity) {
            if (activity.recordingStream == null) {
                return;
            }
            try {
                activity.recordingStream.write(data);
                // The count grows only after a successful write; a failed write is logged and the
                // recording continues.
                activity.recordedBytes += data.length;
            } catch (IOException e) {
                Log.e("MainActivity", "Error writing recording", e);
            }
        }
    }

    public static void stopRecordingTimer(MainActivity activity) {
        if (activity.recordingTimer != null) {
            activity.recordingTimer.cancel();
            activity.recordingTimer = null;
        }
    }

    /** Closes the recording file and adds its line to points.csv. */
    private static void finishRecording(MainActivity activity, String mode) {
        String line;
        // The line is built under the lock, so the values cannot change mid-read; the file append
        // happens after the lock is released.
        synchronized (activity) {
            activity.dataProcessingActive = false;
            try {
                if (activity.recordingStream != null) {
                    activity.recordingStream.close();
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Error closing recording", e);
            }
            // Nulled even when close failed, so later chunks are dropped rather than written to a
            // closed stream.
            activity.recordingStream = null;
            // Example: static point P1, 1.5 m, 600 s, me checked, base unchecked, 123456 bytes
            // gives "static,P1,1.5000,,600,true,false,123456"; the antenna field is empty because
            // static recordings pass "".
            line = String.format(Locale.US, "%s,%s,%.4f,%s,%d,%b,%b,%d%n", mode, activity.pointName, activity.height,
                    activity.antennaName, activity.seconds, activity.firstChecked, activity.secondChecked, activity.recordedBytes);
        }
        // Opened in append mode, so each recording adds one line and the file is created if it is
        // missing.
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "points.csv"), true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e("MainActivity", "Error writing points.csv", e);
        }
        Toast.makeText(activity, activity.pointName + " saved: " + activity.recordedBytes + " bytes", Toast.LENGTH_SHORT).show();
    }

    public static void finishStaticRecording(MainActivity activity) {
        finishRecording(activity, "static");
        resetButton(activity, activity.staticRecordButton);
    }

    /** Beeps and vibrates as the dialog's sound and vibration boxes asked. */
    public static void finishStopAndGoRecording(MainActivity activity) {
        finishRecording(activity, "stopgo");
        resetButton(activity, activity.stopAndGoButton);
        if (activity.firstChecked) {
            // Beeps for 300 ms at volume 100 on the notification stream when the sound box was
            // checked.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 300);
        }
        if (activity.secondChecked) {
            // A 500 ms one-shot vibration at the default strength when the vibration box was
            // checked.
            activity.getSystemService(Vibrator.class).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
