/*
 * Reacts to phone-state broadcasts by blinking the camera flash while an incoming call rings. On
 * RINGING it checks the alert settings and the ringer mode, sets spStillRinging and the camera to
 * use, and startAlert runs a background loop that paces on/off pulses until that flag is cleared.
 * OFFHOOK, or IDLE after a missed call, clears the flag and switches the flash off with the camera
 * released. IDLE after a served ring also logs usage and shows an ad. Ring state passes between
 * broadcasts through shared preferences.
 */
package zaltevan.magiclight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.ads.InterstitialAds;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Values of the spAlertMode preference; when it is unset, alertModeSilent applies.
     */
    final int alertModeAny = 0, alertModeVibrate = 1, alertModeSilent = 2;
    Context context;
    InterstitialAds adsInterstitial;

    @Override
    public void onReceive(Context context, Intent intent) {

        App.adManager.logUsage("nouse");
        // Devices without a flash, or with the call alert turned off (it defaults to on), only
        // record an event.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
             App.adManager.trackEvent("nouse", "PhoneCallReciver", "Call Recived While Device has no Flash");
        else if (!App.adManager.preferences.getBoolean(context.getString(R.string.spAlertOnCall), true))
             App.adManager.trackEvent("nouse", "PhoneCallReciver", "Call Recived While Alert Disabled");
        else {
            this.context = context;
            Bundle bundle = intent.getExtras();
            // A broadcast without extras is ignored.
            if (bundle == null) return;
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                // Skip the alert when the current ringer mode is not served by the chosen alert mode
                int alertMode = App.adManager.preferences.getInt(context.getString(R.string.spAlertMode), alertModeSilent);
                // Silent alerts at any ringer mode. Vibrate skips the alert when the ringer is
                // normal. Any skips it when the ringer is not normal.
                if (alertMode != alertModeSilent) {
                    int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                            .getRingerMode();
                    if (alertMode == alertModeVibrate
                            && ringerMode == AudioManager.RINGER_MODE_NORMAL
                            ||
                            alertMode == alertModeAny
                                    && ringerMode != AudioManager.RINGER_MODE_NORMAL
                            ) {
                        return;
                    }
                }

                // The flash alert starts only when neither message type preference is 3. spServed
                // is set either way.
                if (App.adManager.preferences.getInt(context.getString(R.string.spMessageType), -1) != 3
                        && App.adManager.preferences.getInt(context.getString(R.string.spWebMessageType), -1) != 3) {
                    // Set before startAlert because the background loop polls this flag to decide
                    // when to stop.
                    App.adManager.editor.putBoolean(context.getString(R.string.spStillRinging), true).commit();
                    // Flash mode 0 uses the back camera id (default "0"); any other mode uses the
                    // front id (default "1"). turnOnFlash then uses App.torchCameraId as given.
                    if(App.adManager.preferences.getInt(context.getString(R.string.spFlashMode), 0) ==0)
                        App.torchCameraId = App.adManager.preferences.getString(context.getString(R.string.spBackCamID), "0");
                    else App.torchCameraId = App.adManager.preferences.getString(context.getString(R.string.spFrontCamID), "1");
                    startAlert();
                }
                App.adManager.editor.putBoolean(context.getString(R.string.spServed), true).commit();
                App.adManager.setState(1);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Answering clears the flag so the loop ends, and the flash is switched off with
                // the camera closed.
                App.adManager.editor.putBoolean(context.getString(R.string.spStillRinging), false).commit();
                App.turnOffFlash(context, true);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // After a served ring, usage is logged and an ad is shown. When showAds returns
                // false, an interstitial is shown instead, created lazily on this receiver. Ads
                // are then reloaded.
                if (App.adManager.preferences.getBoolean(context.getString(R.string.spServed), false)) {
                    App.adManager.logUsage("useout");
                    App.adManager.trackEvent("use", "PhoneCallReciver"
                            , "Call Recived - Alert Shown"
                );
                    if(! App.adManager.showAds(null, true)){
                        if(adsInterstitial == null)
                            adsInterstitial = new InterstitialAds(null, App.adManager ,false, false);
                        adsInterstitial.show(0, false);
                    }
                     App.adManager.editor.putBoolean(context.getString(R.string.spServed), false).commit();
                     App.adManager.loadAds(null, null, false);
                }
                // spStillRinging still true at IDLE means the call was never answered, so it gets
                // the same cleanup as OFFHOOK.
                if (App.adManager.preferences.getBoolean(context.getString(R.string.spStillRinging), false)) {
                    // incoming call missed by user
                    App.adManager.editor.putBoolean(context.getString(R.string.spStillRinging), false).commit();
                    App.turnOffFlash(context, true);
                }
            }
        }
    }

    /**
     * Lights the flash at once on the broadcast thread, then starts the blinking task. Always
     * returns true.
     */
    private boolean startAlert() {
        App.turnOnFlash(context, null);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                // Runs off the main thread. Flash changes are sent through publishProgress, so
                // they happen on the main thread in updateProgress.
                return runAlert((String[]) params);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                updateProgress((String[]) values);
            }

            protected String runAlert(String... params) {
                // With the defaults, on duration 3 becomes toDurationScale(4) = 0.4 s, off
                // duration 2 becomes 3 s, and frequency 1 gives 2 pulses per burst.
                float onSeconds = App.toDurationScale(App.adManager.preferences.getInt(context.getString(R.string.spAlertOnDuration), App.defaultAlertOnDuration) + 1);
                int offSeconds = App.adManager.preferences.getInt(context.getString(R.string.spAlertOffDuration), App.defaultAlertOffDuration) + 1;
                // Switches off the flash lit in startAlert, keeping the camera open, before the
                // first pulse. This call runs directly on the background thread.
                App.turnOffFlash(context, false);
                while (App.adManager.preferences.getBoolean(context.getString(R.string.spStillRinging), false)) {
                    // The pulse count is read again on every pass, so a changed preference takes
                    // effect during the alert.
                    for (int flashCount = 0; flashCount < App.adManager.preferences.getInt(context.getString(R.string.spAlertFrequancy), App.defaultAlertFrequency) + 1; flashCount++) {
                        publishProgress(new String[]{"on"});
                        try {
                            Thread.sleep((int) (onSeconds * 1000));
                        } catch (InterruptedException e) {
                        }
                        publishProgress(new String[]{"off"});
                        try {
                            // Each dark gap inside a burst also lasts onSeconds; the offSeconds
                            // pause comes only between bursts.
                            Thread.sleep((int) (onSeconds * 1000));
                        } catch (InterruptedException e) {
                        }
                        // Ends the burst once ringing stops. The offSeconds pause still runs
                        // before the outer check, so the loop can end up to that long after the
                        // flag clears.
                        if (!App.adManager.preferences.getBoolean(context.getString(R.string.spStillRinging), false))
                            break;
                    }
                    try {
                        Thread.sleep(offSeconds * 1000);
                    } catch (InterruptedException e) {
                    }
                }
                // "end" makes updateProgress switch off the flash with the camera released.
                publishProgress(new String[]{"end"});
                return "end";
            }

            protected void updateProgress(String... progress) {
                super.onProgressUpdate(progress);
                // "off" keeps the camera open between pulses; any value other than "off" or "end"
                // lights the flash.
                if (progress[0].equals("off")) {
                    App.turnOffFlash(context, false);
                } else if (progress[0].equals("end")) {
                    App.turnOffFlash(context, true);
                } else {
                    App.turnOnFlash(context, null);
                }
            }
        }.execute(new String[]{""});
        return true;
    }
}
