/*
 * Fills in the ad, store, analytics and tracking settings inherited from AdsConfig for this app
 * when it is constructed. All values are fixed literals except two that come from the Context: the
 * version name from the package manager and the Facebook app ID from a string resource.
 * Construction also sets the shared static Tools.appName, so creating this object changes global
 * state that other code reads.
 */
package zaltevan.magiclight;

import android.content.Context;
import android.content.pm.PackageManager;

import app.ads.AdsConfig;

public class AppConfig extends AdsConfig {

    /**
     * Package-private, so only code in this package can create it. The Context must reach both the
     * package manager and the string resources.
     */
    AppConfig(Context context) {

        try {
            // Reads this app's own package info with no flags. Concatenating with an empty string
            // gives a String even when versionName is null; in that case the text is null.
            this.appVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used only when the package manager cannot find this package, so appVersion is never
            // left unset.
            this.appVersion = "1";
        }
        // Static field, so the last config constructed decides the name for every user of Tools.
        jc.tools.Tools.appName = "MagicLightt";

        this.appStoreUrl = "https://play.google.com/store/apps/details?id=zaltevan.magiclight";

        this.proAppUrl = "https://play.google.com/store/apps/details?id=zaltevan.magiclightpro";

        this.applicationDataUrl = "https://developer.example/ssl/MagicLight/php/30/application_data.php";

        this.otherAppsUrl = "http://developer.example/AflamNew/php/other_apps.php";

        this.facebookAppId = context.getString(R.string.facebook_app_id);

        this.adPattern = "0-0-0-0-0-0-0-1";

        this.adPatternIndex = 0;

        this.adIntervals = "3-2-3-3-3-3";

        this.adCounts = "1-1-1-1-1-1";

        this.bannerNetworkOrder = "f-m-s";

        this.interstitialNetworkOrder = "f-m-s";

        this.nativeNetworkOrder = "f-m-s";

        this.rewardedNetworkOrder = "f-m-s";

        this.exitNetworkOrder = "f-m-s";

        this.splashNetworkOrder = "no";

        this.dialogNetworkOrder = "f-m-s";

        this.admobEnabled = true;

        this.admobAppId = "YOUR_ADMOB_APP_ID";

        this.admobBannerUnitId = "YOUR_ADMOB_BANNER_UNIT_ID";

        this.admobInterstitialUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";

        this.showStartAppAds = true;

        this.showStartAppSplash = false;

        this.showStartAppReturnAd = false;

        this.startAppDeveloperId = "YOUR_STARTAPP_DEVELOPER_ID";

        this.startAppAppId = "YOUR_STARTAPP_APP_ID";

        this.facebookAdsEnabled = true;

        this.facebookBannerPlacementId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";

        this.facebookInterstitialPlacementId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";

        this.isProVersion = false;

        this.otherAppsEnabled = false;

        this.analyticsEnabled = true;

        this.analyticsTrackingId = "YOUR_ANALYTICS_TRACKING_ID";

        this.usageTrackingEnabled = true;

        this.marketingUseTrackingEnabled = true;

        this.marketingNoUseTrackingEnabled = true;

        this.usageTrackingLabel = "usein-useout";

        this.marketingUseTrackingLabel = "marketing-user-use-ex";

        this.marketingNoUseTrackingLabel = "marketing-user-nouse-use-ex";

    }
}
