/*
 * Plain public settings with no logic. Every value keeps its Java default until a subclass or
 * caller sets it. Several values, such as adIntervals, applicationDataUrl, otherAppsUrl,
 * appStoreUrl and analyticsEnabled, are only fallbacks used when the matching stored preference is
 * absent.
 */
package app.ads;

/**
 * An app's ad, data and analytics settings; the app's subclass fills them.
 */
public class AdsConfig {
    public String appVersion, appStoreUrl, proAppUrl, applicationDataUrl, otherAppsUrl, facebookAppId;
    /**
     * adIntervals holds one frequency per ad position joined by hyphens, such as "3-2-3-3-3-3".
     * InterstitialAds.show picks it by position index, so it needs six parts.
     */
    public String adPattern, adIntervals, adCounts;
    public int adPatternIndex;
    public String bannerNetworkOrder, interstitialNetworkOrder, nativeNetworkOrder,
            rewardedNetworkOrder, exitNetworkOrder, splashNetworkOrder, dialogNetworkOrder;
    public boolean admobEnabled;
    public String admobAppId, admobBannerUnitId, admobInterstitialUnitId;
    public boolean showStartAppAds, showStartAppSplash, showStartAppReturnAd;
    public String startAppDeveloperId, startAppAppId;
    public boolean facebookAdsEnabled;
    public String facebookBannerPlacementId, facebookInterstitialPlacementId;
    public boolean isProVersion, otherAppsEnabled, analyticsEnabled;
    public String analyticsTrackingId;
    public boolean usageTrackingEnabled, marketingUseTrackingEnabled, marketingNoUseTrackingEnabled;
    public String usageTrackingLabel, marketingUseTrackingLabel, marketingNoUseTrackingLabel;
    /**
     * The user's country, for the ad network's consent; AdManager prefers the stored spCountry.
     */
    public String country = "";
}
