/*
 * Checks an access key against the server named in the remote config. checkKeyRestriction fetches
 * the config, locks the listener's UI, and builds a GET request to the key URL. The request
 * carries an HTTP Basic Authorization header made from the config's login and the key, and is then
 * queued. A successful response counts as acceptance; any error response, config error or
 * exception counts as rejection. Outcomes go to the IKeyResultListener set with listener.
 */
package com.teltetro.android.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.TeltetroStringRequest;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.HashMap;
import java.util.Map;

public class KeyChecker {

	private final Context context;
	private IKeyResultListener listener;

	public KeyChecker(Context context) {
		this.context = context;
	}

	public void checkKeyRestriction(final String password) {
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				// A null config fails before the UI is locked, so onFailure's setUiEnabled(true)
				// has nothing to undo.
				if (config == null) {
					onFailure("Null remote config");
					return;
				}
				if (listener != null) {
					listener.setUiEnabled(false);
				}
				try {
					// A missing authentication or key section throws here and ends in the catch
					// below as a failure.
					String login = config.getAuthentication().getKeyAuthentication().getLogin();
					String url = new UrlBuilder(config).buildKeyUrl();
					// Example: login "demo" and key "1234" give "demo:1234", encoded as
					// "ZGVtbzoxMjM0", so the header is "Basic ZGVtbzoxMjM0". NO_WRAP keeps line
					// breaks out of the header value.
					String authenticationString = login + ":" + password;
					final String encoded = Base64.encodeToString(authenticationString.getBytes("UTF-8"), Base64.NO_WRAP);
					TeltetroStringRequest request = new TeltetroStringRequest(Request.Method.GET, url, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							onSuccess();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							onFailure(error.getMessage());
						}
					}) {

						@Override
						public Map<String, String> getHeaders() {
							Map<String, String> headers = new HashMap<>();
							headers.put("Authorization", "Basic " + encoded);
							return headers;
						}
					};
					TeltetroApplication.getInstance().add(request);
				}
				catch (Exception e) {
					Ln.w("Error checking key authentication:", e);
					onFailure(e.getLocalizedMessage());
				}
			}

			@Override
			public void onConfigError(@NonNull String error) {
				onFailure(error);
			}
		});
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public KeyChecker listener(IKeyResultListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Re-enables the UI before reporting the failure; without a listener the failure is only
	 * logged.
	 */
	private void onFailure(String error) {
		Ln.w("Error checking key authentication: %s", error);
		if (listener != null) {
			listener.setUiEnabled(true);
			listener.onFailure();
		}
		else {
			Ln.e("Key restriction failure, but no listener to notify !");
		}
	}

	/**
	 * Reports success before re-enabling the UI, so KeyAuthActivity has already called finish when
	 * setUiEnabled(true) runs.
	 */
	private void onSuccess() {
		if (listener != null) {
			listener.onSuccess();
			listener.setUiEnabled(true);
		}
		else {
			Ln.e("Key restriction Success, but no listener to notify !");
		}
	}
}
