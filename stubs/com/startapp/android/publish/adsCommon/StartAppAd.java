package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp SDK's ad (an ad service, not rebuilt here): it never has an ad to give
 * and says so at once. It keeps whether the splash was disabled.
 */
public class StartAppAd {
    public static boolean splashDisabled = false;

    public interface AdEventListener {
        void onReceiveAd(StartAppAd ad);

        void onFailedToReceiveAd(StartAppAd ad);
    }

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        splashDisabled = true;
    }

    public void loadAd(AdEventListener listener) {
        // Unlike the real StartApp SDK, which requests an ad over the network and reports back
        // later, this reports failure at once.
        listener.onFailedToReceiveAd(this);
    }

    public void showAd() {
    }
}
