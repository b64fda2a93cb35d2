/*
 * Drives the app under Robolectric from its launch intent through each activity that the previous
 * one starts, with the local ad server up for the whole run. For each screen the main looper is
 * drained, then show prints the visible texts of the decor view depth-first and draws the view
 * into a PNG. A dialog owned by that activity gets the same treatment. The loop ends when an
 * activity starts nothing.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import adserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. Launches the activity that the manifest names as the
 * launcher, follows the activity that it opens, and for each screen prints its texts and saves
 * target/screen-N.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // Started before the first activity so that its ad requests reach a server; start returns
        // early if servers are already running.
        AdServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int screen = 1; intent != null; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Fifty rounds of a 20 ms sleep and a looper idle allow about one second for work on
            // other threads to post back to the main thread; a single idle would run only what is
            // already queued.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== screen " + screen + ": " + activity.getClass().getName());
            show(activity.getWindow().getDecorView(), "target/screen-" + screen + ".png");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog spans the whole run, so the owner check keeps an earlier screen's
            // dialog from being captured again.
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                System.out.println("== dialog over screen " + screen);
                show(dialog.getWindow().getDecorView(), "target/screen-" + screen + "-dialog.png");
            }
            // Null when the activity started nothing, which ends the loop; only the first started
            // intent is followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        AdServer.stop();
    }

    private static void show(View root, String png) throws Exception {
        printTexts(root);
        // createBitmap rejects a zero size, so a view with no size yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
