/*
 * Sets up the Robolectric device and app state that the tests share. Static helpers reach the
 * running App, its ad manager and preferences, add fake cameras, features and a light sensor,
 * start the app-data server and drive the main looper. App keeps the torch and camera in static
 * fields, and the server sits in a static field here, so tests call resetTorch in setup and
 * stopServer when done. The launch helpers build MainScreenActivity and idle the looper. The
 * polling helpers (drainTasks, torchChanges, waitFor) alternate real sleeps with looper runs, so
 * background loops and the results they post move forward together.
 */
package zaltevan.magiclight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import app.ads.AdManager;
import appdata.AppDataServer;

/**
 * Test host: the real App and MainScreenActivity under Robolectric, the app-data stand-in on
 * loopback, and cameras given to the host.
 */
public class Host {
    /**
     * Paths are relative to the working directory of the test run; appsFile is always the second
     * file handed to the server.
     */
    public static final File settingsFile = new File("stubs/appdata/application_data.json");
    public static final File appsFile = new File("stubs/appdata/other_apps.json");
    /**
     * Only one server runs at a time, because serve stops the previous one before replacing it.
     */
    static AppDataServer server;

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static AdManager manager() {
        return App.adManager;
    }

    public static SharedPreferences prefs() {
        // These are the preferences the app itself reads, so a committed value here is what the
        // app sees on its next read.
        return App.adManager.preferences;
    }

    public static String key(int id) {
        return app().getString(id);
    }

    /**
     * App keeps the torch in static fields, which outlive a test.
     */
    public static void resetTorch() {
        App.torchOn = App.screenFlashOn = App.noFlashHardware = false;
        App.torchCameraId = "-1";
        App.camera = null;
        App.cameraId = -1;
    }

    /**
     * Starts the app-data stand-in on the given settings file and points the app at it.
     */
    public static AppDataServer serve(File settings) throws Exception {
        // Stopping first keeps a second call to serve from leaving the earlier server running.
        stopServer();
        server = new AppDataServer(settings, appsFile);
        // commit writes synchronously, so both URLs are in place before a following launch reads
        // them.
        prefs().edit().putString(key(R.string.spPhpURL), server.url("application_data.php"))
                .putString(key(R.string.spOtherAppsUrl), server.url("other_apps.php")).commit();
        return server;
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    public static void feature(String name) {
        shadowOf(app().getPackageManager()).setSystemFeature(name, true);
    }

    /**
     * camera2 cameras with a flash, given as LENS_FACING values; their ids are "0", "1", ...
     */
    public static void flashCameras(int... facings) {
        // The flash feature is set once for all cameras, and each loop pass adds one camera whose
        // id is its index. For example, flashCameras(FRONT, BACK) gives the front camera "0" and
        // the back camera "1".
        feature("android.hardware.camera.flash");
        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(c);
            shadow.set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(cameras).addCamera("" + i, c);
        }
    }

    /**
     * A legacy camera with the given facing and flash modes.
     */
    public static void legacyCamera(int id, int facing, String... flashModes) {
        // The info is registered before Camera.open, which looks the id up. The camera is released
        // at the end so the app under test can open the same id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        shadowOf(p).setSupportedFlashModes(flashModes);
        camera.setParameters(p);
        camera.release();
    }

    /**
     * Runs the step as on a device of the given API level, where the legacy camera paths are taken.
     */
    public static void onApiLevel(int level, Runnable step) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection. The finally block
        // restores the real level even when the step throws, so later tests see the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    public static boolean torch(String id) {
        return shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).getTorchMode(id);
    }

    public static MainScreenActivity launch() {
        // setup takes the activity through create, start and resume, and idling afterwards runs
        // what those steps posted to the main looper.
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * First run: the phone-state request is granted, so the cameras are set up; then the app is
     * started again, as a user would.
     */
    public static MainScreenActivity launchSetUp() {
        MainScreenActivity first = launch();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Request code 6 with result 0 (granted) is fed straight into the callback, as the system
        // would deliver it after the user accepts.
        first.onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        first.finish();
        // Popping every queued started intent empties the queue, so a test's later
        // getNextStartedActivity sees only what that test caused.
        while (shadowOf(app()).getNextStartedActivity() != null)
            ;
        return launch();
    }

    public static Sensor lightSensor(float maximumRange) {
        feature("android.hardware.sensor.light");
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensor).setMaximumRange(maximumRange);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Waits until the AsyncTasks queued so far (flash and alert loops) have ended.
     */
    public static void drainTasks() throws InterruptedException {
        // The serial executor runs tasks one after another in queue order, so the latch opens only
        // after every task queued before it has finished. Idling while waiting lets those tasks'
        // posts to the main thread run, and the final idle delivers the last ones.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        while (!done.await(10, TimeUnit.MILLISECONDS))
            idle();
        idle();
    }

    /**
     * How often the torch went on or off within the given time.
     */
    public static int torchChanges(long millis) throws InterruptedException {
        int changes = 0;
        boolean lit = App.torchOn;
        // Polls every 10 ms and counts flips of App.torchOn against the last value seen. Two flips
        // inside one 10 ms gap cancel out and are not counted, so the result is a lower bound.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (App.torchOn != lit) {
                changes++;
                lit = App.torchOn;
            }
        }
        return changes;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after five seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper before checking, so work posted from background threads
        // can make the condition true; after 5000 ms the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
