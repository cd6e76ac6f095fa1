/*
 * Holds fixed integer resource ids in nested classes for colors, layouts, views and strings, which
 * code in this package passes to Android lookups such as setContentView, findViewById and
 * Context.getString. LoadingAdActivity uses one layout, two view ids and the countdown text.
 * AdManager turns the sp-prefixed string ids into text and uses that text as keys, both into the
 * shared preferences and into the server's JSON reply. Every field is a static final int, so the
 * values cannot change at run time.
 */
package app.ads;

/**
 * Lookups go by the number alone: if a value here differs from the id the build gives the matching
 * packaged resource, the call resolves some other resource or throws Resources.NotFoundException.
 * In AdManager and LoadingAdActivity the simple name Resources means this class, since neither
 * file imports the platform class of the same name.
 */
public final class Resources {

    /**
     * Color ids, for color lookups rather than getString; the eight values are all distinct.
     */
    public static final class Colors {
        public static final int black = 2130968579;
        public static final int com_facebook_blue = 2130968583;
        public static final int dGray = 2130968578;
        public static final int gray = 2130968576;
        public static final int vLink = 2130968582;
        public static final int wGray = 2130968577;
        public static final int wRed = 2130968581;
        public static final int white = 2130968580;
    }

    /**
     * Layout ids for setContentView or an inflater; the six values are all distinct.
     */
    public static final class Layouts {
        public static final int no_internet_fragment = 2130903046;
        public static final int rate_dialog_fragment = 2130903047;
        public static final int web_dialog_fragment = 2130903051;
        public static final int ads_activity = 2130903040;
        public static final int ads_banner = 2130903041;
        /**
         * Set as the content view in LoadingAdActivity.onCreate. It must contain both tvLoadingAd
         * and ivCloseLoadingAdActivity, because their lookups are used without a null check: a
         * missing close icon fails in onCreate, and a missing text view fails in onStart.
         */
        public static final int loading_ads_activity = 2130903043;
    }

    /**
     * View ids for findViewById, which only finds a view inside the layout set on the activity or
     * view it is called on; the twenty values are all distinct.
     */
    public static final class Views {
        public static final int svCheckInternet = 2131427328;
        public static final int tvSponsored = 2131427331;
        public static final int textView1 = 2131427362;
        public static final int section_label = 2131427361;
        public static final int bCheckInternet = 2131427363;
        public static final int tvRateTitel = 2131427364;
        public static final int rbApp = 2131427366;
        public static final int tvRateMessage = 2131427365;
        public static final int bRate = 2131427367;
        public static final int bCancel = 2131427368;
        public static final int scrollView1 = 2131427414;
        public static final int pbWedMessageLoading = 2131427415;
        public static final int wvWebMessage = 2131427416;
        public static final int bMessageOk = 2131427417;
        public static final int bMessageCancel = 2131427418;
        public static final int ivCloseAdActivity = 2131427329;
        public static final int tvStopAds = 2131427330;
        public static final int lLAds = 2131427332;
        /**
         * The close icon of the loading screen; a click finishes the activity at once, before the
         * countdown ends.
         */
        public static final int ivCloseLoadingAdActivity = 2131427345;
        /**
         * The countdown text, written in onStart and then on the UI thread by the background task.
         */
        public static final int tvLoadingAd = 2131427346;
    }

    /**
     * String ids for Context.getString; the values are all distinct. For the sp ids used by
     * AdManager, the string's text itself is the preference key, so changing that text makes
     * values saved under the old key unreachable.
     */
    public static final class Strings {
        public static final int app_name = 2131034112;
        public static final int error = 2131034113;
        public static final int errorMessage = 2131034114;
        public static final int all = 2131034115;
        public static final int back = 2131034116;
        public static final int evaluate = 2131034117;
        public static final int loading = 2131034118;
        public static final int webMessageTitle = 2131034119;
        public static final int closing = 2131034120;
        public static final int welcome = 2131034121;
        public static final int connectToInternet = 2131034122;
        public static final int retry = 2131034123;
        public static final int save = 2131034124;
        public static final int update = 2131034125;
        public static final int delete = 2131034126;
        public static final int internetRequired = 2131034127;
        public static final int noInternetConection = 2131034128;
        public static final int ok = 2131034129;
        public static final int cancel = 2131034130;
        public static final int agree = 2131034131;
        public static final int disagree = 2131034132;
        public static final int exit = 2131034133;
        public static final int exitMessage = 2131034134;
        public static final int rateTitel = 2131034135;
        public static final int rateTitelShare = 2131034136;
        public static final int rateMessage = 2131034137;
        public static final int rate = 2131034138;
        public static final int rateOnGoogle = 2131034139;
        public static final int noRate = 2131034140;
        public static final int rateDone = 2131034141;
        public static final int reRtae = 2131034142;
        public static final int shareTitle = 2131034143;
        public static final int shareSubject = 2131034144;
        public static final int shareBody = 2131034145;
        public static final int otherApps = 2131034146;
        public static final int action_exit = 2131034147;
        public static final int action_rate = 2131034148;
        public static final int inviteFriends = 2131034149;
        public static final int shareApp = 2131034150;
        public static final int settings = 2131034151;
        public static final int privacyPolicy = 2131034152;
        public static final int textOtherDirection = 2131034153;
        public static final int textDirection = 2131034154;
        // Shared Prefrences
        public static final int spAllAppData = 2131034155;
        public static final int spAppInstanceID = 2131034156;
        public static final int spInterfaceLangauge = 2131034157;
        public static final int spPhpURL = 2131034158;
        public static final int spPhpExpiryDuration = 2131034159;
        public static final int spPhpLastUpdate = 2131034160;
        public static final int spApplink = 2131034161;
        public static final int spOtherAppsUrl = 2131034162;
        public static final int spShowOtherApps = 2131034163;
        public static final int spSendAnalytics = 2131034164;
        public static final int spSendGoogleAnalytics = 2131034165;
        public static final int spGoogleAnalyticsID = 2131034166;
        public static final int spSendFacebookAnalytics = 2131034167;
        public static final int spTrackByGoogleAnalytics = 2131034168;
        public static final int spTrackByFacseookAnalytics = 2131034169;
        public static final int spTrackingCategories = 2131034170;
        public static final int spGoogleAnalyticsCategories = 2131034171;
        public static final int spFacebookAnalyticsCategories = 2131034172;
        public static final int spUseCount = 2131034173;
        public static final int spUseHour = 2131034174;
        public static final int spFacebookAppID = 2131034175;
        public static final int spRate = 2131034176;
        public static final int spUsesBeforeRate = 2131034177;
        public static final int spAppRated = 2131034178;
        public static final int spCurrentFragment = 2131034179;
        public static final int spMessageString = 2131034180;
        public static final int spMessageNo = 2131034181;
        public static final int spMessageType = 2131034182;
        public static final int spMessageTitle = 2131034183;
        public static final int spWebMessageTitle = 2131034184;
        public static final int spWebMessageString = 2131034185;
        public static final int spWebMessageType = 2131034186;
        public static final int spWebMessageURL = 2131034187;
        public static final int spWebMessageOkURL = 2131034188;
        public static final int spWebMessageNumber = 2131034189;
        public static final int spWebMessageButtons = 2131034190;
        public static final int facebook_app_id = 2131034191;
        public static final int fb_login_protocol_scheme = 2131034192;
        /**
         * Read by startStartAppIfEnabled with the default no, and searched for in the
         * consented-countries text.
         */
        public static final int spCountry = 2131034193;
        /**
         * Read as a long with default 0 and passed with the StartApp consent call.
         */
        public static final int spInstallationTime = 2131034194;
        // Ads
        public static final int stopAds = 2131034195;
        public static final int sponsored = 2131034196;
        public static final int loadingAd = 2131034197;
        public static final int whyAds = 2131034198;
        /**
         * Its text must contain the placeholder xx, which LoadingAdActivity replaces with the
         * current count; without it the number never appears on screen.
         */
        public static final int loadingAdCount = 2131034199;
            /**
             * AdManager.saveData copies every id from here through spRAllMaxRetry from the server
             * reply into the editor. This one is the only value stored with putInt; the rest are
             * strings or booleans.
             */
            public static final int spStartFreeLimit = 2131034200;
            public static final int spStopAdsLink = 2131034201;
            public static final int spShowStopAds = 2131034202;
            public static final int sprAllFrequs = 2131034203;
            public static final int spROutPriority = 2131034204;
            public static final int spRStartPriority = 2131034205;
            public static final int spRNavigationPriority = 2131034206;
            public static final int spRFunctionalPriority = 2131034207;
            public static final int spREndPriority = 2131034208;
            public static final int spRToBePrepered = 2131034209;
            public static final int spRBanPriority = 2131034210;
            public static final int spRAllBalanceFactors= 2131034211;
            public static final int spRAllMaxRetry = 2131034212;
            /**
             * Not saved by saveData; requestData reads it and sends it with each request,
             * defaulting to 0-0-0-0-0-0.
             */
            public static final int sprCounts = 2131034213;
            // Admob
            public static final int spShowAdmobAds = 2131034214;
            public static final int spAdMobAppID = 2131034215;
            public static final int spAdMobFullScreenAdId = 2131034216;
            public static final int spAdMobBannerAdId = 2131034217;
            // StartApp
            public static final int spShowStartAppAds = 2131034218;
            public static final int spShowStartAppSplash = 2131034219;
            public static final int spShowStartAppReturnAd = 2131034220;
            public static final int spStartAppDeveloperId = 2131034221;
            public static final int spStartAppAppID = 2131034222;
            /**
             * Tested with contains against the stored country, so any substring match counts as
             * consent.
             */
            public static final int spStartAppConsentedCountries = 2131034223;
            // Facebook
            public static final int spShowFacebookAds = 2131034224;
            public static final int spFacebookFullScreenAdId = 2131034225;
            public static final int spFacebookBannerAdId = 2131034226;
    }
}
