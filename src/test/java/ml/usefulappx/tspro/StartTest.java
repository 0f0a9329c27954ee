/*
 * Launches MainActivity with no accepted EULA, since unlike the other test classes there is no
 * @Before that accepts it. The dialogs are followed through ShadowAlertDialog, which keeps the
 * most recently shown AlertDialog. Accepting must store 1 under the EULA preference key and bring
 * up the disclaimer, and after a reset a second launch must show no dialog at all. GraphicsMode
 * NATIVE makes Bitmap and Canvas draw real pixels, which screenshot needs to compose the activity
 * window and the dialog window into one image.
 */
package ml.usefulappx.tspro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher intent opens MainActivity with the EULA on a first start. Also the
 * README's start command: it leaves a PNG of the first screen at target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartShowsEulaAndAcceptShowsDisclaimer() throws Exception {
        // Robolectric's fresh preferences for each test make this a first start.
        MainActivity activity = AppDriver.launch().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(activity.getString(R.string.dialog_eula_message),
                ((android.widget.TextView) eula.findViewById(android.R.id.message)).getText().toString());
        // Taken while the EULA is still up. The path is relative to the working directory, and
        // FileOutputStream throws FileNotFoundException if target/ does not exist there.
        screenshot(activity, new File("target/start.png"));

        // The click runs the positive button's listener, and idling the main looper then runs any
        // work left queued on the main thread. This puts the stored value and the disclaimer in
        // place for the checks below.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default 0 makes the assertion fail when nothing was stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.pref_eula_key), 0));
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(disclaimer.isShowing());
        assertEquals(activity.getString(R.string.dialog_disclaimer_message),
                ((android.widget.TextView) disclaimer.findViewById(android.R.id.message)).getText().toString());

        // Clearing the latest dialog lets the null check below see only dialogs from the second
        // launch; without the reset the disclaimer would still be returned.
        ShadowAlertDialog.reset();
        // This launch finds 1 already stored, as a returning start would.
        AppDriver.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Draws the window with the EULA over it, as a phone shows them. */
    private static void screenshot(MainActivity activity, File file) throws Exception {
        // The decor view's size after launch sets the image size; createBitmap throws
        // IllegalArgumentException if either dimension is 0.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The dialog has its own window, so drawing the activity's decor view leaves it out. It is
        // drawn on the same canvas, centred by shifting half the size difference: a 480×800 window
        // and a 400×300 dialog give a shift of (40, 250).
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored; try-with-resources closes the file
            // even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + file.getAbsolutePath());
    }
}
