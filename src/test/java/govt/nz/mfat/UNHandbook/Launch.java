/*
 * Drives the app through its first start. The launcher activity's notice is shown and accepted,
 * then each started activity is built from its intent and shown, following the foreword through to
 * the screen that comes after it. Screens are counted so that their pictures get distinct names.
 */
package govt.nz.mfat.UNHandbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandInServer;

/**
 * The start command (not a test; the README runs it by name): starts the stand-in server, then the
 * app from its launcher as Android does, and goes through its first start. It prints the texts of
 * each screen it reaches and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private int mScreens;

    @Test
    public void start() throws Exception {
        StandInServer server = StandIn.server(new File(System.getProperty("stubs.content")));
        try {
            Activity activity = StandIn.launcher().get();
            Dialog notice = ShadowDialog.getLatestDialog();
            show(activity.getClass().getSimpleName() + " with its notice", notice.getWindow().getDecorView());
            ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Holds the intent the launcher starts once the notice is accepted; if it is null, the
            // loop ends straight away.
            Intent next = StandIn.waitFor(() -> shadowOf(activity).getNextStartedActivity());
            while (next != null) {
                // Builds the activity named by the intent's component and passes it the intent, so
                // the screen reads the same extras it would get on a device.
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                StandIn.waitFor(() -> true);
                show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
                // Only the foreword is followed further; its onBackPressed starts MainActivity,
                // which becomes the next screen and ends the loop.
                if (!screen.getClass().getSimpleName().equals("ForewordActivity")) {
                    break;
                }
                screen.onBackPressed();
                next = shadowOf(screen).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private void show(String name, View root) throws Exception {
        // The multiline pattern puts three spaces at the start of every line of the screen's
        // texts.
        System.out.println("== " + name + "\n" + StandIn.texts(root).replaceAll("(?m)^", "   "));
        // Math.max keeps both sides at least 1, since createBitmap rejects a zero width or height
        // from a view that hasn't been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Pictures are numbered from 1 in the order the screens are shown: screen-1.png,
        // screen-2.png and so on.
        File png = new File("target", "screen-" + (++mScreens) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }
}
