/*
 * Tests the options menu, the settings screen and the Back key on MainScreenActivity. Each test
 * starts from a fresh launch with the phone-state permission granted and the torch statics reset.
 * shown() reports which fragment fills the main container, lLMaster. The language test switches
 * the interface language and launches again, so tearDown restores the default locale captured when
 * the test object was built.
 */
package zaltevan.magiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuBackTest {
    MainScreenActivity activity;
    final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        resetTorch();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = launch();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Returns the fragment currently in lLMaster, so tests can check which screen Back or a menu
     * item led to.
     */
    Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.lLMaster);
    }

    @Test
    public void menuOpensSettingsRateOtherAppsAndExits() {
        // onCreateOptionsMenu fills whatever menu it is given, so after the preference change a
        // new RoboMenu is needed to see the item's visibility worked out again.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_other_Apps).isVisible());
        App.adManager.editor.putBoolean(key(R.string.spShowOtherApps), true).commit();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_other_Apps).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertTrue(shown() instanceof SettingsFragment);
        // Opening settings adds one back-stack entry, which Back later pops.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Each getNextStartedActivity takes the next queued intent, so each assertion checks the
        // intent of the menu item just clicked.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("https://play.google.com/store/apps/details?id=zaltevan.magiclight",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_other_Apps);
        assertEquals("http://developer.example/AflamNew/php/other_apps.php",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languagePickedRebuildsTheSettingsScreenInIt() {
        activity.findViewById(R.id.ivButtonSettings).performClick();
        idle();
        Spinner languages = (Spinner) activity.findViewById(6666);
        // Position 0 is what the language spinner shows on a first open.
        assertEquals(0, languages.getSelectedItemPosition());
        // Picking position 2 stores "ar" and rebuilds settings in that language. The back stack
        // stays at one entry, so the rebuild replaces the screen rather than stacking a new one.
        languages.setSelection(2);
        idle();
        assertEquals("ar", prefs().getString(key(R.string.spInterfaceLangauge), ""));
        Object rebuilt = shown();
        assertEquals("إرسال إحصاءات الاستخدام", ((CheckBox) activity.findViewById(R.id.cbAnalytics)).getText().toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Picking the current language does nothing.
        ((Spinner) activity.findViewById(6666)).setSelection(2);
        idle();
        // Reference equality shows the fragment instance is unchanged, so picking the stored
        // language again caused no rebuild.
        assertTrue(rebuilt == shown());
        // A new start, in the device's language as a new process is: the tab bar and the torch
        // tab show the stored one.
        activity.finish();
        RuntimeEnvironment.setQualifiers("en");
        activity = launch();
        // The device qualifier says English, yet the labels are in Arabic, because the stored
        // interface language wins over the device's. Once the stored value is "en", the next
        // launch is in English.
        assertEquals("أساسي", text(activity, R.id.tvBasic));
        assertEquals("تشغيل", text(activity, R.id.tvOn));
        App.adManager.editor.putString(key(R.string.spInterfaceLangauge), "en").commit();
        activity = launch();
        assertEquals("Basic", text(activity, R.id.tvBasic));
    }

    @Test
    public void analyticsBoxIsTickedByDefaultAndUntickingStopsTheEvents() {
        activity.findViewById(R.id.ivButtonSettings).performClick();
        idle();
        CheckBox analytics = (CheckBox) activity.findViewById(R.id.cbAnalytics);
        // The box is ticked on a first open, so sending is on by default. One tap stores false,
        // and a second tap turns sending back on.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(prefs().getBoolean(key(R.string.spSendAnalytics), true));
        App.adManager.trackEvent("test", "Settings", "while off");
        analytics.performClick();
        App.adManager.trackEvent("test", "Settings", "while on");
        // Events are read from the log tag jc.tools; only the event sent while the box was ticked
        // appears there.
        String events = ShadowLog.getLogsForTag("jc.tools").toString();
        assertFalse(events.contains("while off"));
        assertTrue(events.contains("while on"));
    }

    @Test
    public void backEndsTheScreenLightThenLeavesSettingsThenExits() {
        flashCameras(CameraCharacteristics.LENS_FACING_BACK);
        activity = launchSetUp();
        // The flash-type click selects the screen light and the on click lights it. The three Back
        // presses then each undo one level: the first ends the light without leaving, the second
        // pops settings back to TorchFragment, and the third finishes the activity.
        activity.findViewById(R.id.ivFlashType).performClick();
        activity.findViewById(R.id.ivButtonOn).performClick();
        assertTrue(App.screenFlashOn);
        activity.onBackPressed();
        assertFalse(App.screenFlashOn);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.ivButtonSettings).performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof TorchFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
