package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp SDK's start (an ad service, not rebuilt here): it keeps the ids, the
 * return-ads flag and the consent it was given, and starts nothing.
 */
public class StartAppSDK {
    public static String developerId, appId;
    public static boolean returnAds;
    public static Boolean consent;

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        StartAppSDK.developerId = developerId;
        StartAppSDK.appId = appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static void init(Context context, String appId, boolean returnAds) {
        init(context, null, appId, returnAds);
    }

    /**
     * Unlike the real SDK, which records consent of the given type and time, this stub ignores
     * type and timestamp and keeps only the flag.
     */
    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        consent = enabled;
    }
}
