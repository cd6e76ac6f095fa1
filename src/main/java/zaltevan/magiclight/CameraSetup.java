/*
 * Finds the first front-facing and the first back-facing camera that have a flash, and stores
 * their IDs and the number found. When exactly one was found, it also stores the flash mode that
 * selects it. Below Lollipop, configureCameras opens each candidate camera through the old Camera
 * API to read its flash modes; from Lollipop on it hands off to configureCameras21, which reads
 * CameraCharacteristics without opening any camera. Results go through App.adManager.editor under
 * keys from string resources. Nothing is written for a side with no flash camera, so an ID stored
 * earlier for that side is kept.
 */
package zaltevan.magiclight;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.List;

public class CameraSetup {


    void configureCameras(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // -1 marks a side not yet found; camCount ends between 0 and 2.
            int backCamId = -1, frontCamId = -1, camCount = 0;

            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();

            for (int i = 0; i < numberOfCameras; i++) {

                Camera.getCameraInfo(i, info);

                // A camera is probed only while its side is still unfound, so the lowest-index
                // flash camera wins on each side. Any camera that is not front-facing counts as
                // back.
                if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCamId == -1) || (!(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && backCamId == -1)) {

                    Camera c;
                    try {
                        // Camera.open throws a RuntimeException when the camera cannot be opened.
                        c = Camera.open(i);
                    } catch (RuntimeException e) {
                        // Held by another app: this camera is skipped and the others are probed.
                        App.logMessage("configureCameras - Exception" + "\n" + e.toString(), 1);
                        continue;
                    }
                    Camera.Parameters par = c.getParameters();
                    List<String> flashModes = par.getSupportedFlashModes();

                    // A camera counts as having a flash unless its mode list is null, empty, or
                    // only off. For example, [off] fails and [off, torch] passes.
                    if (flashModes != null && !flashModes.isEmpty() && !(flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                        if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
                            frontCamId = i;
                        else
                            backCamId = i;

                        // Released in both branches so the next camera can be opened.
                        c.release();
                    } else
                        c.release();


                }
            }

            if (frontCamId != -1) {
                camCount++;
                // This put has no commit of its own; the commit after the spCamCount put below, on
                // the same editor, follows it.
                App.adManager.editor.putString(context.getString(R.string.spFrontCamID), "" + frontCamId);
            }

            if (backCamId != -1) {
                camCount++;
                App.adManager.editor.putString(context.getString(R.string.spBackCamID), "" + backCamId);
            }

            App.adManager.editor.putInt(context.getString(R.string.spCamCount), camCount).commit();

            // With both sides found, the flash mode is left as stored, which keeps the user's
            // spinner choice.
            if (backCamId != -1 && frontCamId != -1) {

            } else {
                if (backCamId != -1) {
                    // With exactly one side found, the mode is pinned to it: 0 when only a back
                    // camera was found, 1 when only a front one. With none found, nothing is
                    // stored.
                    App.adManager.editor.putInt(context.getString(R.string.spFlashMode), 0).commit();
                }
                if (frontCamId != -1) {
                    App.adManager.editor.putInt(context.getString(R.string.spFlashMode), 1).commit();
                }


            }

        } else
            configureCameras21(context);


    }


    /**
     * Returns camCount (0 to 2) and stores the same keys as configureCameras. Here each put
     * commits on its own.
     */
    int configureCameras21(Context context) {

        String backCamId = "-1", frontCamId = "-1";
        int camCount = 0;

        // The camera2 classes exist only from Lollipop on; below that the method returns 0 and
        // stores nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            try {

                for (String camId : manager.getCameraIdList()) {

                    CameraCharacteristics chars = manager.getCameraCharacteristics(camId);

                    // Unboxes the Integer. A null facing or flash value throws, and the catch
                    // below ends the whole scan.
                    int lensFacing = chars.get(CameraCharacteristics.LENS_FACING);


                    // The first front camera with a flash is kept; later ones are ignored because
                    // the ID is no longer -1.
                    if (frontCamId.equals("-1") && lensFacing == CameraCharacteristics.LENS_FACING_FRONT && chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        frontCamId = camId;
                    }

                    // remember the first back camera that has a flash
                    if (backCamId.equals("-1") && lensFacing == CameraCharacteristics.LENS_FACING_BACK && chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                        backCamId = camId;

                }

                if (!frontCamId.equals("-1")) {
                    camCount++;
                    App.adManager.editor.putString(context.getString(R.string.spFrontCamID), frontCamId).commit();

                }
                if (!backCamId.equals("-1")) {
                    camCount++;
                    App.adManager.editor.putString(context.getString(R.string.spBackCamID), backCamId).commit();
                }

                App.adManager.editor.putInt(context.getString(R.string.spCamCount), camCount).commit();

                // Same rule as the older path: the flash mode is pinned only when exactly one side
                // was found.
                if (backCamId.equals("-1") || frontCamId.equals("-1")) {
                    if (!backCamId.equals("-1")) {
                        App.adManager.editor.putInt(context.getString(R.string.spFlashMode), 0).commit();
                    }
                    if (!frontCamId.equals("-1")) {
                        App.adManager.editor.putInt(context.getString(R.string.spFlashMode), 1).commit();
                    }

                }


            } catch (Exception e) {
                // An exception during the scan stores nothing and returns 0. One during the writes
                // leaves the earlier commits in place.
                App.logMessage("configureCameras21 - Exception" + "\n" + e.toString(), 1);
            }

        }
        return camCount;
    }
}
