/*
 * Shows a waiting screen with a countdown while AdCallback.adLoading stays true. onStart writes
 * the current count into the text and starts a background task. The task lowers the count about
 * every 0.9 seconds and finishes the activity when the count reaches zero or adLoading turns
 * false. The close icon finishes the activity at once, and finish resets the static fields for the
 * next showing.
 */
package app.ads;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingAdActivity extends FragmentActivity {
    static TextView loadingText;
    static boolean isShowing = false, suppressTextUpdates = false;
    /**
     * Read in onStart as the number of steps to count down; at 0 the task returns at once and the
     * activity finishes almost immediately.
     */
    static int countdown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources.Layouts.loading_ads_activity);
        loadingText = (TextView) findViewById(Resources.Views.tvLoadingAd);
        // Set close function
        final ImageView iv = (ImageView) findViewById(Resources.Views.ivCloseLoadingAdActivity);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isShowing = true;
        // Set text
        String s = getString(Resources.Strings.loadingAdCount)
                .replace("xx", countdown + "");
        loadingText.setText(s);
        // Start timer
        startCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Because the reset happens here, the shared flags are cleared whichever path ends the
        // screen: the close icon or the task.
        AdCallback.adLoading = false;
        isShowing = suppressTextUpdates = false;
        countdown = 0;
    }

    private void startCountdown() {
        new AsyncTask<Boolean[], Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean[]... par) {
                while (countdown > 0) {
                    try {
                        final String message = getString(Resources.Strings.
                                loadingAdCount)
                                    .replace("xx", "" + countdown);
                        // Update text
                        if (!suppressTextUpdates)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingText.setText(message);
                                }
                            });
                        // Nine sleeps of 100 ms make one step of about 0.9 s, so a countdown of 3
                        // finishes after roughly 2.7 s if loading never ends.
                        int sleepsLeft = 9;
                        while (sleepsLeft-- > 0) {
                            Thread.sleep(100);
                            // Checked between sleeps, so a finished load closes the screen within
                            // about 100 ms.
                            if (!AdCallback.adLoading) {
                                countdown = 0;
                                return true;
                            }
                        }
                    } catch (InterruptedException e) {}
                    countdown--;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean abortedByUser) {
                super.onPostExecute(abortedByUser);
                finish();
            }
        }.execute(new Boolean[]{true});
    }
}
