/*
 * Runs the whole start once, as a user would see it. It adds the camera feature, a light sensor
 * with range 1000 and two flash cameras, serves the settings file, goes through the first-run
 * setup and waits for the app to record its app-data update. It then prints all visible text and
 * the title of any dialog, and draws the decor view into a PNG. Native graphics mode is set so
 * that drawing into the bitmap produces real pixels.
 */
package zaltevan.magiclight;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static zaltevan.magiclight.Host.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ads.Resources;

/**
 * The app's start (README): the real App and MainScreenActivity in Robolectric, on a device with
 * two flash cameras and a light sensor, with the app-data stand-in on loopback. It prints what the
 * main screen shows and writes the screen to target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {
    @Test
    public void start() throws Exception {
        feature("android.hardware.camera");
        lightSensor(1000);
        flashCameras(LENS_FACING_FRONT, LENS_FACING_BACK);
        serve(settingsFile);
        MainScreenActivity activity = launchSetUp();
        // Waiting for the last-update key ties the printout to the app having handled the served
        // data; if the key never appears, waitFor fails after five seconds.
        waitFor(() -> prefs().contains(key(Resources.Strings.spPhpLastUpdate)));
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            System.out.println("== dialog: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing into it through a Canvas
        // renders the whole window.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // try-with-resources closes the stream even if compress throws; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/main-screen.png");
        stopServer();
    }

    /**
     * Walks the view tree depth first, skips any view that is not visible together with all its
     * children, and prints the non-empty text of every TextView in layout order.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
