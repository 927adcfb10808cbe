/*
 * Shows a full-screen web ad for a time set by the remote configuration, then closes itself.
 * onStart picks a phone or tablet ad URL from the screen size, asks the configuration provider for
 * the platform and display time, and posts the WebView setup to the main-thread handler. A
 * ViewSwitcher shows child 0 while loading and switches to child 1 once the page finishes or
 * fails. Back is ignored, so the screen normally ends through the delayed finish or a
 * configuration failure.
 */
package com.teltetro.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewSwitcher;

import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.ConfigSupport;

public class AdvertisementActivity extends TeltetroActivity {

    private WebView pubView;
    private ViewSwitcher switcher;
    /**
     * Bound to the thread that creates the activity (the main thread); WebView setup and the
     * delayed finish both run through it.
     */
    private final Handler handler = new Handler();

    /**
     * Configures the WebView client, then starts loading adUrl. The display time counts from the
     * end of page loading, not from this call: with 5000 ms and a page that takes 2 s to load, the
     * screen stays up about 7 s.
     */
    private void displayAd(final String adUrl, final long displayTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Ln.v("Displaying ad at %s for %dms", adUrl, displayTime);

                pubView.setWebViewClient(new WebViewClient() {

                    // Becomes true once a page has finished; links followed after that are sent to
                    // external apps instead of loading in this view.
                    boolean loaded = false;

                    @Override
                    public void onPageFinished(final WebView view,
                                               final String url) {
                        Ln.i("End of ad loading. Displaying it.");
                        // Each finished page posts its own delayed finish(); the earliest one to
                        // fire ends the activity.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, displayTime);
                        loaded = true;
                        switcher.setDisplayedChild(1);
                    }

                    @Override
                    public void onReceivedError(final WebView view,
                                                final int errorCode, final String description,
                                                final String failingUrl) {
                        Ln.e("Unable to display ad !: %d / %s", errorCode, description);
                        // An error only reveals the web view; unlike onPageFinished, it posts no
                        // delayed finish.
                        switcher.setDisplayedChild(1);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view,
                                                            final String url) {
                        // Returning false lets the WebView load ad-server URLs itself; returning
                        // true means this client took care of the URL. Other URLs arriving before
                        // any page has finished are dropped without opening anything.
                        if (url == null) {
                            // Bad url
                            return true;
                        } else if (url.startsWith("https://ad.adserver.example")) {
                            // Waiting for the page to end loading
                            return false;
                        } else if (loaded) {
                            // Open it in an external app
                            final Uri uri = Uri.parse(url);
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (final ActivityNotFoundException e) {
                                Ln.w("No app to open %s", url);
                            }
                        }
                        return true;
                    }
                });
                pubView.loadUrl(adUrl);
            }
        });
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Dao.initAsyncTasks();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setIcon(R.mipmap.ic_launcher);
            ConfigSupport.updateTitle(this, actionBar);
        }

        // Child 0 of the switcher is shown until the ad page reports finished or failed.
        pubView = (WebView) findViewById(R.id.ad_web_view);
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        switcher.setDisplayedChild(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preparing the ad activity
        prepareAd();
    }

    /**
     * Runs on every onStart, so coming back to this activity reloads the ad and schedules another
     * delayed finish.
     */
    private void prepareAd() {
        final String format;
        // Keeps only the size bits of screenLayout: large and xlarge get the tablet page, and
        // every other size, including an undefined one, gets the phone page.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                format = "https://iphone.adserver.example/ad/%s-ipad.php";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            default:
                format = "https://iphone.adserver.example/ad/%s-iphone.php";
        }

        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig config) {
                // Without an ad section there is nothing to show: the activity finishes.
                if ((config == null) || (config.getAd() == null)) {
                    Ln.d("Unable to display ad: No config");
                    finish();
                } else {
                    // The platform string from the configuration fills the %s; for example,
                    // platform "android" on a large screen gives .../ad/android-ipad.php.
                    final String adUrl = String.format(format, config.getPlatform());
                    displayAd(adUrl, config.getAd().getDisplayTimeInMs());
                }
            }

            @Override
            public void onConfigError(final String cause) {
                Ln.w("Unable to display ad: %s", cause);
                // A configuration error closes the screen at once, so no ad is shown.
                finish();
            }
        });
    }

    // Deactivating back key
    @Override
    public void onBackPressed() {
        // Nothing to do...
    }
}
