/*
 * Tests AppManager's data request against a local server that answers with a settings file. They
 * check that launching posts the counters and stores the answer with the right preference types,
 * and that fresh data blocks a second request unless now is set. They also check that an answer
 * lacking one expected key leaves no update time and none of the later keys stored.
 */
package jc.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zaltevan.magiclight.Host.*;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.ads.Resources;
import appdata.AppDataServer;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void startPostsCountersAndStoresTheAnswerTyped() throws Exception {
        final AppDataServer server = serve(settingsFile);
        launch();
        final SharedPreferences p = prefs();
        waitFor(() -> p.contains(key(Resources.Strings.spPhpLastUpdate)));
        // The first logged request names the data script and carries sprCounts still all zero.
        assertTrue(server.log.get(0), server.log.get(0).matches("application_data.php \\{.*sprCounts=0-0-0-0-0-0.*"));
        assertEquals("https://store.example/stop-ads", p.getString(key(Resources.Strings.spStopAdsLink), null));
        // The typed getters throw ClassCastException on a value stored with another type, so each
        // check also proves the stored type.
        assertEquals(2, p.getInt(key(Resources.Strings.spStartFreeLimit), 0));
        assertEquals("3-2-3-3-3-3", p.getString(key(Resources.Strings.sprAllFrequs), null));
        assertTrue(p.getBoolean(key(Resources.Strings.spShowStartAppAds), false));
        assertEquals("facebook-banner", p.getString(key(Resources.Strings.spFacebookBannerAdId), null));
        assertTrue(p.getBoolean(key(Resources.Strings.spShowOtherApps), false));
        assertEquals(1, p.getInt(key(Resources.Strings.spMessageType), 0));
        assertEquals("DE", p.getString(key(Resources.Strings.spCountry), null));
        // 86,400,000 ms is 24 hours, the same as defaultExpiryDuration.
        assertEquals(86400000L, p.getLong(key(Resources.Strings.spPhpExpiryDuration), 0));
        // Fresh data is not asked for again unless now is set.
        assertFalse(manager().requestData(null, null, false));
        // With now set, the expiry check is skipped and a request is started.
        assertTrue(manager().requestData(null, null, true));
    }

    @Test
    public void answerLackingAKeyStoresNothingAfterIt() throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), "UTF-8"));
        // The served copy lacks spShowStartAppAds and is written to a temporary file.
        settings.remove("spShowStartAppAds");
        File lacking = File.createTempFile("application_data", ".json");
        Files.write(lacking.toPath(), settings.toString().getBytes("UTF-8"));
        serve(lacking);
        launch();
        // Waits for the log line from the JSONException catch in requestData.
        waitFor(() -> ShadowLog.getLogsForTag(AppManager.TAG).stream().anyMatch(l -> l.msg.startsWith("app data not stored")));
        assertFalse(prefs().contains(key(Resources.Strings.spShowStartAppReturnAd)));
        assertFalse(prefs().contains(key(Resources.Strings.spFacebookBannerAdId)));
        // No update time was stored, so the next non-forced request still goes out.
        assertFalse(prefs().contains(key(Resources.Strings.spPhpLastUpdate)));
    }
}
