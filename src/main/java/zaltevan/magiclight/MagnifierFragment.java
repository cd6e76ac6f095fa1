/*
 * Shows a live camera preview in a SurfaceView with a zoom seek bar, a flash toggle and a button
 * to switch cameras. onCreateView inflates the layout, and initViews wires the views only when
 * camera permission is already held; otherwise permission is requested, and
 * onRequestPermissionsResult later wires the views and starts the preview. startPreview is the one
 * place a camera is opened: onResume, surfaceCreated, surfaceChanged and switchCamera all go
 * through it, and the inPreview flag turns repeat calls into no-ops until onPause or switchCamera
 * clears it. The open camera, its id and the torch state live in static fields of App, and the
 * zoom level is kept in shared preferences.
 */
package zaltevan.magiclight;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MagnifierFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;
	/**
	 * Index of the camera to open next, starting from App.defaultCameraId parsed as an int; it
	 * changes only after a preview has started.
	 */
	int cameraId = Integer.parseInt(App.defaultCameraId);
	/**
	 * Set once a preview is running, so the lifecycle and surface callbacks that fire one after
	 * another don't reopen the camera; onPause and switchCamera clear it.
	 */
	boolean inPreview = false;
	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		App.adManager.applyLanguage();
		rootView = inflater.inflate( R.layout.magnifier_fragment, container, false);
		initViews();
		return rootView;
	}

	void initViews(){
		// Views stay unwired when permission is missing; the permission result callback calls this
		// again once it is granted.
		if(checkCameraPermission()){
			surfaceView = (SurfaceView) rootView.findViewById(R.id.sfv);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			((SeekBar) rootView.findViewById(R.id.sbZome)).setProgress(App.adManager.preferences.getInt(getString(R.string.spZoomLevel), 1));
			(( SeekBar) rootView.findViewById(R.id.sbZome)).setOnSeekBarChangeListener(this);
			// The switch button gets a listener only when the device has more than one camera;
			// with a single camera it is hidden.
			if(Camera.getNumberOfCameras()>1){
				((ImageView) rootView.findViewById(R.id.ivSwitchCamera)).setOnClickListener(this);
			}else{
				((ImageView) rootView.findViewById(R.id.ivSwitchCamera)).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true when CAMERA is already granted; otherwise it requests it with request code 6
	 * and returns false, so the caller skips wiring until the result arrives.
	 */
	private boolean checkCameraPermission(){
		ArrayList<String> missingPermissions = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			missingPermissions.add(Manifest.permission.CAMERA);
		}
		if(!missingPermissions.isEmpty()){
			// Arrays.copyOf with String[].class turns the Object[] from toArray into the String[]
			// that requestPermissions takes.
			ActivityCompat.requestPermissions(getActivity(), Arrays.copyOf(missingPermissions.toArray(), missingPermissions.size(), String[].class), 6);
		}else {
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		App.logMessage("onRequestPermissionsResult", 1);
		// requestCode and grantResults are ignored; the permission state is read again directly.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			App.logMessage("onRequestPermissionsResult - Not Granted", 1);
		}else{
			// Cameras are configured only while both stored camera ids still hold "-1"; the views
			// are wired and the preview started whatever the ids.
			if(App.adManager.preferences.getString(getString(R.string.spFrontCamID), "-1").equals("-1")&&
					App.adManager.preferences.getString(getString(R.string.spBackCamID),"-1").equals("-1")){
				App.logMessage("onRequestPermissionsResult - Granted", 1);
				new CameraSetup().configureCameras(getContext());
			}
			initViews();
			startPreview(cameraId);
		}
	}

	/**
	 * Returns true only when a camera was opened and its preview started. It returns false early
	 * when there is no surface view yet, a preview is already running, the device lacks a camera
	 * (then main screen fragment 0 is selected) or the surface is still being created. A cId of -1
	 * means the current cameraId.
	 */
	boolean startPreview(int cId) {
		App.logMessage("startPreview", 1);
		if (surfaceView == null) {
			App.logMessage("startPreview - sfv= null", 1);
			return false;
		}
		if (inPreview) {
			App.logMessage("startPreview - inPreview", 1);
			return false;
		}
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			App.logMessage("startPreview - FEATURE_CAMERA", 1);
			((MainScreenActivity) getActivity()).selectFragment(0);
			return false;
		}
		if (surfaceHolder.isCreating()) {
			App.logMessage("startPreview - isCreating", 1);
			return false;
		}
		if (cId == -1) cId = cameraId;
		try {
			App.releaseCamera();
			App.camera = Camera.open(cId);
			// App.cameraId must be set before updateDisplayOrientation, which reads it to fetch
			// the camera info.
			App.cameraId = cId;
			updateDisplayOrientation();
			App.camera.setPreviewDisplay(surfaceHolder);
			Camera.Parameters cp = App.camera.getParameters();
			if (cp.isZoomSupported()) {
				rootView.findViewById(R.id.sbZome).setVisibility(View.VISIBLE);
				((SeekBar) rootView.findViewById(R.id.sbZome)).setMax(cp.getMaxZoom());
				cp.setZoom(App.adManager.preferences.getInt(getString(R.string.spZoomLevel), 1));
			} else {
				((SeekBar) rootView.findViewById(R.id.sbZome)).setVisibility(View.GONE);
			}
			// A failed setParameters is only tracked; the preview still starts with the camera's
			// own settings.
			try {
				App.camera.setParameters(cp);
			} catch (Exception e) {
				App.adManager.trackEvent("ex", "magnifier", "unable to set prameters=" + e.toString());
			}
			App.camera.startPreview();
			// The flash button is hidden when there are no flash modes or only "off"; the modes
			// are read back from the camera after the preview has started.
			List<String> flashModes = App.camera.getParameters().getSupportedFlashModes();
			if (flashModes == null || flashModes.isEmpty() || (flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
				((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setVisibility(View.GONE);
			} else {
				((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setVisibility(View.VISIBLE);
				((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setOnClickListener(this);
			}
			// cameraId and inPreview change only on success; after an exception both keep their
			// old values and false is returned.
			cameraId = cId;
			inPreview = true;
			return true;
		} catch (Exception e) {
			App.logMessage("startPreview - Exception\n" + e.toString(), 1);
		}
		return false;
	}

	/**
	 * Cycles through camera ids: with 3 cameras, id 2 wraps to 0 and id 0 goes to 1. The flash
	 * icon is reset and inPreview cleared first, or startPreview would return early.
	 */
	boolean switchCamera() {
		if (Camera.getNumberOfCameras() < 2)
			return false;
		((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setImageResource(R.drawable.flash_off);
		inPreview = false;
		if (cameraId == Camera.getNumberOfCameras() - 1) {
			return startPreview(0);
		} else {
			return startPreview(cameraId + 1);
		}
	}

	/**
	 * Works out the preview rotation for the current display rotation. Example: back camera with
	 * orientation 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; front camera with orientation
	 * 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
	 */
	private void updateDisplayOrientation() {
		int degrees = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(App.cameraId, cameraInfo);
		switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// front camera preview is mirrored
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		// The rotation is applied only when a camera is actually open.
		if (App.cameraId != -1 && App.camera != null) {
			App.camera.setDisplayOrientation(result);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setImageResource(R.drawable.flash_off);
		App.releaseCamera();
		inPreview = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		startPreview(cameraId);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivSwitchCamera) {
			switchCamera();
			App.adManager.trackEvent("user", "Magnifier","Camera Switched");
		} else {
			// Any click other than the switch button is handled as the flash button; torchOn takes
			// the value setCameraTorch returns, and the icon is set before that call.
			if (App.torchOn) {
				((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setImageResource(R.drawable.flash_off);
				App.torchOn = App.setCameraTorch(App.camera, false);
			} else {
				((ImageView) rootView.findViewById(R.id.ivSwitchFlash)).setImageResource(R.drawable.flash_on);
				App.torchOn = App.setCameraTorch(App.camera, true);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// When startPreview declines, for example because a preview is already running, the
		// current camera is pointed at this surface instead.
		if (!startPreview(cameraId)) {
			try {
				App.camera.setPreviewDisplay(surfaceHolder);
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// While a preview is running this call returns false at once.
		startPreview(cameraId);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Every change is committed to preferences and tracked; zoom reaches the camera only when
		// one is open and supports it, otherwise the seek bar is hidden, and any exception is
		// swallowed.
		App.adManager.editor.putInt(getString(R.string.spZoomLevel), progress).commit();
		App.adManager.trackEvent("user", "Magnifier","Zoom Changed");

		try {
			if(App.cameraId != -1 && App.camera!=null){
				Camera.Parameters p = App.camera.getParameters();
				if (p.isZoomSupported()) {
					p.setZoom(progress);
					App.camera.setParameters(p);
				}
			}else{
				((SeekBar) rootView.findViewById(R.id.sbZome)).setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {


	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


}
