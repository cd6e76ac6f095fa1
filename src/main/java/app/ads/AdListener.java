/*
 * What BannerAds implements to hear the manager's current activity and each load of new app data.
 */
package app.ads;

import android.support.v4.app.FragmentActivity;

/**
 * Registered as AdManager.listener: hears the current activity and new app data.
 */
public interface AdListener {
    void setActivity(FragmentActivity activity);

    void onDataLoaded();
}
