/*
 * Robolectric tests of the call alert. They cover the settings tab storing switch, seek bar and
 * spinner values, and the message shown without a flash. They also cover phone-state broadcasts
 * that start and stop a blinking torch according to the alert switch, the ringer and alert modes,
 * the API level and the flash hardware. spStillRinging marks an alert in progress. Each test
 * resets the torch first, then clears that flag and drains tasks afterwards.
 */
package zaltevan.magiclight;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallAlertTest {
    @Before
    public void setUp() {
        resetTorch();
    }

    @After
    public void tearDown() throws InterruptedException {
        App.adManager.editor.putBoolean(key(R.string.spStillRinging), false).commit();
        drainTasks();
    }

    /**
     * 0.1 s on, 0.1 s off, one blink, then a pause of 1 s.
     */
    static void shortTimings() {
        // The stored settings are indexes, not durations. From the labels, on is (setting + 1) ×
        // 0.1 s, the pause is (setting + 1) s and the blinks are setting + 1, so all zeros give
        // the shortest cycle.
        App.adManager.editor.putInt(key(R.string.spAlertOnDuration), 0)
                .putInt(key(R.string.spAlertOffDuration), 0).putInt(key(R.string.spAlertFrequancy), 0).commit();
    }

    static void call(String state) {
        // idle runs the main looper, so the broadcast is handled before the caller checks
        // anything.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    static boolean ringing() {
        return prefs().getBoolean(key(R.string.spStillRinging), false);
    }

    static void drag(View root, int id, int progress) {
        SeekBar bar = (SeekBar) root.findViewById(id);
        bar.setProgress(progress);
        // After setProgress, the listener is called directly with fromUser true, as a drag by the
        // user would give.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void settingsTabSwitchBarsAndSpinnersSaveTheirValues() {
        flashCameras(LENS_FACING_FRONT, LENS_FACING_BACK);
        MainScreenActivity activity = launchSetUp();
        activity.findViewById(R.id.tvCallAlert).performClick();
        idle();
        // The opening label shows the duration the blinking uses: setting 3 is 0.4 s.
        assertEquals("Flash on: 0.4 s", text(activity, R.id.tvAlertOnDuration));
        // A stored blink setting of 1 shows as 2 flashes.
        assertEquals("Flashes: 2", text(activity, R.id.tvAlertFrequancy));
        Switch alerts = (Switch) activity.findViewById(R.id.swCallAlerts);
        assertTrue(alerts.isChecked());
        // Turning the switch off stores false and hides the settings block; turning it on again
        // stores true and shows the block.
        alerts.performClick();
        assertFalse(prefs().getBoolean(key(R.string.spAlertOnCall), true));
        assertEquals(View.GONE, activity.findViewById(R.id.llAlertSettings).getVisibility());
        alerts.performClick();
        assertTrue(prefs().getBoolean(key(R.string.spAlertOnCall), false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAlertSettings).getVisibility());

        View root = activity.findViewById(R.id.llAlertSettings);
        // Worked through: on 9 gives (9 + 1) × 0.1 = 1.0 s, blinks 4 gives 5 and pause 1 gives 2
        // s. The raw settings are what is stored.
        drag(root, R.id.sbAlertOnDuration, 9);
        drag(root, R.id.sbAlertFrequancy, 4);
        drag(root, R.id.sbAlertOffDuration, 1);
        assertEquals("Flash on: 1.0 s", text(activity, R.id.tvAlertOnDuration));
        assertEquals("Flashes: 5", text(activity, R.id.tvAlertFrequancy));
        assertEquals("Pause: 2 s", text(activity, R.id.tvAlertOffDuration));
        assertEquals(9, prefs().getInt(key(R.string.spAlertOnDuration), 0));
        assertEquals(4, prefs().getInt(key(R.string.spAlertFrequancy), 0));
        assertEquals(1, prefs().getInt(key(R.string.spAlertOffDuration), 0));

        ((Spinner) activity.findViewById(R.id.spAlertMode)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.spFlashMode)).setSelection(1);
        // Spinner selections are reported through the looper, so idle runs them before the stored
        // modes are read.
        idle();
        assertEquals(0, prefs().getInt(key(R.string.spAlertMode), -1));
        assertEquals(1, prefs().getInt(key(R.string.spFlashMode), -1));
    }

    @Test
    public void withoutAFlashTheSwitchShowsTheMessageAndStoresNothing() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // No flash camera is set up here, so the switch starts unchecked.
        MainScreenActivity activity = launch();
        activity.findViewById(R.id.tvCallAlert).performClick();
        idle();
        Switch alerts = (Switch) activity.findViewById(R.id.swCallAlerts);
        assertFalse(alerts.isChecked());
        alerts.performClick();
        assertEquals("No flash", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(prefs().getBoolean(key(R.string.spAlertOnCall), true));
    }

    @Test
    public void ringingBlinksTheChosenTorchAndOffhookStopsIt() throws Exception {
        flashCameras(LENS_FACING_FRONT, LENS_FACING_BACK);
        launchSetUp();
        shortTimings();
        call(EXTRA_STATE_RINGING);
        // With a front and a back camera listed, the torch chosen is camera "1".
        assertEquals("1", App.torchCameraId);
        // Two cycles in 2.5 s.
        assertTrue(torchChanges(2500) >= 4);
        call(EXTRA_STATE_OFFHOOK);
        assertFalse(ringing());
        // Going off hook clears the ringing flag at once. Tasks are drained before the torch is
        // checked, so any blink already queued has run.
        drainTasks();
        assertFalse(torch("1"));
        assertEquals(0, torchChanges(500));
    }

    @Test
    public void belowApi23ABackCameraWithoutUsableFlashIsReleasedWhenTheCallIsAnswered() {
        feature("android.hardware.camera.flash");
        ShadowCamera.clearCameraInfo();
        // The only camera faces back and offers only the off flash mode, and its id is stored as
        // the back camera.
        legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_OFF);
        App.adManager.editor.putString(key(R.string.spBackCamID), "0").commit();
        shortTimings();
        // At API 22 the camera is held while ringing even though the torch never lights, and
        // answering the call releases it.
        onApiLevel(22, () -> {
            call(EXTRA_STATE_RINGING);
            Camera held = App.camera;
            assertFalse(App.torchOn);
            call(EXTRA_STATE_OFFHOOK);
            assertTrue(shadowOf(held).isReleased());
        });
    }

    @Test
    public void aMissedAlertedCallStopsCountsItsUseAndOffersTheEndAd() throws Exception {
        flashCameras(LENS_FACING_BACK);
        launchSetUp();
        shortTimings();
        call(EXTRA_STATE_RINGING);
        assertTrue(ringing());
        // Going idle after ringing is a missed call. Ringing stops, spServed is stored false,
        // position 0 is counted once (the counts start "1-") and a usage event is logged.
        call(EXTRA_STATE_IDLE);
        assertFalse(ringing());
        assertFalse(prefs().getBoolean(key(R.string.spServed), true));
        assertTrue(prefs().getString(key(app.ads.Resources.Strings.sprCounts), "").startsWith("1-"));
        assertTrue(ShadowLog.getLogsForTag("jc.tools").stream().anyMatch(l -> l.msg.endsWith("Call Recived - Alert Shown")));
        drainTasks();
        // With only a back camera listed, its id is "0".
        assertFalse(torch("0"));
        assertEquals(0, torchChanges(500));
    }

    @Test
    public void ringerModeMustBeServedByTheAlertMode() {
        flashCameras(LENS_FACING_BACK);
        shortTimings();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        App.adManager.editor.putInt(key(R.string.spAlertMode), 1).commit();
        call(EXTRA_STATE_RINGING);
        assertFalse(ringing());
        // In mode 1 the ringer mode it starts with gives no alert, while vibrate does.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call(EXTRA_STATE_RINGING);
        assertTrue(ringing());
        call(EXTRA_STATE_IDLE);
        // In mode 0 there is no alert with the ringer still on vibrate, while mode 2 alerts.
        App.adManager.editor.putInt(key(R.string.spAlertMode), 0).commit();
        call(EXTRA_STATE_RINGING);
        assertFalse(ringing());
        App.adManager.editor.putInt(key(R.string.spAlertMode), 2).commit();
        call(EXTRA_STATE_RINGING);
        assertTrue(ringing());
        call(EXTRA_STATE_IDLE);
    }

    @Test
    public void alertsOffOrNoFlashLeaveTheTorchDark() {
        // No flash camera exists yet, so ringing starts no alert.
        call(EXTRA_STATE_RINGING);
        assertFalse(ringing());
        flashCameras(LENS_FACING_BACK);
        // With a flash present but the alert switch stored off, there is still no alert and the
        // torch stays off.
        App.adManager.editor.putBoolean(key(R.string.spAlertOnCall), false).commit();
        call(EXTRA_STATE_RINGING);
        assertFalse(ringing());
        assertFalse(App.torchOn);
    }
}
