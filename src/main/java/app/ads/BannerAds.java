/*
 * Registers itself as the manager's listener on construction, replacing any listener set before.
 * It requests a banner at once and again on each onDataLoaded, and every request first adds one to
 * the count at position 5. Visibility follows the network's last answer: shown on an ad, gone on a
 * failure.
 */
package app.ads;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.android.publish.adsCommon.StartAppAd;

/**
 * The banner row: it asks the ad network for a banner, counted at position 5, and asks again
 * whenever new app data is loaded. The row shows only while the network has a banner.
 */
public class BannerAds extends LinearLayout implements AdListener, StartAppAd.AdEventListener {
    final AdManager manager;
    FragmentActivity activity;

    public BannerAds(FragmentActivity activity, AdManager manager) {
        super(activity);
        this.activity = activity;
        this.manager = manager;
        manager.listener = this;
        // Requested in the constructor, so position 5 is counted as soon as the view exists.
        requestBanner();
    }

    void requestBanner() {
        InterstitialAds.count(manager, 5);
        new StartAppAd(activity).loadAd(this);
    }

    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataLoaded() {
        requestBanner();
    }

    @Override
    public void onReceiveAd(StartAppAd ad) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailedToReceiveAd(StartAppAd ad) {
        setVisibility(View.GONE);
    }
}
