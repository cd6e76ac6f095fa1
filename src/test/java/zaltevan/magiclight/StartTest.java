/*
 * Tests the first start: the tabs, the banner and the initial fragment, the phone-state request
 * and the camera setup it unlocks, and the legacy setup path when a camera cannot be opened. It
 * also tests restoring the last tab and the app's rolling log. Camera setup runs from
 * onRequestPermissionsResult, so each setup test grants the permission on the shadow application
 * and then calls that callback directly with request code 6 and a granted result.
 */
package zaltevan.magiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import app.ads.BannerAds;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        resetTorch();
    }

    @Test
    public void startShowsTabsAndBannerAsksPhoneStateThenSetsUpCameras() {
        // The front camera is listed first: the back one after it must still be found.
        flashCameras(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK);
        MainScreenActivity activity = launch();
        assertEquals("Basic Advanced Call alert Magnifier", text(activity, R.id.tvBasic) + " "
                + text(activity, R.id.tvAdvanced) + " " + text(activity, R.id.tvCallAlert) + " "
                + text(activity, R.id.tvMagnifier));
        assertTrue(((LinearLayout) activity.findViewById(R.id.lLBannerAds)).getChildAt(0) instanceof BannerAds);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lLMaster) instanceof TorchFragment);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        // Setup stores the back camera as "1" and the front as "0", the ids flashCameras gives by
        // list position, and counts both cameras.
        assertEquals("1", prefs().getString(key(R.string.spBackCamID), "-1"));
        assertEquals("0", prefs().getString(key(R.string.spFrontCamID), "-1"));
        assertEquals(2, prefs().getInt(key(R.string.spCamCount), 0));
    }

    /**
     * Another app holds legacy camera 0.
     */
    @Implements(Camera.class)
    public static class BackCameraHeld extends ShadowCamera {
        /**
         * Opening id 0 throws, as it would when another app holds the camera; any other id is
         * opened normally by the base shadow.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId == 0)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BackCameraHeld.class)
    public void belowApi21TheSetupSkipsACameraHeldByAnotherAppAndStoresTheOther() {
        ShadowCamera.clearCameraInfo();
        // Camera 0 gets a default info entry and no flash modes; only camera 1 is given flash
        // modes, off and torch.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        legacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        MainScreenActivity activity = launch();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Running the callback at API level 19 makes the setup take the legacy Camera path, where
        // opening camera 0 throws.
        onApiLevel(19, () -> activity.onRequestPermissionsResult(6,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0}));
        // The failing camera is skipped rather than ending the setup: the front id is "1", the
        // back id keeps its default "-1", the count is 1 and flash mode 1 is stored.
        assertEquals("1", prefs().getString(key(R.string.spFrontCamID), "-1"));
        assertEquals("-1", prefs().getString(key(R.string.spBackCamID), "-1"));
        assertEquals(1, prefs().getInt(key(R.string.spCamCount), 0));
        assertEquals(1, prefs().getInt(key(R.string.spFlashMode), 0));
    }

    @Test
    public void lastTabIsRestored() {
        // Tab index 3 is stored before launch, so the start shows CallAlertSettingsFragment and
        // colours its tab label with the on colour.
        App.adManager.editor.putInt(key(R.string.spCurrentFragment), 3).commit();
        MainScreenActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lLMaster) instanceof CallAlertSettingsFragment);
        assertEquals(activity.getResources().getColor(R.color.button_on),
                ((android.widget.TextView) activity.findViewById(R.id.tvCallAlert)).getCurrentTextColor());
    }

    @Test
    public void logKeepsNewestFirstAndSeverityZeroClears() {
        // Each message goes in front of what is already stored, so after "first" and "second" the
        // log begins "second\nfirst\n". A message with severity 0 replaces the whole log with its
        // own line.
        App.logMessage("first", 3);
        App.logMessage("second", 2);
        assertTrue(prefs().getString(key(R.string.spLog), "").startsWith("second\nfirst\n"));
        App.logMessage("fresh", 0);
        assertEquals("fresh\n", prefs().getString(key(R.string.spLog), ""));
    }
}
