/*
 * Resolves the package's launch intent and checks that it targets MainActivity. It builds the
 * activity through setup() and drains the main looper, then checks the main buttons and the
 * showing recording-mode dialog. Finally it draws the screen with the dialog centred over it into
 * a PNG. NATIVE graphics mode makes the draw calls render real pixels. The qualifiers fix the
 * screen at 360x640 dp at xhdpi, which is 720x1280 pixels at the 2x density.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app starts from the manifest's launcher activity and shows its main screen with the
 * recording-mode dialog over it. Also the README's start command: it writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Test
    public void launcherStartsMainScreenWithModeDialog() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.rawx");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains work that was posted during setup, such as a pending fragment transaction, so
        // that the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Connect", ((Button) activity.findViewById(R.id.btnConnect)).getText().toString());
        for (int id : new int[]{R.id.btnStaticRec, R.id.btnStopAndGo, R.id.btnDevices, R.id.btnAbout}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        RecordingModeDialogFragment mode = (RecordingModeDialogFragment)
                activity.getFragmentManager().findFragmentByTag("RecordingMode");
        Dialog dialog = mode.getDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnModeStatic));

        // The screen, with the dialog's window drawn centred over it.
        View screen = activity.getWindow().getDecorView();
        View over = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Centres the dialog: for example, a 720-pixel-wide screen and a 600-pixel-wide dialog
        // shift it by (720 - 600) / 2 = 60 pixels.
        canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
        over.draw(canvas);
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
