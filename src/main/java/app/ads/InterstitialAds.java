/*
 * Registers its AdCallback with the manager and starts the ad network. On each show it adds one to
 * the position's stored count and compares the count with that position's frequency. On a match it
 * sets the static loading flag, resets the loading screen's countdown, opens that screen and asks
 * the network for an ad. AdCallback's answer then ends the wait.
 */
package app.ads;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.startapp.android.publish.adsCommon.StartAppAd;

/**
 * Full-screen ads at the app's positions: 0 out, 1 start, 2 navigation, 3 functional, 4 end and
 * 5 banner. Each show is counted in sprCounts; when a position's count reaches its frequency
 * (sprAllFrequs, else config.adIntervals) an ad is asked for behind the loading screen. Position 4
 * then ends the activity.
 */
public class InterstitialAds {
    static final int loadingCountdown = 5;
    final FragmentActivity activity;
    final AdManager manager;
    final AdCallback callback = new AdCallback();

    public InterstitialAds(FragmentActivity activity, AdManager manager, boolean preload,
                           boolean returnAds) {
        this.activity = activity;
        this.manager = manager;
        manager.callback = callback;
        callback.setActivity(activity);
        manager.startStartAppIfEnabled(activity);
    }

    public void show(int position, boolean force) {
        int count = count(manager, position);
        // The stored sprAllFrequs wins over config.adIntervals. With "3-2-3-3-3-3" at position 1,
        // counts 2, 4 and 6 open the loading screen, while 1, 3 and 5 do not. A frequency of 0
        // never opens it.
        int frequency = Integer.parseInt(manager.preferences.getString(
                manager.context.getString(Resources.Strings.sprAllFrequs),
                manager.config.adIntervals).split("-")[position]);
        if (activity != null && !activity.isFinishing() && frequency > 0 && count % frequency == 0) {
            AdCallback.adLoading = true;
            LoadingAdActivity.countdown = loadingCountdown;
            activity.startActivity(new Intent(activity, LoadingAdActivity.class));
            new StartAppAd(activity).loadAd(callback);
        }
        // Position 4 finishes the activity whether or not an ad was asked for, and only after any
        // loading screen was started.
        if (position == 4 && activity != null)
            activity.finish();
    }

    /**
     * Adds one to the position's count in the stored counter string and returns the new count.
     */
    static int count(AdManager manager, int position) {
        String key = manager.context.getString(Resources.Strings.sprCounts);
        // With nothing stored, all six counts start at zero. Counting position 4 turns
        // "0-0-0-0-0-0" into "0-0-0-0-1-0" and returns 1.
        String[] counts = manager.preferences.getString(key, "0-0-0-0-0-0").split("-");
        counts[position] = "" + (Integer.parseInt(counts[position]) + 1);
        manager.editor.putString(key, TextUtils.join("-", counts)).commit();
        return Integer.parseInt(counts[position]);
    }
}
