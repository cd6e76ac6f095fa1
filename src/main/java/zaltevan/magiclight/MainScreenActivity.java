/*
 * Runs the main screen: a row of mode tabs above a single fragment container, a banner and
 * interstitial ads, and the options menu. A tab click stops the shared TorchFragment's torch, then
 * selectFragment swaps fragments and stores the chosen mode in preferences, so the next start
 * restores it. Basic and advanced modes share one fragment, which is told to change its visibility
 * instead of being replaced. On start, checkPermissions asks for missing permissions. The result
 * triggers a one-time camera setup and is passed on to every attached fragment.
 */
package zaltevan.magiclight;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.ads.BannerAds;
import app.ads.InterstitialAds;
import jc.tools.ResponseListener;

public class MainScreenActivity extends FragmentActivity
        implements View.OnClickListener, ResponseListener {

    /**
     * Values stored under spCurrentFragment. selectFragment also accepts -1 and -2, which mean
     * "show the stored mode again".
     */
    final int modeBasic = 0, modeAdvanced = 2, modeCallAlert = 3, modeMagnifier = 4;
    TorchFragment basicFragment;
    private CallAlertSettingsFragment callAlertFragment;
    private MagnifierFragment magnifierFragment;
    static InterstitialAds interstitialAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         App.adManager.attach(this);
        App.adManager.setState(1);
        App.adManager.start();
        super.onCreate(savedInstanceState);
        App.adManager.logUsage("usein");
        // Must be built before setupViews, which calls interstitialAds.show.
        interstitialAds = new InterstitialAds(this, App.adManager, true, true);
        // Must come before the banner lookup and setupViews, because both use findViewById on this
        // layout.
        setContentView(R.layout.main_screen_activity);
        BannerAds bannerAds = new BannerAds(this, App.adManager);
        ((LinearLayout) findViewById(R.id.lLBannerAds)).addView(bannerAds);
        setupViews();
         App.adManager.loadAds(null, this, true);
    }

    private void setupViews() {
        findViewById(R.id.tvBasic).setOnClickListener(this);
        findViewById(R.id.tvAdvanced).setOnClickListener(this);
        findViewById(R.id.tvCallAlert).setOnClickListener(this);

        // Without a camera the magnifier tab is hidden and gets no click listener.
        if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            findViewById(R.id.tvMagnifier).setVisibility(View.GONE);
        }else findViewById(R.id.tvMagnifier).setOnClickListener(this);

        // Created once per activity and reused on every switch, so basic and advanced modes keep
        // the same TorchFragment instance.
        basicFragment = new TorchFragment();
        callAlertFragment = new CallAlertSettingsFragment();
        magnifierFragment = new MagnifierFragment();
        // restore the last fragment without an interstitial
        selectFragment(-2);
        // The startup interstitial shows only when no permission prompt is needed on this run.
        if(checkPermissions()) {
            interstitialAds.show(1, false);
        }
    }

    /**
     * Returns true only when nothing has to be requested. Otherwise it starts a request with code
     * 6 and returns false. The zero-length array makes toArray allocate one of the right size.
     */
    private boolean checkPermissions(){
        List<String> permissionsNeeded = new ArrayList<String>();
        String[] permissions = new String[permissionsNeeded.size()];
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add("android.permission.READ_PHONE_STATE");
        // Camera permission is requested only below torchMinApiLevel, where App.turnOnFlash opens
        // the camera through the legacy Camera API.
        if(Build.VERSION.SDK_INT < App.torchMinApiLevel && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add("android.permission.CAMERA");

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(permissions), 6);
        }else return true;
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Camera setup runs only when the camera is usable (API 23+ or CAMERA granted) and only
        // while the stored spCamCount is still 0.
        if(Build.VERSION.SDK_INT >= App.torchMinApiLevel || (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)){
            if(App.adManager.preferences.getInt(getString(R.string.spCamCount), 0) == 0){
                new CameraSetup().configureCameras(this);
            }
        }
        // The fragments ask through ActivityCompat on this activity, so the result is handed on.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_screen, menu);
        // Hides the menu's first item unless the preference, or AppConfig's otherAppsEnabled
        // default when unset, allows it.
        if (! App.adManager.preferences.getBoolean(getString(R.string.spShowOtherApps), new AppConfig(this).otherAppsEnabled)){
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items; any other item gets the framework's result.
        boolean needsSystemHandligMenuClick = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings is the only fragment put on the back stack, so back returns to the mode
                // shown before.
                showFragment(new SettingsFragment(), true, true);
                break;
            case R.id.action_exit:
                interstitialAds.show(4, false);
                break;
            case R.id.action_rate:
                App.adManager.rateApp(this, false);
                break;
            case R.id.action_other_Apps:
                App.adManager.openOtherApps(this);
                break;
            default:
                needsSystemHandligMenuClick = super.onOptionsItemSelected(item);
                break;
        }
        return needsSystemHandligMenuClick;
    }

    /**
     * Negative values re-show the stored mode: -1 with an interstitial, -2 without. For example,
     * with 3 stored, selectFragment(-2) shows the call alert fragment with no ad and writes
     * nothing. Passing the stored mode itself returns at once.
     */
    void selectFragment(int modeToSelect) {
        int oldFragment = App.adManager.preferences.getInt(getString(R.string.spCurrentFragment), modeBasic);
        if (modeToSelect == oldFragment) return;
        boolean needsAnimation = true;
        if (modeToSelect < modeBasic) {
            if (modeToSelect < modeBasic - 1) {
                needsAnimation = false;
            }
            modeToSelect = oldFragment;
        }
        ((TextView) findViewById(R.id.tvBasic)).setTextColor(getResources().getColor(R.color.button_off));
        ((TextView) findViewById(R.id.tvAdvanced)).setTextColor(getResources().getColor(R.color.button_off));
        ((TextView) findViewById(R.id.tvCallAlert)).setTextColor(getResources().getColor(R.color.button_off));
        ((TextView) findViewById(R.id.tvMagnifier)).setTextColor(getResources().getColor(R.color.button_off));
        // All four tabs were just reset to the off colour; the matching case highlights one of
        // them.
        switch (modeToSelect) {
            case modeBasic:
                ((TextView) findViewById(R.id.tvBasic)).setTextColor(getResources().getColor(R.color.button_on));
                // Moving between basic and advanced keeps the same fragment on screen and only
                // updates its visibility. From any other mode the fragment is put into the
                // container.
                if (oldFragment == modeAdvanced) basicFragment.updateFragmentVisibility(modeToSelect);
                else showFragment(basicFragment, false, needsAnimation);
                break;
            case modeAdvanced:
                ((TextView) findViewById(R.id.tvAdvanced)).setTextColor(getResources().getColor(R.color.button_on));
                if (oldFragment == modeBasic) basicFragment.updateFragmentVisibility(modeToSelect);
                else showFragment(basicFragment, false, needsAnimation);
                break;
            case modeCallAlert:
                ((TextView) findViewById(R.id.tvCallAlert)).setTextColor(getResources().getColor(R.color.button_on));
                showFragment(callAlertFragment, false, needsAnimation);
                break;
            case modeMagnifier:
                ((TextView) findViewById(R.id.tvMagnifier)).setTextColor(getResources().getColor(R.color.button_on));
                showFragment(magnifierFragment, false, needsAnimation);
        }
        // Stored only on a real change; negative requests were already turned into the stored
        // value above.
        if(modeToSelect != oldFragment) App.adManager.editor.putInt(getString(R.string.spCurrentFragment), modeToSelect).commit();
    }

    @Override
    public void onBackPressed() {
        // While the screen flash is on, back switches the torch mode instead of navigating. With
        // settings open, back shows an interstitial and then pops, finishing if the pop throws.
        // Otherwise it makes the same interstitial call as the Exit menu item.
        if (App.screenFlashOn) basicFragment.setTorchMode(0);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            interstitialAds.show(2, false);
            try {
                super.onBackPressed();
            } catch (Exception e1) {
                if(! isFinishing()) finish();
            }
        }else interstitialAds.show(4, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onJsonResponse(JSONArray arr) {
        // Any JSON response leads to showing ads.
        App.adManager.showAds(this, false);
    }

    @Override
    public void onTextResponse(String str) {
     // Do nothing
    }

    /**
     * showAd both shows an interstitial and is the value passed as needsAnimation. A failed
     * transaction is dropped and the current fragment stays.
     */
    void showFragment(Fragment fragment, boolean backStack, boolean showAd) {
        if (showAd) interstitialAds.show(2, false);
        try{
            // Settings is pushed under the back stack name "Settings"; other fragments simply
            // replace the container content.
            if (backStack)
                getSupportFragmentManager().beginTransaction().addToBackStack("Settings").replace(R.id.lLMaster, fragment).commit();
            else getSupportFragmentManager().beginTransaction().replace(R.id.lLMaster, fragment).commit();
        }catch (Exception e){
            return;
        }
    }

    @Override
    public void onClick(View v) {
        // The torch is stopped before every tab click, including a click on the tab that is
        // already selected.
        basicFragment.stopTorch();
        switch (v.getId()) {
            case R.id.tvBasic:
                App.adManager.trackEvent("user", "MainScreen", "Mode-Basic");
                selectFragment(modeBasic);
                break;
            case R.id.tvAdvanced:
                App.adManager.trackEvent("user", "MainScreen", "Mode-Advanced");
                selectFragment(modeAdvanced);
                break;
            case R.id.tvCallAlert:
                App.adManager.trackEvent("user", "MainScreen", "Mode-Alert");
                selectFragment(modeCallAlert);
                break;
            case R.id.tvMagnifier:
                App.adManager.trackEvent("user", "MainScreen", "Mode-Magnifier");
                selectFragment(modeMagnifier);
                break;
        }
    }

    @Override
    public void finish() {
        // The camera is released first. stopTorch is guarded so that an error there cannot stop
        // super.finish from running.
        App.releaseCamera();
        try{basicFragment.stopTorch();}catch (Exception e){}
        super.finish();
    }
}
