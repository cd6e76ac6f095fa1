/*
 * Ends the wait for a full-screen ad. Either answer from the network clears the shared static
 * loading flag. A received ad is shown only while the activity given last is still open.
 */
package app.ads;

import android.support.v4.app.FragmentActivity;

import com.startapp.android.publish.adsCommon.StartAppAd;

/**
 * Hears the ad network's answer to a full-screen ad request. adLoading is set while the loading
 * screen waits; the answer clears it, which closes that screen, and a received ad is shown.
 */
public class AdCallback implements StartAppAd.AdEventListener {
    static boolean adLoading = false;
    FragmentActivity activity;

    void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveAd(StartAppAd ad) {
        adLoading = false;
        if (activity != null && !activity.isFinishing())
            ad.showAd();
    }

    @Override
    public void onFailedToReceiveAd(StartAppAd ad) {
        adLoading = false;
    }
}
