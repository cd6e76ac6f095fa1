/*
 * Shows and edits the call-alert flash settings: an on/off switch, three seek bars, an alert-mode
 * spinner and, on devices with two flash cameras, a flash-mode spinner. onCreateView releases the
 * camera through App, inflates the layout and calls setupViews. setupViews wires the views only
 * once phone-state permission is held, plus camera permission below App.torchMinApiLevel;
 * otherwise onRequestPermissionsResult calls it again after the grant. Each listener stores its
 * change with an immediate commit and sends a tracking event. The callbacks read the view and
 * activity fields, which are set before any listener is attached.
 */
package zaltevan.magiclight;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen for the call-alert settings. Values are written through App.adManager.editor (put
 * then commit) and read through App.adManager.preferences, under keys taken from string
 * resources.
 */
public class CallAlertSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Inflated layout, set in onCreateView before setupViews runs; every findViewById in this
     * class goes through it.
     */
    View view;
    /**
     * Set only in the permitted branch of setupViews and stays null until then. The listeners that
     * read it are attached in that same branch, so no callback runs before it is set.
     */
    MainScreenActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.releaseCamera();
        view = inflater.inflate(R.layout.call_alert_settings_fragment, container, false);
        setupViews();

        return view;
    }

    void setupViews() {

        // Views are wired only when every needed permission is already granted. Otherwise a
        // request is sent, and onRequestPermissionsResult calls setupViews again once granted.
        if (checkPermissions()) {

            // The cast requires the host to be a MainScreenActivity; any other host throws
            // ClassCastException here.
            activity = (MainScreenActivity) getActivity();

            // Runs before the stored value is read at the next check, so on a device without flash
            // the switch always shows off and the settings block is hidden.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                App.adManager.editor.putBoolean(getString(R.string.spAlertOnCall), false).commit();
            }

            ((Switch) view.findViewById(R.id.swCallAlerts)).setOnCheckedChangeListener(this);

            // A missing key reads as true, so alerts show as enabled until something stores false.
            if (App.adManager.preferences.getBoolean(activity.getString(R.string.spAlertOnCall), true)) {
                ((Switch) view.findViewById(R.id.swCallAlerts)).setChecked(true);
                ((Switch) view.findViewById(R.id.swCallAlerts)).setBackgroundColor(Color.GREEN);
                ((LinearLayout) view.findViewById(R.id.llAlertSettings)).setVisibility(View.VISIBLE);
            } else {
                ((Switch) view.findViewById(R.id.swCallAlerts)).setChecked(false);
                ((Switch) view.findViewById(R.id.swCallAlerts)).setBackgroundColor(Color.RED);
                ((LinearLayout) view.findViewById(R.id.llAlertSettings)).setVisibility(View.GONE);
            }

            // alert time
            ((SeekBar) view.findViewById(R.id.sbAlertOnDuration)).setProgress(App.adManager.preferences.getInt(activity.getString(R.string.spAlertOnDuration), App.defaultAlertOnDuration));
            ((SeekBar) view.findViewById(R.id.sbAlertOnDuration)).setOnSeekBarChangeListener(this);
            ((TextView) view.findViewById(R.id.tvAlertOnDuration)).setText(activity.getString(R.string.alertOnDuration).replace("xx", "" + App.toDurationScale(App.adManager.preferences.getInt(activity.getString(R.string.spAlertOnDuration), App.defaultAlertOnDuration) + 1)));

            // frequency
            ((SeekBar) view.findViewById(R.id.sbAlertFrequancy)).setProgress(App.adManager.preferences.getInt(activity.getString(R.string.spAlertFrequancy), App.defaultAlertFrequency));
            ((SeekBar) view.findViewById(R.id.sbAlertFrequancy)).setOnSeekBarChangeListener(this);
            ((TextView) view.findViewById(R.id.tvAlertFrequancy)).setText(activity.getString(R.string.alertFrequancy).replace("xx", "" + (App.adManager.preferences.getInt(activity.getString(R.string.spAlertFrequancy), App.defaultAlertFrequency) + 1)));

            // off duration
            ((SeekBar) view.findViewById(R.id.sbAlertOffDuration)).setProgress(App.adManager.preferences.getInt(activity.getString(R.string.spAlertOffDuration), App.defaultAlertOffDuration));
            ((SeekBar) view.findViewById(R.id.sbAlertOffDuration)).setOnSeekBarChangeListener(this);
            ((TextView) view.findViewById(R.id.tvAlertOffDuration)).setText(activity.getString(R.string.alertOffDuration).replace("xx", "" + (App.adManager.preferences.getInt(activity.getString(R.string.spAlertOffDuration), App.defaultAlertOffDuration) + 1)));

            // mode
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.alertMods, R.layout.spinner_item);
            // The stored mode is the spinner position in R.array.alertMods. A missing key selects
            // position 2.
            Spinner spinner = (Spinner) view.findViewById(R.id.spAlertMode);
            spinner.setAdapter(adapter);
            spinner.setSelection(App.adManager.preferences.getInt(activity.getString(R.string.spAlertMode), 2));
            // Attached after setSelection, but a Spinner can still report its initial selection to
            // onItemSelected after layout. That rewrites the same position and sends a tracking
            // event.
            spinner.setOnItemSelectedListener(this);


            // flash
            if (App.adManager.preferences.getInt(activity.getString(R.string.spCamCount), 0) > 1) {
                ((LinearLayout) view.findViewById(R.id.llFlashMode)).setVisibility(View.VISIBLE);
                // This spinner is wired only when CameraSetup stored more than one flash camera
                // (spCamCount > 1). With one camera, CameraSetup has already fixed spFlashMode,
                // and llFlashMode keeps its layout visibility.
                adapter = ArrayAdapter.createFromResource(activity, R.array.flashModes, R.layout.spinner_item);
                spinner = (Spinner) view.findViewById(R.id.spFlashMode);
                spinner.setAdapter(adapter);
                // A missing flash mode selects position 0.
                spinner.setSelection(App.adManager.preferences.getInt(activity.getString(R.string.spFlashMode), 0));
                spinner.setOnItemSelectedListener(this);
            }

        }
    }

    /**
     * Returns true only when nothing is missing. Otherwise it sends a single request for all
     * missing permissions through the host activity with request code 6 and returns false, so
     * setupViews skips all wiring.
     */
    private boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();
        boolean validate = true;

        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        // Camera permission is needed only below App.torchMinApiLevel; at or above it, phone-state
        // permission alone is enough.
        if (Build.VERSION.SDK_INT < App.torchMinApiLevel) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.CAMERA);
        }

        if (!permissionsNeeded.isEmpty()) {
            // toArray() gives Object[]; copying with String[].class produces the String[] that
            // requestPermissions needs.
            String[] perms = Arrays.copyOf(permissionsNeeded.toArray(), permissionsNeeded.size(), String[].class);
            ActivityCompat.requestPermissions(getActivity(), perms, 6);
            validate = false;
        }


        return validate;
    }

    /**
     * Ignores requestCode and grantResults and checks the permissions again directly. If any is
     * still missing, nothing happens and the views stay unwired.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The camera condition holds either through API level or through a grant, the same rule
        // checkPermissions uses.
        if ((Build.VERSION.SDK_INT >= App.torchMinApiLevel) || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                // "-1" is the read default, so this is true only while neither camera ID has been
                // stored: then alerts are switched off and the cameras are probed. The views are
                // wired whatever the IDs.
                if (App.adManager.preferences.getString(getString(R.string.spFrontCamID), "-1").equals("-1") && App.adManager.preferences.getString(getString(R.string.spBackCamID), "-1").equals("-1")) {
                    App.adManager.editor.putBoolean(getString(R.string.spAlertOnCall), false).commit();
                    new CameraSetup().configureCameras(getContext());
                }
                setupViews();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user are stored, so setProgress in setupViews does not write back
        // or send events.
        if (fromUser) {
            switch (seekBar.getId()) {
                // The stored value is the raw 0-based progress; labels show progress + 1. For
                // example, progress 0 on the frequency bar stores 0 and displays 1. The
                // on-duration label also passes that value through App.toDurationScale.
                case R.id.sbAlertOnDuration:
                    ((TextView) view.findViewById(R.id.tvAlertOnDuration)).setText(activity.getString(R.string.alertOnDuration).replace("xx", "" + App.toDurationScale(progress + 1)));
                    App.adManager.editor.putInt(getString(R.string.spAlertOnDuration), progress).commit();
                    App.adManager.trackEvent("user", "Alert Settings", "On Duration Cahnged");
                    break;
                case R.id.sbAlertFrequancy:
                    ((TextView) view.findViewById(R.id.tvAlertFrequancy)).setText(activity.getString(R.string.alertFrequancy).replace("xx", "" + (progress + 1)));
                    App.adManager.editor.putInt(getString(R.string.spAlertFrequancy), progress).commit();
                    App.adManager.trackEvent("user", "Alert Settings", "Frequancy Cahnged");
                    break;

                case R.id.sbAlertOffDuration:
                    ((TextView) view.findViewById(R.id.tvAlertOffDuration)).setText(activity.getString(R.string.alertOffDuration).replace("xx", "" + (progress + 1)));
                    App.adManager.editor.putInt(getString(R.string.spAlertOffDuration), progress).commit();
                    App.adManager.trackEvent("user", "Alert Settings", "Off Duration Cahnged");
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The first child may be missing or may not be a TextView. The exception is swallowed so
        // that the selection is still stored below.
        try {
            ((TextView) parent.getChildAt(0)).setTextColor(Color.BLUE);
        } catch (Exception e) {


        }

        // Any spinner other than the alert-mode spinner is treated as the flash-mode spinner,
        // which is the only other one given this listener.
        if (parent.getId() == R.id.spAlertMode) {

            App.adManager.editor.putInt(getString(R.string.spAlertMode), position).commit();

            App.adManager.trackEvent("user", "Alert Settings", "Alert Mode Cahnged : " + position);

        } else {

            App.adManager.editor.putInt(getString(R.string.spFlashMode), position).commit();

            App.adManager.trackEvent("user", "Alert Settings", "Alert Mode Cahnged : " + position);

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * setupViews attaches this listener before it calls setChecked, so a state change made there
     * also runs this method: the same value is stored again and an event is sent.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            // With no flash hardware, turning the switch on shows a message and stores nothing, so
            // the stored value stays false.
            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                App.adManager.showMessage(activity, getString(R.string.noFlash), getString(R.string.noFlashMessage), false);
            } else {
                App.adManager.editor.putBoolean(getString(R.string.spAlertOnCall), true).commit();
                ((Switch) view.findViewById(R.id.swCallAlerts)).setBackgroundColor(Color.GREEN);
                ((LinearLayout) view.findViewById(R.id.llAlertSettings)).setVisibility(View.VISIBLE);
                App.adManager.trackEvent("user", "Alert Settings", "Enabled");
            }
        } else {
            // Turning off always stores false and hides the settings block, whatever the hardware.
            App.adManager.editor.putBoolean(getString(R.string.spAlertOnCall), false).commit();
            ((Switch) view.findViewById(R.id.swCallAlerts)).setBackgroundColor(Color.RED);
            ((LinearLayout) view.findViewById(R.id.llAlertSettings)).setVisibility(View.GONE);
            App.adManager.trackEvent("user", "Alert Settings", "Disabled");
        }
    }

}
