/*
 * Tests the torch tab and its advanced modes through MainScreenActivity. It covers torch on and
 * off on a camera2 flash camera, the coloured screen light, camera switching, strobe timing and
 * the light-sensor automatic mode. It also covers the share, rate and privacy intents, the
 * duration scale, and restoring the stored tab and mode on start. Most tests add flash cameras and
 * go through launchSetUp so the camera ids are stored before the torch is used, and torch(id)
 * reads the torch state the camera manager shadow keeps for that id. The strobe and automatic
 * modes keep running in background tasks and sensor listeners, so tearDown stops the torch and
 * drains those tasks before the next test.
 */
package zaltevan.magiclight;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    MainScreenActivity activity;

    @Before
    public void setUp() {
        resetTorch();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends any flash loop or sensor listener.
        if (activity != null)
            activity.basicFragment.stopTorch();
        drainTasks();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    int color(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getCurrentTextColor();
    }

    SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void onLightsTheBackTorchAndOffEndsIt() {
        flashCameras(LENS_FACING_FRONT, LENS_FACING_BACK);
        activity = launchSetUp();
        int on = activity.getResources().getColor(R.color.button_on);
        click(R.id.ivButtonOn);
        // With front "0" and back "1", the on button lights id "1", the back camera. Mode 1 is
        // stored for on and 0 for off.
        assertTrue(torch("1"));
        assertEquals(on, color(R.id.tvOn));
        assertEquals(1, prefs().getInt(key(R.string.spCurrentTorchMode), 0));
        click(R.id.ivButtonOff);
        assertFalse(torch("1"));
        assertEquals(on, color(R.id.tvOff));
        assertEquals(0, prefs().getInt(key(R.string.spCurrentTorchMode), -1));
    }

    @Test
    public void screenLightFillsInTheBarsColourAndATapEndsIt() {
        flashCameras(LENS_FACING_BACK);
        activity = launchSetUp();
        click(R.id.ivFlashType);
        // A red bar value of 51 shows as 20%, 51 of 255. The light's colour is 0xFF33FFFF, where
        // red 0x33 is 51 and green and blue stay full.
        bar(R.id.sbRed).setProgress(51);
        assertEquals("20%", text(activity, R.id.tvRed));
        assertEquals(51, prefs().getInt(key(R.string.spRed), 0));
        click(R.id.ivButtonOn);
        View light = activity.findViewById(R.id.llOnScreenFlashAll);
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(0xFF33FFFF, ((ColorDrawable) light.getBackground()).getColor());
        // The wake lock is held while the light shows, and the tap on the light releases it.
        assertTrue(App.wakeLock.isHeld());
        click(R.id.llOnScreenFlash);
        assertEquals(View.GONE, light.getVisibility());
        assertFalse(App.screenFlashOn);
        // The tap ends it as Back does: the screen may sleep again and the preview shows.
        assertFalse(App.wakeLock.isHeld());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sfvTorch).getVisibility());
    }

    @Test
    public void lightTypeWithoutAFlashShowsTheNoFlashMessage() {
        activity = launch();
        click(R.id.ivFlashType);
        // With no flash camera, choosing the light type opens a "No flash" dialog and leaves
        // noFlashHardware false.
        assertEquals("No flash", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(App.noFlashHardware);
    }

    @Test
    public void switchCameraMovesTheLitTorch() {
        flashCameras(LENS_FACING_FRONT, LENS_FACING_BACK);
        activity = launchSetUp();
        click(R.id.ivButtonOn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSwitchCamera).getVisibility());
        // Switching moves the lit torch: the front camera "0" lights and the back camera "1" goes
        // out.
        click(R.id.ivSwitchCamera);
        assertTrue(torch("0"));
        assertFalse(torch("1"));
    }

    @Test
    public void strobeBlinksWithTheDurationsOfItsBars() throws Exception {
        flashCameras(LENS_FACING_BACK);
        activity = launchSetUp();
        click(R.id.tvAdvanced);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flFlash).getVisibility());
        click(R.id.ivButtonFlash);
        assertEquals("1.0s", text(activity, R.id.tvOnDuration));
        // With both bars at 0 the on time shows 0.1 s, and the off duration is stored as 1 for bar
        // position 0.
        bar(R.id.sbOnDuration).setProgress(0);
        bar(R.id.sbOffDuration).setProgress(0);
        assertEquals("0.1s", text(activity, R.id.tvOnDuration));
        assertEquals(1, prefs().getInt(key(R.string.spFlashOffDuration), 0));
        // The running loop ends after its current 1 s wait; then 0.1 s on and 0.1 s off.
        assertTrue(torchChanges(2500) >= 8);
        // Once sampling ends, App.torchOn matches the real torch of camera "0", so the flag
        // follows the hardware state.
        assertTrue(App.torchOn == torch("0"));
    }

    @Test
    public void autoLightsBelowTheThresholdAndEndsAbove() {
        Sensor sensor = lightSensor(1000);
        flashCameras(LENS_FACING_BACK);
        activity = launchSetUp();
        click(R.id.tvAdvanced);
        click(R.id.ivButtonAuto);
        // With a sensor range of 1000 the threshold shows 100. A reading of 40 is below it and
        // lights camera "0", and a reading of 400 is above it and ends the light.
        assertEquals("100", text(activity, R.id.tvLightLevel));
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{40}).build());
        assertTrue(torch("0"));
        assertEquals("40", text(activity, R.id.tvCurrentLightLevel));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{400}).build());
        assertFalse(torch("0"));
        // The threshold and check-frequency bars store their positions as they are, 300 and 2.
        bar(R.id.sbLightLevel).setProgress(300);
        bar(R.id.sbCheckFrequency).setProgress(2);
        assertEquals(300, prefs().getInt(key(R.string.spLightLevel), 0));
        assertEquals(2, prefs().getInt(key(R.string.spCheckFrequency), 0));
    }

    @Test
    public void autoThresholdDefaultsToFiveWithoutASensorRange() {
        // A sensor range of 0 gives the fallback threshold of 5.
        lightSensor(0);
        activity = launch();
        click(R.id.tvAdvanced);
        click(R.id.ivButtonAuto);
        assertEquals("5", text(activity, R.id.tvLightLevel));
    }

    @Test
    public void shareRateAndPrivacyPolicyStartTheirIntents() {
        activity = launchSetUp();
        // Share opens a chooser wrapping a text intent that ends with the store link. Rate opens
        // that link and marks the app as rated, and the privacy button opens its page.
        click(R.id.ivButtonShare);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=zaltevan.magiclight"));
        click(R.id.ivButtonRate);
        assertEquals("https://play.google.com/store/apps/details?id=zaltevan.magiclight",
                shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean(key(R.string.spAppRated), false));
        click(R.id.ivButtonPrivacyPolicy);
        assertEquals("https://privacy-policy.example", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void durationScaleHasFinerStepsAtTheLowEnd() {
        // The scale is finer at the low end: 5 maps to 0.5 and 15 to 6, but 25 jumps to 22.
        assertEquals(0, App.toDurationScale(0), 0);
        assertEquals(0.5f, App.toDurationScale(5), 0);
        assertEquals(6, App.toDurationScale(15), 0);
        assertEquals(22, App.toDurationScale(25), 0);
    }

    @Test
    public void storedTabAndModeAreReappliedOnStart() {
        flashCameras(LENS_FACING_BACK);
        // The setup launch is finished first so the camera ids are stored. Tab 2 with mode 1 then
        // starts on the advanced tab with the torch of camera "0" lit, and mode 1 stays stored.
        launchSetUp().finish();
        App.adManager.editor.putInt(key(R.string.spCurrentFragment), 2)
                .putInt(key(R.string.spCurrentTorchMode), 1).commit();
        activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flFlash).getVisibility());
        assertTrue(torch("0"));
        assertEquals(1, prefs().getInt(key(R.string.spCurrentTorchMode), 0));
    }
}
