/*
 * Tests the magnifier tab against two legacy cameras that are set up for each test. Opening the
 * tab previews a camera at the zoom kept in preferences, and the vertical VSB bar changes the zoom
 * and stores it. The switch button moves between the cameras, and the flash button drives the
 * torch through the camera's flash mode. Each test opens the tab through openTab, which clicks the
 * tab and idles so the fragment's camera work runs before the assertions. The camera permission is
 * granted up front in every test except the last, which checks the ask-then-grant path.
 */
package zaltevan.magiclight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.Manifest;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {
    MainScreenActivity activity;

    /**
     * Two legacy cameras, both mounted at 90 degrees: the back one (0) with zoom up to 30 and the
     * default flash modes, the front one (1) with neither.
     */
    @Before
    public void setUp() {
        resetTorch();
        feature("android.hardware.camera");
        // Camera info is static in the shadow, so it is cleared before the two cameras are added
        // again.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Both cameras report 90; the expected display orientations in the switch test (90 for
            // the back camera, 270 for the front) follow from this value.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            if (id == 0) {
                // Only the back camera declares zoom, with a maximum of 30. That is why the bar's
                // maximum is 30 and why the bar is hidden on the front camera.
                p.set("zoom-supported", "true");
                p.set("max-zoom", "30");
            } else
                shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.release();
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    void openTab() {
        activity = launch();
        activity.findViewById(R.id.tvMagnifier).performClick();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void tabPreviewsTheBackCameraAtTheSavedZoomAndTheBarZooms() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Zoom 3 is written before launch so the tab reads it on opening.
        App.adManager.editor.putInt(key(R.string.spZoomLevel), 3).commit();
        openTab();
        assertEquals(0, App.cameraId);
        assertTrue(shadowOf(App.camera).isPreviewing());
        assertEquals(3, App.camera.getParameters().getZoom());
        VSB bar = (VSB) activity.findViewById(R.id.sbZome);
        assertEquals(30, bar.getMax());
        // setProgress alone drives the bar's listener: the camera zoom and the stored level both
        // follow, so 6 shows in both.
        bar.setProgress(6);
        assertEquals(6, App.camera.getParameters().getZoom());
        assertEquals(6, prefs().getInt(key(R.string.spZoomLevel), 0));
    }

    @Test
    public void aTouchOnTheBarSetsItFromTheTouchHeight() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        openTab();
        VSB bar = (VSB) activity.findViewById(R.id.sbZome);
        // A down event at y 0, the top of the bar, is consumed and sets the maximum of 30, so the
        // top is the high end. At three quarters of the height a quarter of 30 is 7.5, the bar
        // reports 8, and the camera zoom follows.
        assertTrue(bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0)));
        assertEquals(30, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, bar.getHeight() * 3 / 4f, 0));
        assertEquals(8, bar.getProgress());
        assertEquals(8, App.camera.getParameters().getZoom());
    }

    @Test
    public void switchCameraMovesThePreviewAndMirrorsOnlyTheFrontCamera() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        openTab();
        // The back camera, mounted at 90, previews at 90. The front camera, mounted the same way,
        // later shows 270 because its preview is mirrored.
        assertEquals(90, shadowOf(App.camera).getDisplayOrientation());
        click(R.id.ivSwitchCamera);
        assertEquals(1, App.cameraId);
        assertTrue(shadowOf(App.camera).isPreviewing());
        assertEquals(270, shadowOf(App.camera).getDisplayOrientation());
        // The front camera has neither zoom nor flash.
        assertEquals(View.GONE, activity.findViewById(R.id.sbZome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivSwitchFlash).getVisibility());
        click(R.id.ivSwitchCamera);
        assertEquals(0, App.cameraId);
        assertEquals(90, shadowOf(App.camera).getDisplayOrientation());
        // Back on the camera with zoom, the bar shows again and zooms.
        VSB bar = (VSB) activity.findViewById(R.id.sbZome);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(4);
        assertEquals(4, App.camera.getParameters().getZoom());
    }

    @Test
    public void flashButtonLightsAndEndsTheCameraTorch() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        openTab();
        // The first click lights the torch, with torchOn true and flash mode on; the second click
        // turns both off.
        click(R.id.ivSwitchFlash);
        assertTrue(App.torchOn);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, App.camera.getParameters().getFlashMode());
        click(R.id.ivSwitchFlash);
        assertFalse(App.torchOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, App.camera.getParameters().getFlashMode());
    }

    @Test
    public void withoutTheCameraPermissionTheTabAsksAndTheGrantPreviewsAtOnceAtTheSavedZoom() {
        // A camera id stored, as after the start's camera setup.
        App.adManager.editor.putInt(key(R.string.spZoomLevel), 25).putString(key(R.string.spBackCamID), "0").commit();
        // Without the camera permission, opening the tab requests it, gives the switch button no
        // listener and opens no camera.
        openTab();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.findViewById(R.id.ivSwitchCamera).hasOnClickListeners());
        assertNull(App.camera);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The camera grant goes through the same callback and request code as the phone-state
        // grant. The preview must start inside this callback, with no relaunch.
        activity.onRequestPermissionsResult(6, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        idle();
        assertTrue(shadowOf(App.camera).isPreviewing());
        assertEquals(25, App.camera.getParameters().getZoom());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sbZome).getVisibility());
        assertTrue(activity.findViewById(R.id.ivSwitchCamera).hasOnClickListeners());
        // Leaving the tab and coming back keeps the saved level.
        click(R.id.tvBasic);
        click(R.id.tvMagnifier);
        // After switching to another tab and back, the bar, the camera and the stored level all
        // still read 25, so leaving the tab neither resets nor overwrites the saved zoom.
        assertEquals(25, ((VSB) activity.findViewById(R.id.sbZome)).getProgress());
        assertEquals(25, App.camera.getParameters().getZoom());
        assertEquals(25, prefs().getInt(key(R.string.spZoomLevel), 0));
    }
}
