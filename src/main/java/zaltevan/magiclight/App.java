/*
 * Holds the app-wide light state in static fields and switches the light on and off in one of
 * three ways. On API 23 and later, with flash hardware, it uses the CameraManager torch. Otherwise
 * it uses the legacy Camera flash with a running preview, or an on-screen flash layout kept lit by
 * a dim wake lock. turnOnFlash picks the path from noFlashHardware and the API level and records
 * the result in torchOn or screenFlashOn. turnOffFlash undoes whichever flag is set, so callers
 * pair the two rather than touching the camera themselves. turnOnFlash, setCameraTorch and
 * logMessage reach preferences through the adManager built in onCreate.
 */
package zaltevan.magiclight;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.ads.AdManager;

public class App extends Application {

    /**
     * Built in onCreate. turnOnFlash, setCameraTorch and logMessage read preferences or track
     * events through it, so they depend on Application.onCreate having run.
     */
    static AdManager adManager;
    protected static PowerManager.WakeLock wakeLock;
    /**
     * screenFlashOn is true while the on-screen fallback is shown, and turnOffFlash checks it
     * before anything else. While logDisabled is true, logMessage does nothing at all.
     */
    static boolean screenFlashOn, logDisabled;
    /**
     * Set only after a hardware torch has been lit on either camera path; cleared by turnOffFlash
     * and releaseCamera.
     */
    static boolean torchOn = false;
    /**
     * "-1" means no camera has been chosen. Any other value is passed as-is to CameraManager, or
     * parsed to an int for Camera.open on the legacy path.
     */
    static String torchCameraId = "-1";
    static Camera camera;
    /**
     * -1 marks that no legacy camera is held. releaseCamera resets this but leaves the camera
     * reference in place, so code must test cameraId rather than camera for null.
     */
    static int cameraId = -1;
    /**
     * The legacy id of the back camera, where the magnifier starts.
     */
    static String defaultCameraId = "0";
    /**
     * Set true in onCreate when FEATURE_CAMERA_FLASH is missing, and switched later by
     * turnOnFlash. While it is true, the legacy path shows the screen fallback instead of opening
     * a camera.
     */
    static boolean noFlashHardware;
    /**
     * Hidden holder, created once and reused whenever turnOnFlash gets no preview holder, so the
     * legacy preview always has a display attached before startPreview.
     */
    static SurfaceHolder sh;
    static String flashOnValue = "1";
    static String flashOffValue = "0";
    /**
     * torchMinApiLevel is API 23, where CameraManager.setTorchMode exists. The alert defaults are
     * stored values; PhoneCallReceiver adds 1 to each before use.
     */
    static int torchMinApiLevel = Build.VERSION_CODES.M, defaultAlertOnDuration = 3, defaultAlertOffDuration = 2, defaultAlertFrequency = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        adManager = new AdManager(this, new AppConfig(this), false, false , false);
        adManager.start();
        // Only this line sets noFlashHardware to true at startup; turnOnFlash may clear it or set
        // it again later.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            noFlashHardware = true;
    }

    /**
     * Returns true when some light ends up on, whether the torch or the screen fallback, and false
     * otherwise. Calls must go through this method so that torchOn and screenFlashOn stay in step
     * with the hardware for turnOffFlash.
     */
    static public boolean turnOnFlash(Context ctx, SurfaceHolder previewHolder){
        // A light that is already on makes this a no-op: no sound, no camera access.
        if(torchOn || screenFlashOn) return true;
        // The back camera preference wins over the front one. Only when neither is set does the
        // call return false, before the click sound plays.
        if(torchCameraId.equals("-1"))      // no camera chosen yet: take the configured back or front camera
            if(!adManager.preferences.getString(ctx.getString(R.string.spBackCamID), "-1").equals("-1"))
                torchCameraId = adManager.preferences.getString(ctx.getString(R.string.spBackCamID), "-1");
            else if(!adManager.preferences.getString(ctx.getString(R.string.spFrontCamID), "-1").equals("-1"))
                torchCameraId = adManager.preferences.getString(ctx.getString(R.string.spFrontCamID), "-1");
            else return false;

                ((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                // API 23+ with a flash goes through CameraManager; every other case falls through
                // to the legacy branch below.
                if (!noFlashHardware && Build.VERSION.SDK_INT >= torchMinApiLevel) {
                    CameraManager mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                    try {
                        // On success only torchOn changes. On an exception the error is logged and
                        // the state is left as it was.
                        mCameraManager.setTorchMode(torchCameraId, true);
                        torchOn = true;
                        return true;
                    } catch (Exception e) {
                        logMessage("CameraAccessException\n" + e.toString(), 1);
                        return false;
                    }
                } else {
                    // Only the activity can host the screen fallback. From any other context, such
                    // as the call receiver, the cast throws and the catch below decides.
                    MainScreenActivity m = null;
                    try{
                        m = (MainScreenActivity) ctx;
                        // A finishing activity cannot show the fallback, so the flag is cleared
                        // and the camera path is tried instead.
                        if (m.isFinishing()) noFlashHardware = false;
                    }catch(Exception e){
                        // For a non-activity context the camera is tried only if the device
                        // reports a flash; otherwise the call gives up.
                        if(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) noFlashHardware = false;
                        else return false;
                    }
                    if (noFlashHardware) {
                        if (!screenFlashOn)
                            try {
                                if (m == null || m.isFinishing()) return false;
                                m.findViewById(R.id.llOnScreenFlashAll).setVisibility(View.VISIBLE);
                                m.findViewById(R.id.sfvTorch).setVisibility(View.GONE);
                                PowerManager pm = ((PowerManager) m.getSystemService(Context.POWER_SERVICE));
                                // The dim wake lock keeps the screen on while the fallback shows;
                                // turnOffFlash releases it.
                                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
                                wakeLock.acquire();
                                screenFlashOn = true;
                            } catch (Exception e) {
                                return false;
                            }
                        return true;
                    } else {
                        try {
                            // A non-numeric id throws here and reaches the catch with cameraId
                            // unchanged.
                            int legacyCameraId = Integer.parseInt(torchCameraId);
                            // A different camera that is already open is released first, so at
                            // most one legacy camera is held.
                            if (camera != null && cameraId != legacyCameraId) releaseCamera();
                            // After releaseCamera the camera field still points to the released
                            // object, so the cameraId == -1 test is what forces a fresh open.
                            if(camera == null || cameraId == -1) camera = Camera.open(legacyCameraId);
                            cameraId = legacyCameraId;
                            if (camera != null && setCameraTorch(camera, true)) {
                                if(previewHolder == null && sh == null){
                                    sh = new SurfaceView(ctx, null, 0).getHolder();
                                    sh.addCallback(new SurfaceHolder.Callback() {
                                        @Override
                                        public void surfaceCreated(SurfaceHolder holder) {

                                        }

                                        @Override
                                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                                        }

                                        @Override
                                        public void surfaceDestroyed(SurfaceHolder holder) {

                                        }
                                    });
                                    sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                                }
                                // The caller's holder, for example the activity's torch surface,
                                // takes precedence over the hidden one. torchOn is set only once
                                // startPreview has returned.
                                if(previewHolder != null) camera.setPreviewDisplay(previewHolder);
                                else camera.setPreviewDisplay(sh);
                                camera.startPreview();
                                torchOn = true;
                                return true;
                            } else if (m == null || m.isFinishing()) return false;
                            else {
                                // The camera opened but offers no torch or on mode, so the app
                                // switches to the screen fallback. Setting noFlashHardware makes
                                // later calls go straight to it.
                                noFlashHardware = true;
                                m.findViewById(R.id.llOnScreenFlashAll).setVisibility(View.VISIBLE);
                                m.findViewById(R.id.sfvTorch).setVisibility(View.GONE);
                                screenFlashOn = true;
                                return true;
                            }
                        } catch (Exception e) {
                            // cameraId still -1 means the failure came before the id was recorded,
                            // typically in Camera.open, so the user is told the camera is busy.
                            // Otherwise the half-set-up camera is released.
                            if (cameraId == -1)
                                try {
                                    Toast.makeText(ctx, ctx.getString(R.string.cameraBusy), Toast.LENGTH_LONG).show();
                                } catch (Exception e_) {
                                }
                            else releaseCamera();
                            return false;
                        }
                    }
                }
    }

    /**
     * Turns off whichever light turnOnFlash lit. On the legacy path, release decides whether the
     * camera is closed or kept open with its flash off. Returns false only when CameraManager
     * throws.
     */
    static boolean turnOffFlash(Context ctx, boolean release){
        ((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        if(screenFlashOn){
            screenFlashOn = false;
            try {
                MainScreenActivity m = (MainScreenActivity) ctx;
                m.findViewById(R.id.llOnScreenFlashAll).setVisibility(View.GONE);
                m.findViewById(R.id.sfvTorch).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            // the screen flash fallback after a failed camera torch holds no wake lock
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }else if (Build.VERSION.SDK_INT >= torchMinApiLevel) {

            // On API 23+ the torch is switched off through CameraManager even if it was never lit.
            // torchOn is cleared before the call, so it stays off even if the call throws.
            CameraManager mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            torchOn = false;
            try {
                mCameraManager.setTorchMode(torchCameraId, false);
                return true;
            } catch (Exception e) {
                logMessage("CameraAccessException\n" + e.toString(), 1);
                return false;
            }
        } else {

            // Nothing is lit on the legacy path, so the only work left is closing an open camera
            // when asked.
            if(!torchOn && ! screenFlashOn){
                if(release) if(cameraId != -1) releaseCamera();
                return true;
            }
            try {
                torchOn = false;
                if (release) releaseCamera();
                else {
                    // Keeping the camera open with flash mode off lets the call alert blink
                    // without reopening the camera for each pulse.
                    Camera.Parameters parms = camera.getParameters();
                    if (parms.getFlashMode() != null) {
                        parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parms);
                    }
                }
            } catch (Exception e) {
                // Any failure releases the camera, so the next turnOnFlash reopens it from
                // scratch.
                releaseCamera();
            }
        }
        return true;
    }

    /**
     * Resets cameraId and torchOn even when there was nothing to release, and swallows release
     * errors.
     */
    static void releaseCamera() {
        if (cameraId != -1 && camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
            }
        }
        cameraId = -1;
        torchOn = false;
    }

    /**
     * Maps a slider value to seconds in three linear pieces. For example, 3 gives 0.3, 15 gives 15
     * - 9 = 6, and 25 gives 2*25 - 28 = 22. Zero or negative values give 0.
     */
    static float toDurationScale(float x) {
        if (x <= 0) return 0;
        if (x < 10) return x / 10;
        if (x < 20) return x - 9;
        return 2 * x - 28;
    }

    /**
     * Returns true only when on was requested and the parameters were applied. Turning the flash
     * off returns false even when it succeeds.
     */
    static boolean setCameraTorch(Camera camera, boolean on) {
        Camera.Parameters parms = camera.getParameters();

        List<String> strings = parms.getSupportedFlashModes();
        // No flash modes, or only "off", means there is no usable flash, and the parameters are
        // not touched.
        if (strings == null || strings.isEmpty() || (strings.size() == 1 && strings.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            return false;
        }
        // Torch mode is preferred over on mode. For example, supported modes ["off", "on"] give
        // FLASH_MODE_ON, and ["off", "red-eye"] return false.
        if (!on) parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        else if (strings.contains(Camera.Parameters.FLASH_MODE_TORCH))
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        else if (strings.contains(Camera.Parameters.FLASH_MODE_ON))
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        else return false;

        try {
            camera.setParameters(parms);
        } catch (Exception e) {
            adManager.trackEvent("ex", "App", "turnFlashOn unable to set prameters=" + e.toString());
            return false;
        }
        return on;
    }

    /**
     * Severities 1 to 5 map to error, debug, info, verbose and warn under the tag "bbb".
     */
    static void logMessage(String msg, int sevirity) {
        if (!logDisabled) {
            if(sevirity == 1) Log.e("bbb", msg);
            else if(sevirity == 2) Log.d("bbb", msg);
            else if(sevirity == 3) Log.i("bbb", msg);
            else if(sevirity == 4) Log.v("bbb", msg);
            else if(sevirity == 5) Log.w("bbb", msg);
            else if(sevirity == 0) {adManager.editor.putString(adManager.context.getString(R.string.spLog), "").commit();}
            // Every message, whatever its severity, is prepended to the stored log, so the newest
            // entry comes first. Severity 0 first clears the log, leaving only this message. Each
            // call writes synchronously with commit.
            adManager.editor.putString(adManager.context.getString(R.string.spLog)
                    , msg + "\n" + adManager.preferences.getString(adManager.context.getString(R.string.spLog) , "")
            ).commit();
        }
    }
}
