/*
 * Holds the app's preferences with one shared editor, and talks to the maker's server off the main
 * thread. requestData posts form values to the app-data URL at most once per expiry period and
 * stores a JSON object answer through saveData. loadAds fetches a JSON array of the maker's own
 * ads, which showAds then shows one per call. Both go through post, which runs postForm on a new
 * thread and hands the answer text back on the main thread; failures reach only the log. Stored
 * links and URLs override the config's defaults. The activity set by attach or setActivity is what
 * applyLanguage updates besides the app context.
 */
package jc.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdsConfig;
import app.ads.Resources;

/**
 * The maker's app manager: the app's preferences, its data from the maker's server, analytics
 * events, rating, sharing, the interface language and the maker's own ads.
 */
public class AppManager {
    public static final String TAG = "jc.tools";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used as the expiry when the server has
     * stored none.
     */
    static final long defaultExpiryDuration = 24 * 60 * 60 * 1000L;
    public Context context;
    public SharedPreferences preferences;
    /**
     * The one editor of the app: a put without its own commit is stored by the next commit.
     */
    public SharedPreferences.Editor editor;
    protected AdsConfig config;
    protected FragmentActivity activity;
    protected int state;
    /**
     * The maker's own ads last loaded, and how many of them were shown.
     */
    JSONArray ads;
    int adsShown = 0;

    public AppManager(Context context, AdsConfig config, boolean isTestDevice,
                      boolean requestNow, boolean pauseCaching) {
        this.context = context;
        this.config = config;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Made once and shared: every put in this class and in callers goes through this editor.
        editor = preferences.edit();
        // requestNow starts a request at once, but it still passes the expiry check, because now
        // is false.
        if (requestNow)
            requestData(null, null, false);
    }

    /**
     * Turns a string resource id into the preference key, which is that resource's text.
     */
    String key(int id) {
        return context.getString(id);
    }

    /**
     * Asks for the app data unless the stored data has not expired yet.
     */
    public void start() {
        requestData(null, null, false);
    }

    /**
     * Keeps the activity and applies the stored interface language to it.
     */
    public void attach(FragmentActivity activity) {
        setActivity(activity);
        applyLanguage();
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Posts the values to the app-data URL when now is true or the stored data has expired. A JSON
     * object in the answer is stored by saveData, then the listener is told; a failed request or
     * any other answer stores nothing. Returns true when a request was sent.
     */
    public boolean requestData(ContentValues values, final UpdateListener listener, boolean now) {
        // With no update stored, the last update reads as 0. The age is then the whole current
        // time, which exceeds any usual expiry, so the first call sends. For example, a last
        // update 1,000 ms ago against the default expiry returns false.
        long age = System.currentTimeMillis()
                - preferences.getLong(key(Resources.Strings.spPhpLastUpdate), 0);
        if (!now && age < preferences.getLong(key(Resources.Strings.spPhpExpiryDuration),
                defaultExpiryDuration))
            return false;
        // The stored spPhpURL is used before config.applicationDataUrl.
        post(preferences.getString(key(Resources.Strings.spPhpURL), config.applicationDataUrl),
                values, new Answer() {
                    @Override
                    public void onAnswer(String text) {
                        try {
                            // Runs on the main thread. The data is stored before the listener is
                            // told, so the listener reads the new values. A JSONException from
                            // parsing or from saveData skips the listener and only logs.
                            saveData(new JSONObject(text));
                            if (listener != null)
                                listener.onDataUpdated();
                        } catch (JSONException e) {
                            Log.w(TAG, "app data not stored: " + e);
                        }
                    }
                });
        // True means a request was started, not that it succeeded.
        return true;
    }

    /**
     * Stores the keys of the app data that are present, the time of this update, and commits.
     */
    protected void saveData(JSONObject data) throws JSONException {
        // Each key is written only when present in the answer; absent keys keep their earlier
        // stored values.
        String k = key(Resources.Strings.spShowOtherApps);
        if (data.has(k))
            editor.putBoolean(k, data.getBoolean(k));
        for (int id : new int[]{Resources.Strings.spMessageType, Resources.Strings.spWebMessageType}) {
            k = key(id);
            if (data.has(k))
                editor.putInt(k, data.getInt(k));
        }
        for (int id : new int[]{Resources.Strings.spCountry, Resources.Strings.spOtherAppsUrl,
                Resources.Strings.spApplink}) {
            k = key(id);
            if (data.has(k))
                editor.putString(k, data.getString(k));
        }
        k = key(Resources.Strings.spPhpExpiryDuration);
        if (data.has(k))
            editor.putLong(k, data.getLong(k));
        // The update time is stored even when no known key was present, which restarts the expiry
        // period.
        editor.putLong(key(Resources.Strings.spPhpLastUpdate), System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Sends the event while analytics are on; there is no analytics service here, so sending is a
     * log line.
     */
    public void trackEvent(String category, String action, String label) {
        // A stored spSendAnalytics overrides config.analyticsEnabled.
        if (preferences.getBoolean(key(Resources.Strings.spSendAnalytics), config.analyticsEnabled))
            Log.i(TAG, "event " + category + " | " + action + " | " + label);
    }

    public void logUsage(String label) {
        // The app name goes as the event's action and the label as its label.
        if (config.usageTrackingEnabled)
            trackEvent("usage", Tools.appName, label);
    }

    public void rateApp(Activity activity, boolean fromDialog) {
        // The rated flag is committed before the store link is opened. It stays stored even if
        // starting that activity throws.
        editor.putBoolean(key(Resources.Strings.spAppRated), true).commit();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                preferences.getString(key(Resources.Strings.spApplink), config.appStoreUrl))));
    }

    public void shareApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, key(Resources.Strings.shareBody) + " "
                        + preferences.getString(key(Resources.Strings.spApplink), config.appStoreUrl));
        // Starting an activity from a context that may not be an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(Intent.createChooser(send, key(Resources.Strings.shareTitle))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openOtherApps(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                preferences.getString(key(Resources.Strings.spOtherAppsUrl), config.otherAppsUrl))));
    }

    public void showMessage(Activity activity, String title, String message, boolean flag) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(key(Resources.Strings.ok), null).show();
    }

    /**
     * Applies the stored interface language ("no" is the device's) to the app's and the current
     * activity's resources, so views built after this show it.
     */
    public void applyLanguage() {
        String language = preferences.getString(key(Resources.Strings.spInterfaceLangauge), "no");
        Locale locale = language.equals("no")
                ? android.content.res.Resources.getSystem().getConfiguration().locale
                : new Locale(language);
        // The process-wide default also changes number and date formatting done through
        // Locale.getDefault().
        Locale.setDefault(locale);
        // The activity is null until attach or setActivity is called. A call before then updates
        // only the app context.
        for (Context c : new Context[]{context, activity}) {
            if (c == null)
                continue;
            android.content.res.Resources res = c.getResources();
            // Works on a copy, so the resources' own configuration is changed only through
            // updateConfiguration.
            Configuration conf = new Configuration(res.getConfiguration());
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /**
     * Loads the maker's own ads, a JSON array from the other-apps URL, unless some are kept and
     * now is false. The listener hears the array, or the text of any other answer.
     */
    public void loadAds(ContentValues values, final ResponseListener listener, boolean now) {
        // Kept ads are reused. now = true loads again but leaves adsShown as it is.
        if (!now && ads != null)
            return;
        post(preferences.getString(key(Resources.Strings.spOtherAppsUrl), config.otherAppsUrl),
                values, new Answer() {
                    @Override
                    public void onAnswer(String text) {
                        try {
                            // ads is replaced only when the answer parses as an array. Otherwise
                            // the earlier array stays and the listener gets the raw text.
                            ads = new JSONArray(text);
                        } catch (JSONException e) {
                            if (listener != null)
                                listener.onTextResponse(text);
                            return;
                        }
                        if (listener != null)
                            listener.onJsonResponse(ads);
                    }
                });
    }

    /**
     * Shows the next kept ad not shown yet in a dialog whose button opens its link. Returns false
     * without an activity or an ad to show.
     */
    public boolean showAds(final Activity activity, boolean atEnd) {
        if (activity == null || ads == null || adsShown >= ads.length())
            return false;
        // adsShown moves on even when the entry is not an object. Such an entry is passed over for
        // good, and this call returns false.
        final JSONObject ad = ads.optJSONObject(adsShown++);
        if (ad == null)
            return false;
        new AlertDialog.Builder(activity).setTitle(ad.optString("title"))
                .setMessage(ad.optString("text"))
                .setPositiveButton(key(Resources.Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // optString gives "" for a missing link.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ad.optString("link"))));
                    }
                }).show();
        return true;
    }

    /**
     * Receives the answer text on the main thread. It is never called after a failed request.
     */
    interface Answer {
        void onAnswer(String text);
    }

    /**
     * Posts the values as a form off the main thread; a text answer reaches the callback on the
     * main thread, a failed request only the log.
     */
    void post(final String url, final ContentValues values, final Answer answer) {
        // Bound to the main looper, so the answer runs on the main thread whichever thread calls
        // post.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String text = postForm(url, values);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onAnswer(text);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "request to " + url + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Builds a URL-encoded form. For example, a = 1 and b = "x y" give "a=1&b=x+y", with the order
     * given by the key set. Null values are sent as "null". With no values, an empty body is still
     * posted.
     */
    static String postForm(String url, ContentValues values) throws IOException {
        StringBuilder form = new StringBuilder();
        if (values != null)
            for (String k : values.keySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(k, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(values.get(k)), "UTF-8"));
            }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 10 s: one for connecting and one for every read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Enabling output turns the request into a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // Any status but 200, including other 2xx codes, counts as a failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
        }
        // Decoded once over all the bytes, so a multibyte character split across buffer reads is
        // still decoded whole.
        return text.toString("UTF-8");
    }
}
