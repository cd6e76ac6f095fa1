/*
 * Runs a torch screen with four modes (off as 0, steady on, timed flashing, and light-sensor
 * driven auto) plus an on-screen colour flash whose red, green and blue come from three seek bars.
 * The active mode lives in shared preferences under spCurrentTorchMode. setTorchMode writes it,
 * redraws every button from scratch and starts the mode's driver: App.turnOnFlash for steady, a
 * background AsyncTask loop for flashing, and a light-sensor listener for auto. The flash loop and
 * the sensor callback reread that stored mode and the stored settings on every pass, so seek-bar
 * writes take effect without restarting them. A static taskGeneration counter lets a newer loop or
 * stopTorch retire an older loop.
 */
package zaltevan.magiclight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Flash Fragment
 */

public class TorchFragment extends Fragment implements SensorEventListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private View rootView;
	private MainScreenActivity activity;
	/**
	 * Handed to App.turnOnFlash by every path that lights the torch: steady mode, the flash loop
	 * and auto mode.
	 */
	SurfaceHolder surfaceHolder;

	/**
	 * Mode codes stored in preferences; 0 means off, and -1 is passed to setTorchMode to mean
	 * "redraw the stored mode", so none of these may be 0 or -1.
	 */
	final int modeOn = 1;
	final int modeFlash = 2;
	final int modeAuto = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must exist before setupViews runs, because every wiring step looks views up
		// through it.
		App.releaseCamera();
		rootView = inflater.inflate(R.layout.torch_fragment, container, false);

		setupViews();

		return rootView;
	}

	void setupViews() {
		// The cast assumes the host is always a MainScreenActivity; every later preference key is
		// resolved through this reference.
		activity = (MainScreenActivity) getActivity();

		App.noFlashHardware = false;

		//Listen clicks;
		rootView.findViewById(R.id.ivButtonFlash).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonOn).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonOff).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonAuto).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonSettings).setOnClickListener(this);

		// With more than one camera, the switch-camera button gets a listener but starts hidden
		// (setTorchMode shows it in on, flash and auto modes) and the flash-type toggle is hidden.
		// With one camera or none, only the flash-type toggle is wired.
		App.logMessage("camCount = " + App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0), 1);
		if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
			rootView.findViewById(R.id.ivSwitchCamera).setOnClickListener(this);
			((ImageView) rootView.findViewById(R.id.ivSwitchCamera)).setVisibility(View.GONE);
			((ImageView) rootView.findViewById(R.id.ivFlashType)).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.ivFlashType).setOnClickListener(this);
		}

		rootView.findViewById(R.id.ivButtonShare).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonRate).setOnClickListener(this);
		rootView.findViewById(R.id.ivButtonPrivacyPolicy).setOnClickListener(this);

		// Both calls pass -1 so the stored fragment state and stored torch mode are redrawn
		// without writing anything back; they need rootView, activity and the listeners above to
		// be ready.
		updateFragmentVisibility(-1);
		setTorchMode(-1);

		// get(0) throws when the device has no light sensor; the exception is swallowed and the
		// seek bar keeps its layout maximum.
		try {
			SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			Sensor mLight = sensorManager.getSensorList(Sensor.TYPE_LIGHT).get(0);
			((SeekBar) rootView.findViewById(R.id.sbLightLevel)).setMax((int) (mLight.getMaximumRange()));
		} catch (Exception ignored) {
		}

		//onscreen flash
		rootView.findViewById(R.id.llOnScreenFlash).setOnClickListener(this);
		// Each channel defaults to 255, so with nothing stored the screen flash is white.
		rootView.findViewById(R.id.llOnScreenFlashAll).setBackgroundColor(Color.rgb(
				App.adManager.preferences.getInt(getString(R.string.spRed), 255),
				App.adManager.preferences.getInt(getString(R.string.spGreen), 255),
				App.adManager.preferences.getInt(getString(R.string.spBlue), 255)));

		// Labels use integer percent of 255, e.g. 128 gives 12800 / 255 = 50%.
		int color = App.adManager.preferences.getInt(getString(R.string.spRed), 255);
		((SeekBar) rootView.findViewById(R.id.sbRed)).setProgress(color);
		((TextView) rootView.findViewById(R.id.tvRed)).setText((color * 100 / 255) + "%");
		color = App.adManager.preferences.getInt(getString(R.string.spGreen), 255);
		((SeekBar) rootView.findViewById(R.id.sbGreen)).setProgress(color);
		((TextView) rootView.findViewById(R.id.tvGreen)).setText((color * 100 / 255) + "%");
		color = App.adManager.preferences.getInt(getString(R.string.spBlue), 255);
		((SeekBar) rootView.findViewById(R.id.sbBlue)).setProgress(color);
		((TextView) rootView.findViewById(R.id.tvBlue)).setText((color * 100 / 255) + "%");
		((SeekBar) rootView.findViewById(R.id.sbRed)).setOnSeekBarChangeListener(this);
		((SeekBar) rootView.findViewById(R.id.sbGreen)).setOnSeekBarChangeListener(this);
		((SeekBar) rootView.findViewById(R.id.sbBlue)).setOnSeekBarChangeListener(this);

		//FLASH handling
		SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.sfvTorch);
		// The callbacks are left empty; the holder is kept only so it can be passed to
		// App.turnOnFlash.
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

			}
		});
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void onClick(View v) {
		// Settings is handled before the switch and returns, so it never reaches the torch cases.
		if (v.getId() == R.id.ivButtonSettings) {
			activity.showFragment(new SettingsFragment(), true, true);
			return;
		}
		switch (v.getId()) {
			// The torch goes to off first, so the following setTorchMode(modeOn) differs from the
			// stored mode and is not skipped. The id then toggles: if it matches the stored front
			// id it becomes the back id, otherwise the front id. From flash or auto this always
			// ends in steady on.
			case R.id.ivSwitchCamera:
				setTorchMode(0);
				if (App.torchCameraId.equals(App.adManager.preferences.getString(activity.getString(R.string.spFrontCamID), "1"))) {
					App.torchCameraId = (App.adManager.preferences.getString(activity.getString(R.string.spBackCamID), "1"));
				} else {
					App.torchCameraId = (App.adManager.preferences.getString(activity.getString(R.string.spFrontCamID), "0"));
				}
				setTorchMode(modeOn);
				break;
			case R.id.llOnScreenFlash:
				// Tapping the full-screen colour ends the screen flash, as Back does.
				setTorchMode(0);
				break;
			// Allowed only when the device reports a camera flash. It flips App.noFlashHardware
			// and the icon between hardware flash and screen flash, then forces off so the next
			// mode starts on the new kind of light.
			case R.id.ivFlashType:
				if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					if (App.noFlashHardware) {
						((ImageView) rootView.findViewById(R.id.ivFlashType)).setImageResource(R.drawable.flash);
						App.noFlashHardware = false;
					} else {
						((ImageView) rootView.findViewById(R.id.ivFlashType)).setImageResource(R.drawable.screen);
						App.noFlashHardware = true;
					}
					setTorchMode(0);
					App.adManager.trackEvent("user", "Torch", "Switch Flash");
				} else {
					App.adManager.showMessage(activity, getString(R.string.noFlash), getString(R.string.noFlashMessage), false);
				}
				break;
			case R.id.ivButtonInviteFriends:
				App.adManager.trackEvent("marketing", "Marketing", "Invite Friends preesed");
				break;
			case R.id.ivButtonShare:
				App.adManager.shareApp();
				App.adManager.trackEvent("marketing", "Marketing", "Share preesed");
				break;
			case R.id.ivButtonRate:
				App.adManager.rateApp(activity, false);
				App.adManager.trackEvent("marketing", "Marketing", "Rate preesed");
				break;
			case R.id.ivButtonPrivacyPolicy:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example")));
				break;
			// Flash, On and Auto change mode only when ensureCameraPermission returns true; after
			// a permission request the user must tap again. Off needs no permission.
			case R.id.ivButtonFlash:
				if (ensureCameraPermission()) {
					setTorchMode(modeFlash);
					App.adManager.trackEvent("user", "Torch", "Flash");
				}
				break;
			case R.id.ivButtonOn:
				if (ensureCameraPermission()) {
					setTorchMode(modeOn);
					App.adManager.trackEvent("user", "Torch", "On");
				}
				break;
			case R.id.ivButtonOff:
				setTorchMode(0);
				App.adManager.trackEvent("user", "Torch", "Off");
				break;
			case R.id.ivButtonAuto:
				if (ensureCameraPermission()) {
					setTorchMode(modeAuto);
					App.adManager.trackEvent("user", "Torch", "Auto");
				}
				break;
		}
	}

	/**
	 * Checks the CAMERA permission only below App.torchMinApiLevel; at or above that level it
	 * returns true without checking. It returns false when a request was sent, and the grant
	 * arrives later through the permission callback.
	 */
	private boolean ensureCameraPermission() {
		ArrayList<String> list = new ArrayList<>();
		if (Build.VERSION.SDK_INT < App.torchMinApiLevel
				&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			list.add(Manifest.permission.CAMERA);
		}

		if (list.isEmpty()) {
			return true;
		} else {
			// Converts the Object[] from toArray into the String[] that requestPermissions takes.
			String[] permissions = Arrays.copyOf(list.toArray(), list.size(), String[].class);
			// Request code 6. The result comes back to onRequestPermissionsResult below.
			ActivityCompat.requestPermissions(getActivity(), permissions, 6);
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
				  String permissions[],
				  int[] grantResults) {
		// The request code and grantResults are ignored; the permission is checked again directly
		// and the method stops if it is still missing.
		if (Build.VERSION.SDK_INT < App.torchMinApiLevel
				&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Camera ids are configured only while both stored ids still hold the "-1" default, so
		// CameraSetup runs once, after the first grant. The tapped mode is not reapplied here.
		if (App.adManager.preferences.getString(getString(R.string.spFrontCamID), "-1").equals("-1")
				&& App.adManager.preferences.getString(getString(R.string.spBackCamID), "-1").equals("-1")) {
			CameraSetup cameraSetup = new CameraSetup();
			cameraSetup.configureCameras(getContext());
		}
	}

	/**
	 * Static, so it is shared by every instance and every running loop. Each increment, by
	 * startFlashLoop or stopTorch, makes any loop started earlier see a mismatch and exit after
	 * its current sleep.
	 */
	static volatile int taskGeneration = 0;
	/**
	 * Reselecting the stored mode returns at once. -1 never matches, because only real modes are
	 * ever stored, so it redraws the stored mode without storing anything. The light sensor is
	 * released before anything else when auto is left. The mode is committed synchronously before
	 * the drivers start, because startFlashLoop and flashLoop both require the stored value to be
	 * modeFlash.
	 */
	void setTorchMode(int newTorchMode) {
		int prevMode = App.adManager.preferences.getInt(activity.getString(R.string.spCurrentTorchMode), 0);
		if (newTorchMode == prevMode) {
			return;
		}
		if (prevMode == modeAuto) {
			unregisterLightSensor();
		}
		if (newTorchMode != -1) {
			App.adManager.editor.putInt(activity.getString(R.string.spCurrentTorchMode), newTorchMode).commit();
		} else {
			newTorchMode = prevMode;
		}
		//reset button visuals
		rootView.findViewById(R.id.llOnScreenFlashAll).setVisibility(View.GONE);
		((ImageView) rootView.findViewById(R.id.ivTorch)).setImageResource(R.drawable.torch_off);
		((ImageView) rootView.findViewById(R.id.ivButtonFlash)).setImageResource(R.drawable.button_off);
		((ImageView) rootView.findViewById(R.id.ivButtonOn)).setImageResource(R.drawable.button_off);
		((ImageView) rootView.findViewById(R.id.ivButtonOff)).setImageResource(R.drawable.button_off);
		((ImageView) rootView.findViewById(R.id.ivButtonAuto)).setImageResource(R.drawable.button_off);
		((TextView) rootView.findViewById(R.id.tvFlash)).setTextColor(getResources().getColor(R.color.button_off));
		((TextView) rootView.findViewById(R.id.tvOn)).setTextColor(getResources().getColor(R.color.button_off));
		((TextView) rootView.findViewById(R.id.tvOff)).setTextColor(getResources().getColor(R.color.button_off));
		((TextView) rootView.findViewById(R.id.tvAuto)).setTextColor(getResources().getColor(R.color.button_off));
		// All settings panels and the switch button are hidden here, so each case below shows only
		// its own pieces. Leaving flash needs no explicit stop: the loop sees the stored mode
		// change and exits.
		rootView.findViewById(R.id.lLFlashSettings).setVisibility(View.GONE);
		rootView.findViewById(R.id.lLAutoSettings).setVisibility(View.GONE);
		rootView.findViewById(R.id.lLTorchSettings).setVisibility(View.GONE);
		if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
			rootView.findViewById(R.id.ivSwitchCamera).setVisibility(View.GONE);
		}
		//override buttons based on new mode
		switch (newTorchMode) {
			case 0://off
				((ImageView) rootView.findViewById(R.id.ivButtonOff)).setImageResource(R.drawable.button_on);
				((TextView) rootView.findViewById(R.id.tvOff)).setTextColor(getResources().getColor(R.color.button_on));
				// The loop's off step passes false here, while an explicit off passes true.
				App.turnOffFlash(activity, true);
				break;
			case modeOn:
				((ImageView) rootView.findViewById(R.id.ivTorch)).setImageResource(R.drawable.torch_on);
				((ImageView) rootView.findViewById(R.id.ivButtonOn)).setImageResource(R.drawable.button_on);
				((TextView) rootView.findViewById(R.id.tvOn)).setTextColor(getResources().getColor(R.color.button_on));
				if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
					rootView.findViewById(R.id.ivSwitchCamera).setVisibility(View.VISIBLE);
				}
				App.turnOnFlash(activity, surfaceHolder);
				break;
			// Each seek bar holds the stored step minus one, e.g. the default 10 is shown as
			// progress 9. onProgressChanged adds the one back. Listeners are attached after
			// setProgress.
			case modeFlash:
				((ImageView) rootView.findViewById(R.id.ivTorch)).setImageResource(R.drawable.torch_on);
				((ImageView) rootView.findViewById(R.id.ivButtonFlash)).setImageResource(R.drawable.button_on);
				((TextView) rootView.findViewById(R.id.tvFlash)).setTextColor(getResources().getColor(R.color.button_on));
				((LinearLayout) rootView.findViewById(R.id.lLFlashSettings)).setVisibility(View.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.lLTorchSettings)).setVisibility(View.VISIBLE);
				((SeekBar) rootView.findViewById(R.id.sbOnDuration)).setProgress(App.adManager.preferences.getInt(getString(R.string.spFlashOnDuration), 10) - 1);
				((SeekBar) rootView.findViewById(R.id.sbOnDuration)).setOnSeekBarChangeListener(this);
				((SeekBar) rootView.findViewById(R.id.sbOffDuration)).setProgress(App.adManager.preferences.getInt(getString(R.string.spFlashOffDuration), 10) - 1);
				((SeekBar) rootView.findViewById(R.id.sbOffDuration)).setOnSeekBarChangeListener(this);
				((TextView) rootView.findViewById(R.id.tvOnDuration)).setText(App.toDurationScale(App.adManager.preferences.getInt(getString(R.string.spFlashOnDuration), 10)) + "s");
				((TextView) rootView.findViewById(R.id.tvOffDuration)).setText(App.toDurationScale(App.adManager.preferences.getInt(getString(R.string.spFlashOffDuration), 10)) + "s");
				if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
					rootView.findViewById(R.id.ivSwitchCamera).setVisibility(View.VISIBLE);
				}
				// Called last so the loop starts after the mode is committed and the duration bars
				// are restored.
				startFlashLoop();
				break;
			case modeAuto:
				((ImageView) rootView.findViewById(R.id.ivTorch)).setImageResource(R.drawable.torch_on);
				((ImageView) rootView.findViewById(R.id.ivButtonAuto)).setImageResource(R.drawable.button_on);
				((TextView) rootView.findViewById(R.id.tvAuto)).setTextColor(getResources().getColor(R.color.button_on));
				((LinearLayout) rootView.findViewById(R.id.lLAutoSettings)).setVisibility(View.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.lLTorchSettings)).setVisibility(View.VISIBLE);
				if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
					rootView.findViewById(R.id.ivSwitchCamera).setVisibility(View.VISIBLE);
				}

				// The default threshold is one tenth of the sensor's maximum range, e.g. a 10000
				// range gives 1000. It stays 10 if the sensor lookup throws, and a range below 10
				// truncates to 0, which is replaced by 5.
				int defaultLightLevel = 10;
				try {
					SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
					Sensor mLight = sensorManager.getSensorList(Sensor.TYPE_LIGHT).get(0);
					defaultLightLevel = (int) (mLight.getMaximumRange() / 10);
				} catch (Exception ignored) {
				}
				if (defaultLightLevel < 1) {
					defaultLightLevel = 5;
				}
				((SeekBar) rootView.findViewById(R.id.sbLightLevel)).setProgress(
						App.adManager.preferences.getInt(getString(R.string.spLightLevel), defaultLightLevel));
				((SeekBar) rootView.findViewById(R.id.sbLightLevel)).setOnSeekBarChangeListener(this);
				((SeekBar) rootView.findViewById(R.id.sbCheckFrequency)).setProgress(App.adManager.preferences.getInt(getString(R.string.spCheckFrequency), 1));
				((SeekBar) rootView.findViewById(R.id.sbCheckFrequency)).setOnSeekBarChangeListener(this);
				((TextView) rootView.findViewById(R.id.tvLightLevel)).setText(App.adManager.preferences.getInt(getString(R.string.spLightLevel), defaultLightLevel) + "");
				((TextView) rootView.findViewById(R.id.tvCheckFrequency)).setText(App.adManager.preferences.getInt(getString(R.string.spCheckFrequency), 1) + "");

				// Registered after the seek bars are restored, so events use the stored threshold
				// and check frequency.
				registerLightSensor();
				break;
		}
	}

	/**
	 * The generation is bumped even when no loop starts, so this also ends a running loop after
	 * flash mode is left. A new task starts only while the activity is alive and the stored mode
	 * is flash. From the duration bars this restarts at once with the new timing.
	 */
	private boolean startFlashLoop() {
		taskGeneration++;
		if (!activity.isFinishing() && App.adManager.preferences.getInt(activity.getString(R.string.spCurrentTorchMode), 0) == modeFlash) {
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... strings) {
					return flashLoop(strings);
				}

				@Override
				protected void onProgressUpdate(String... values) {
					handleProgress(values);
				}

				protected String flashLoop(String... strings) {
					float time;
					// The generation is read when the background work begins, not when the task is
					// created.
					int myGeneration = taskGeneration;
					while (myGeneration == taskGeneration
							&& !activity.isFinishing()
							&& App.adManager.preferences.getInt(activity.getString(R.string.spCurrentTorchMode), 0) == modeFlash) {
						App.logMessage("wile = ", 3);
						// Alternates by the current light state. If the torch or screen flash is
						// lit it publishes "off" and sleeps the off duration; otherwise it
						// publishes "on" and sleeps the on duration. Starting dark, the sequence
						// is on, on-sleep, off, off-sleep, and so on.
						if (App.torchOn || App.screenFlashOn) {
							publishProgress("off");
							time = App.toDurationScale(App.adManager.preferences.getInt(activity.getString(R.string.spFlashOffDuration), 10));
						} else {
							publishProgress("on");
							time = App.toDurationScale(App.adManager.preferences.getInt(activity.getString(R.string.spFlashOnDuration), 10));
						}
						try {
							// Seconds from App.toDurationScale become milliseconds, truncated,
							// e.g. 0.5 gives 500. An interrupt just ends the sleep early and the
							// loop conditions are checked again.
							Thread.sleep((int) (time * 1000));
						} catch (InterruptedException e) {
						}
					}
					return "end";
				}

				// Runs on the UI thread as onProgressUpdate. Any value other than "off" lights the
				// torch.
				protected void handleProgress(String... values) {
					super.onProgressUpdate(values);
					App.logMessage("result = " + values[0], 3);
					if (values[0].equals("off")) {
						App.turnOffFlash(activity, false);
					} else {
						App.turnOnFlash(activity, surfaceHolder);
					}
				}
			}.execute("");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 reapplies the stored fragment value, and passing the stored value itself does nothing;
	 * the new value is not saved here. Value 0 hides the flash and auto frames and drops an active
	 * flash or auto mode to off. Any other value shows the flash frame, and the auto frame only on
	 * devices with a light sensor.
	 */
	void updateFragmentVisibility(int newValue) {
		int oldValue = App.adManager.preferences.getInt(activity.getString(R.string.spCurrentFragment), 0);
		if (activity != null && newValue != oldValue) {
			if (newValue == -1) {
				newValue = oldValue;
			}
			if (newValue == 0) {
				rootView.findViewById(R.id.flAuto).setVisibility(View.GONE);
				rootView.findViewById(R.id.flFlash).setVisibility(View.GONE);
				int currentTorchMode = App.adManager.preferences.getInt(activity.getString(R.string.spCurrentTorchMode), 0);
				if (currentTorchMode == modeFlash || currentTorchMode == modeAuto) {
					setTorchMode(0);
				}
			} else {
				if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
					rootView.findViewById(R.id.flAuto).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.flAuto).setVisibility(View.GONE);
				}
				rootView.findViewById(R.id.flFlash).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int color;
		switch (seekBar.getId()) {
			case R.id.sbRed:
				// Each colour bar commits its own channel, then rebuilds the background from all
				// three stored channels so the other two keep their values.
				App.adManager.editor.putInt(getString(R.string.spRed), progress).commit();
				((LinearLayout) rootView.findViewById(R.id.llOnScreenFlashAll)).setBackgroundColor(Color.rgb(
						App.adManager.preferences.getInt(getString(R.string.spRed), 255),
						App.adManager.preferences.getInt(getString(R.string.spGreen), 255),
						App.adManager.preferences.getInt(getString(R.string.spBlue), 255)));
				color = progress;
				((TextView) rootView.findViewById(R.id.tvRed)).setText((color * 100 / 255) + "%");
				break;
			case R.id.sbGreen:
				color = progress;
				App.adManager.editor.putInt(getString(R.string.spGreen), progress).commit();
				((LinearLayout) rootView.findViewById(R.id.llOnScreenFlashAll)).setBackgroundColor(Color.rgb(
						App.adManager.preferences.getInt(getString(R.string.spRed), 255),
						App.adManager.preferences.getInt(getString(R.string.spGreen), 255),
						App.adManager.preferences.getInt(getString(R.string.spBlue), 255)));
				((TextView) rootView.findViewById(R.id.tvGreen)).setText((color * 100 / 255) + "%");
				break;
			case R.id.sbBlue:
				color = progress;
				App.adManager.editor.putInt(getString(R.string.spBlue), progress).commit();
				((LinearLayout) rootView.findViewById(R.id.llOnScreenFlashAll)).setBackgroundColor(Color.rgb(
						App.adManager.preferences.getInt(getString(R.string.spRed), 255),
						App.adManager.preferences.getInt(getString(R.string.spGreen), 255),
						App.adManager.preferences.getInt(getString(R.string.spBlue), 255)));
				((TextView) rootView.findViewById(R.id.tvBlue)).setText((color * 100 / 255) + "%");
				break;
			// Stored as progress + 1, so the smallest step is 1. The loop restart applies the new
			// duration immediately instead of after the current sleep.
			case R.id.sbOnDuration:
				((TextView) rootView.findViewById(R.id.tvOnDuration)).setText(App.toDurationScale(progress + 1) + "s");
				App.adManager.editor.putInt(getString(R.string.spFlashOnDuration), progress + 1).commit();
				startFlashLoop();
				break;
			case R.id.sbOffDuration:
				((TextView) rootView.findViewById(R.id.tvOffDuration)).setText(App.toDurationScale(progress + 1) + "s");
				App.adManager.editor.putInt(getString(R.string.spFlashOffDuration), progress + 1).commit();
				startFlashLoop();
				break;
			// onSensorChanged reads the threshold on every event, so it applies at once. The check
			// frequency applies only at the next registerLightSensor.
			case R.id.sbLightLevel:
				((TextView) rootView.findViewById(R.id.tvLightLevel)).setText(progress + "");
				App.adManager.editor.putInt(getString(R.string.spLightLevel), progress).commit();
				break;
			case R.id.sbCheckFrequency:
				((TextView) rootView.findViewById(R.id.tvCheckFrequency)).setText(progress + "");
				App.adManager.editor.putInt(getString(R.string.spCheckFrequency), progress).commit();
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The stored check frequency becomes registerListener's sampling period. SensorManager reads 0
	 * to 3 as its SENSOR_DELAY constants and larger values as microseconds. The default here is 0,
	 * while the seek bar defaults to 1.
	 */
	private boolean registerLightSensor() {
		SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor lightSensor = mSensorManager.getSensorList(Sensor.TYPE_LIGHT).get(0);
		if (lightSensor != null) {
			// the stored check frequency is used as the sampling period
			mSensorManager.registerListener(this, lightSensor, App.adManager.preferences.getInt(activity.getString(R.string.spCheckFrequency), 0));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes this listener from every sensor. It is called when auto is left, by stopTorch, and
	 * from events arriving after auto was left.
	 */
	private void unregisterLightSensor() {
		SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Compares the lux reading with the stored threshold: below lights the torch, equal or above
	 * turns it off. With a threshold of 1000, 250 turns it on and 1000 turns it off. If the stored
	 * mode is no longer auto, the listener removes itself.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			if (App.adManager.preferences.getInt(activity.getString(R.string.spCurrentTorchMode), 0) == modeAuto) {
				((TextView) rootView.findViewById(R.id.tvCurrentLightLevel)).setText((int) event.values[0] + "");
				int levelSetting = App.adManager.preferences.getInt(activity.getString(R.string.spLightLevel),
						(int) (((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
								.getSensorList(Sensor.TYPE_LIGHT).get(0).getMaximumRange() / 10));
				if (event.values[0] < levelSetting) {
					App.turnOnFlash(activity, surfaceHolder);
				} else {
					App.turnOffFlash(activity, false);
				}
			} else {
				unregisterLightSensor();
			}
		}
	}

	/**
	 * Bumping the generation ends a flash loop even if the mode change below is skipped.
	 * setTorchMode(0) stores off, so the next setupViews restores off; if off was already stored
	 * it returns early. Any exception from these steps is swallowed.
	 */
	void stopTorch() {
		try {
			taskGeneration++;
			unregisterLightSensor();
			setTorchMode(0);
		} catch (Exception ignored) {
		}
	}
}
