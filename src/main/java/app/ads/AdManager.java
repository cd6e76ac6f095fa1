/*
 * Extends AppManager with ad settings. It adds a stored counts string to each request made through
 * requestData and copies the ad fields of a server reply into the preferences editor. It also
 * starts the StartApp SDK no more than once, guarded by a static flag. Each key is the text of a
 * string resource from Resources.Strings, used both as the JSON field name and as the preference
 * key. Reads fall back to the values in config when a key is absent. saveData stages its own
 * fields first, then AppManager's, and only then tells the listener that the data is loaded.
 */
package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import jc.tools.AppManager;
import jc.tools.UpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, preferences and editor come from AppManager; the methods below only read preferences
 * and stage writes in editor.
 */
public class AdManager extends AppManager {
    public final String tag = "jca";
    /**
     * Receives each non-null activity passed to setActivity.
     */
    AdCallback callback;
    /**
     * Receives each non-null activity from setActivity, and an onDataLoaded call after each
     * saveData that completes.
     */
    AdListener listener;
    /**
     * Set to true only when StartApp is started with a live activity and the splash preference is
     * on; nothing here sets it back to false.
     */
    boolean splashShown = false;
    AdsConfig config;

    public AdManager(Context context, AdsConfig config, boolean isTestDevice,
                     boolean requestNow, boolean pauseCaching) {
        // requestNow is not forwarded. If it is asked for, the request is made at the end of this
        // constructor, after context and config are assigned, and it goes through the override
        // below.
        super(context, config, isTestDevice, false, pauseCaching);
        this.context = context;
        this.config = config;
        // If the context is not a FragmentActivity, the cast throws and the exception is ignored, so no activity
        // is set here.
        try {
            setActivity((FragmentActivity) this.context);
        } catch (Exception x) {}
        // A null map makes requestData build its own; no listener is given and now is false.
        if (requestNow)
            requestData(null, null, false);
    }

    @Override
    public boolean requestData(ContentValues values, UpdateListener listener, boolean now) {
        // A map passed in by the caller is changed in place: the counts entry is added to it
        // before AppManager receives it.
        if (values == null)
            values = new ContentValues();
        // The entry key and the preference key are the same resolved string; with nothing stored
        // yet, the value sent is the six-field default 0-0-0-0-0-0.
        values.put(context.getString(Resources.Strings.sprCounts),
                "" + preferences.getString(context.getString(Resources.Strings.sprCounts),
                    "0-0-0-0-0-0"));
        return super.requestData(values, listener, now);
    }

    @Override
    public void setActivity(FragmentActivity activity) {
        super.setActivity(activity);
        // AppManager receives every call, including a null activity; the two helpers only receive
        // non-null ones.
        if (activity != null) {
            if (callback != null)
                callback.setActivity(activity);
            if (listener != null)
                listener.setActivity(activity);
        }
    }

    @Override
    protected void saveData(JSONObject data) throws JSONException {
        // Each getString, getBoolean or getInt throws JSONException if the reply lacks that field
        // or holds an incompatible value. That ends this method before super.saveData and the
        // listener run, and the puts made up to that point stay staged, because this method never
        // commits.
        editor.putString(context.getString(Resources.Strings.spStopAdsLink),
                data.getString(context.getString(Resources.Strings.spStopAdsLink)));
        editor.putBoolean(context.getString(Resources.Strings.spShowStopAds),
                data.getBoolean(context.getString(Resources.Strings.spShowStopAds)));
        editor.putString(context.getString(Resources.Strings.sprAllFrequs),
                data.getString(context.getString(Resources.Strings.sprAllFrequs)));
        editor.putString(context.getString(Resources.Strings.spRAllMaxRetry),
                data.getString(context.getString(Resources.Strings.spRAllMaxRetry)));
        editor.putString(context.getString(Resources.Strings.spRAllBalanceFactors),
                data.getString(context.getString(Resources.Strings.spRAllBalanceFactors)));
        // The only field stored as an int, so readers of this key must use getInt.
        editor.putInt(context.getString(Resources.Strings.spStartFreeLimit),
                data.getInt(context.getString(Resources.Strings.spStartFreeLimit)));
        editor.putString(context.getString(Resources.Strings.spROutPriority),
                data.getString(context.getString(Resources.Strings.spROutPriority)));
        editor.putString(context.getString(Resources.Strings.spRStartPriority),
                data.getString(context.getString(Resources.Strings.spRStartPriority)));
        editor.putString(context.getString(Resources.Strings.spRNavigationPriority),
                data.getString(context.getString(Resources.Strings.spRNavigationPriority)));
        editor.putString(context.getString(Resources.Strings.spRFunctionalPriority),
                data.getString(context.getString(Resources.Strings.spRFunctionalPriority)));
        editor.putString(context.getString(Resources.Strings.spREndPriority),
                data.getString(context.getString(Resources.Strings.spREndPriority)));
        editor.putString(context.getString(Resources.Strings.spRBanPriority),
                data.getString(context.getString(Resources.Strings.spRBanPriority)));
        editor.putString(context.getString(Resources.Strings.spRToBePrepered),
                data.getString(context.getString(Resources.Strings.spRToBePrepered)));

        editor.putBoolean(context.getString(Resources.Strings.spShowAdmobAds),
                data.getBoolean(context.getString(Resources.Strings.spShowAdmobAds)));
        editor.putString(context.getString(Resources.Strings.spAdMobAppID),
                data.getString(context.getString(Resources.Strings.spAdMobAppID)));
        editor.putString(context.getString(Resources.Strings.spAdMobFullScreenAdId),
                data.getString(context.getString(Resources.Strings.spAdMobFullScreenAdId)));
        editor.putString(context.getString(Resources.Strings.spAdMobBannerAdId),
                data.getString(context.getString(Resources.Strings.spAdMobBannerAdId)));

        editor.putBoolean(context.getString(Resources.Strings.spShowStartAppAds),
                data.getBoolean(context.getString(Resources.Strings.spShowStartAppAds)));
        editor.putBoolean(context.getString(Resources.Strings.spShowStartAppReturnAd),
                data.getBoolean(context.getString(Resources.Strings.spShowStartAppReturnAd)));
        editor.putBoolean(context.getString(Resources.Strings.spShowStartAppSplash),
                data.getBoolean(context.getString(Resources.Strings.spShowStartAppSplash)));
        editor.putString(context.getString(Resources.Strings.spStartAppDeveloperId),
                data.getString(context.getString(Resources.Strings.spStartAppDeveloperId)));
        editor.putString(context.getString(Resources.Strings.spStartAppAppID),
                data.getString(context.getString(Resources.Strings.spStartAppAppID)));
        editor.putString(context.getString(Resources.Strings.spStartAppConsentedCountries),
                data.getString(context.getString(Resources.Strings.spStartAppConsentedCountries)));

        editor.putBoolean(context.getString(Resources.Strings.spShowFacebookAds),
                data.getBoolean(context.getString(Resources.Strings.spShowFacebookAds)));
        editor.putString(context.getString(Resources.Strings.spFacebookFullScreenAdId),
                data.getString(context.getString(Resources.Strings.spFacebookFullScreenAdId)));
        editor.putString(context.getString(Resources.Strings.spFacebookBannerAdId),
                data.getString(context.getString(Resources.Strings.spFacebookBannerAdId)));

        // Called after the ad fields, so a bad ad field stops the method before AppManager's own
        // fields are handled.
        super.saveData(data);

        // Reached only when every field above and super.saveData succeed, so onDataLoaded never
        // follows a partial save.
        if (listener != null)
            listener.onDataLoaded();
    }

    /**
     * Static, so the check below holds across every AdManager instance in the process.
     */
    static boolean startAppInitialized = false;
    static boolean consentSent = false;

    /**
     * Initializes StartApp if it is enabled and not already initialized
     * @return true if StartApp was initialized
     */
    protected boolean startStartAppIfEnabled(FragmentActivity activity) {
        // Returns false when StartApp was already started, or when its show preference (default
        // config.showStartAppAds) is off.
        if (startAppInitialized
                || !preferences.getBoolean(
                    context.getString(Resources.Strings.spShowStartAppAds)
                    , config.showStartAppAds))
            return false;
        // Set before any SDK call, so if init throws, later calls still return false and the init
        // is not retried.
        startAppInitialized = true;
        boolean returnAds = preferences.getBoolean(context.getString(Resources.Strings.
                spShowStartAppReturnAd), config.showStartAppReturnAd);
        // A finishing activity counts as none. In that case init gets the stored context and the
        // app id only, and the splash is neither tracked nor disabled, so splashShown stays false.
        if (activity != null && !activity.isFinishing()) {
            StartAppSDK.init(
                    activity,
                    preferences.getString(context
                        .getString(Resources.Strings.spStartAppDeveloperId)
                        , config.startAppDeveloperId),
                    preferences.getString(context
                        .getString(Resources.Strings.spStartAppAppID),
                        config.startAppAppId), returnAds);
            if (preferences.getBoolean(
                        context.getString(Resources.Strings.spShowStartAppSplash),
                        config.showStartAppSplash)) {
                // The splash is left enabled on this path; only the else branch calls
                // disableSplash.
                trackEvent("jca",
                        "Show Full Screen Ad",
                        "StartApp Splash Shown");
                splashShown = true;
            } else
                StartAppAd.disableSplash();
        } else {
            StartAppSDK.init(context,
                    preferences.getString(context.getString(Resources.Strings.spStartAppAppID),
                        config.startAppAppId), returnAds);
        }
        // A plain substring test: the consented-countries text (default config.country) is
        // searched for the stored country (default no). For example, the consented text DE,FR with
        // country FR gives true, and with country IT gives false.
        if (preferences.getString(context.getString(Resources.Strings.spStartAppConsentedCountries), config.country)
                .contains(preferences.getString(context.getString(Resources.Strings.spCountry), "no"))) {
            // Both branches pass the same consent type literal and the stored installation time, 0
            // when unset; only the final flag differs.
            StartAppSDK.setUserConsent(context,
                    "pas",
                    preferences.getLong(context.getString(Resources.Strings.spInstallationTime), 0),
                    true);
        } else
            StartAppSDK.setUserConsent(context,
                    "pas",
                    preferences.getLong(context.getString(Resources.Strings.spInstallationTime), 0),
                    false);
        return true;
    }
}
