/*
 * Robolectric tests of the ad flow through the running app. They cover setting up StartApp from
 * stored values, the per-position counters and the loading screen, the banner asking again after
 * new data, and the maker's own ads shown in dialogs. Each test launches the main activity through
 * the shared Host helpers. A local server, started with serve in some tests, is stopped after each
 * test.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltevan.magiclight.Host.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zaltevan.magiclight.MainScreenActivity;
import zaltevan.magiclight.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @After
    public void tearDown() {
        stopServer();
    }

    String counts() {
        // Reads the raw hyphen-joined counter string; "" means no count was ever stored.
        return prefs().getString(key(Resources.Strings.sprCounts), "");
    }

    @Test
    public void startInitialisesStartAppFromStoredFlags() {
        // Static flags outlive earlier tests in the same JVM, so they are reset before launching.
        AdManager.startAppInitialized = false;
        StartAppAd.splashDisabled = false;
        manager().editor.putString(key(Resources.Strings.spStartAppDeveloperId), "developer-7").commit();
        manager().editor.putString(key(Resources.Strings.spCountry), "DE")
                .putString(key(Resources.Strings.spStartAppConsentedCountries), "JO-EG").commit();
        MainScreenActivity activity = launch();
        assertEquals("developer-7", StartAppSDK.developerId);
        assertEquals("YOUR_STARTAPP_APP_ID", StartAppSDK.appId);
        assertTrue(StartAppAd.splashDisabled);
        // The consent is given only where the stored country is among the consented ones.
        assertFalse(StartAppSDK.consent);
        // Reset again before a second start, now with the stored country EG, which is one of the
        // consented JO and EG.
        AdManager.startAppInitialized = false;
        manager().editor.putString(key(Resources.Strings.spCountry), "EG").commit();
        manager().startStartAppIfEnabled(activity);
        assertTrue(StartAppSDK.consent);
    }

    @Test
    public void navigationCountsAndOpensTheLoadingScreenAtItsFrequency() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainScreenActivity activity = launch();
        for (int tab : new int[]{R.id.tvCallAlert, R.id.tvBasic})
            activity.findViewById(tab).performClick();
        // One click on each tab gives start (position 1) 1, navigation (position 2) 2 and banner
        // (position 5) 1. No screen was opened, so neither 1 nor 2 is a multiple of the navigation
        // frequency.
        assertEquals("0-1-2-0-0-1", counts());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.tvCallAlert).performClick();
        // The third navigation makes the count 3 and opens the loading screen. The navigation
        // frequency in use is therefore 3, the only value that divides 3 but neither 1 nor 2.
        assertEquals("0-1-3-0-0-1", counts());
        Intent loading = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingAdActivity.class.getName(), loading.getComponent().getClassName());
        final LoadingAdActivity screen = Robolectric.buildActivity(LoadingAdActivity.class, loading).setup().get();
        // The 5 is InterstitialAds.loadingCountdown, set just before the screen was started.
        assertEquals("Loading ad… 5", text(screen, Resources.Views.tvLoadingAd));
        // The stand-in network has no ad and says so at once: the screen closes.
        waitFor(() -> screen.isFinishing());
    }

    @Test
    public void newDataMakesTheBannerAskAgain() throws Exception {
        serve(settingsFile);
        launch();
        waitFor(() -> prefs().contains(key(Resources.Strings.spPhpLastUpdate)));
        // The banner was counted twice at position 5: once when the view was built and once when
        // the new data made it ask again.
        assertEquals("0-0-0-0-0-2", counts());
    }

    @Test
    public void ownAdsAreShownOneByOneInADialog() throws Exception {
        serve(settingsFile);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainScreenActivity activity = launch();
        // Waits for the first own-ads dialog the app shows after launch.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Magic Notes", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://store.example/magic-notes", shadowOf(activity).getNextStartedActivity().getDataString());
        // This call takes the next entry. adsShown then equals the array length, so the following
        // call returns false.
        assertTrue(manager().showAds(activity, false));
        assertEquals("Magic Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(manager().showAds(activity, false));
        // A null activity returns false before any entry is taken.
        assertFalse(manager().showAds(null, true));
    }
}
