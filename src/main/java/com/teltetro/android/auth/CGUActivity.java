/*
 * Shows the terms of use as a web page. On create it sets up the action bar with an Up button, a
 * swipe-to-refresh layout and web clients that drive the refresh spinner and report load errors.
 * On start it fetches the remote configuration, builds the page URL with UrlBuilder and loads it
 * on the UI thread.
 */
package com.teltetro.android.auth;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.ConfigSupport;

/**
 * Displays the terms of use (CGU) in a web view.
 */
public class CGUActivity extends TeltetroActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Swipe to refresh.
	 */
	private SwipeRefreshLayout swipe;
	private WebView webView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base onCreate must run first so the application reference is cached, and
		// setContentView must precede initToolbar and the findViewById calls that need the layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cgu_activity);
		initToolbar();
		final ActionBar bar = getSupportActionBar();
		if (null == bar) {
			Ln.w("No action bar !!!");
		} else {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
			bar.setSubtitle(R.string.CGU);
			ConfigSupport.updateTitle(this, bar);
		}

		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);

		webView = (WebView) findViewById(R.id.cgu_view);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100; the spinner shows while loading and hides at 100.
				if (progress >= 100) {
					swipe.setRefreshing(false);
				} else {
					swipe.setRefreshing(true);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the spinner is stopped and the error description is shown in a
				// short toast.
				swipe.setRefreshing(false);
				final Toast toast = Toast.makeText(CGUActivity.this, "Error: " + description, Toast.LENGTH_SHORT);
				toast.show();

			}
		});
	}




	/**
	 * Handles the action bar Up/Home button.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Up navigates to the parent activity declared in the manifest, via NavUtils.
			case android.R.id.home: {
				// Respond to the action bar's Up/Home button
				NavUtils.navigateUpFromSameTask(this);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}




	@Override
	public void onRefresh() {
		// Reloads whatever URL the web view last loaded.
		webView.reload();
	}

	@Override
	public void onStart(){
		// The base onStart already requests the configuration for colors; this second request gets
		// the CGU URL.
		super.onStart();
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(final RemoteConfig remoteConfig) {
				// A null configuration only logs a warning and leaves the web view empty.
				if (null == remoteConfig) {
					Ln.w("Unable to display CGU: null config !");
				} else {
					final String url = new UrlBuilder(remoteConfig).buildCguUrl();
					// loadUrl is posted with runOnUiThread because WebView must be driven from the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Ln.v("Retrieving CGU at %s...", url);
							webView.loadUrl(url);
						}
					});
				}
			}

			@Override
			public void onConfigError(final String error) {
				Ln.w("Unable to display CGU: %s", error);
			}
		});
	}
}
