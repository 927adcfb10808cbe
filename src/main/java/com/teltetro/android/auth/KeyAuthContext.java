package com.teltetro.android.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Ensures only one key prompt is shown at a time and queues every caller waiting for its result.
 */
public class KeyAuthContext {

	private final Handler handler;

	public KeyAuthContext(Handler handler) {
		this.handler = handler;
	}

	private final Set<IAuthListener2> listeners = new HashSet<>();
	private boolean keyAuthActivityDisplayed = false;

	/**
	 * Try to perform authentication using key (if enabled and needed), displaying the
	 * {@link KeyAuthActivity} screen when required.
	 *
	 * @param listener this listener will be notified of authentication status (ok / denied).
	 */
	public <T extends IAuthListener2> T checkKeyAuthentication(@NonNull final Context context, @NonNull final RemoteConfig config, @NonNull final T listener) throws IllegalArgumentException {
		// Prerequisites
		if (KeyAuthActivity.isAuthenticationKeySuccess(context)) {
			Ln.v("Key authentification has already successfully been performed.");
			listener.accessAllowed(null);
			return listener;
		}
		// Key authentication is needed only when its config section exists and enabled is not
		// explicitly false; a null enabled still counts as needed.
		if (config.getAuthentication() == null || config.getAuthentication().getKeyAuthentication() == null ||
				Boolean.FALSE.equals(config.getAuthentication().getKeyAuthentication().getEnabled())) {
			Ln.i("Key authentification not needed.");
			listener.accessAllowed(null);
			return listener;
		}
		Ln.v("Key authentication needed !");
		// Every waiting caller is queued, but only the first one launches the activity.
		synchronized (listeners) {
			listeners.add(listener);
			if (keyAuthActivityDisplayed) {
				Ln.d("Key authentication activity already shown");
				return listener;
			}
			keyAuthActivityDisplayed = true;
		}

		// The activity is started through the handler rather than on the calling thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (!KeyAuthActivity.show(TeltetroApplication.getInstance().getCurrentActivity(),  config)) {
					// Every queued caller is denied, and the next check tries to show the screen again.
					final Set<IAuthListener2> denied;
					synchronized (listeners) {
						denied = new HashSet<>(listeners);
						listeners.clear();
						keyAuthActivityDisplayed = false;
					}
					for (final IAuthListener2 l : denied) {
						l.accessDenied("Unable to start key validation activity");
					}
				}
			}
		});

		Ln.v("Waiting for key activity result...");
		return listener;
	}

	/**
	 * Registers the key activity result. On success pending listeners are notified, on failure the activity is finished.
	 *
	 * @param context the current activity.
	 */
	public void onActivityResult(final Activity context) {
		if (!KeyAuthActivity.isAuthenticationKeySuccess(context)) {
			Ln.i("Key authentication failure...");
			// The process outlives the finished activity: the next check must show the screen again.
			reset(context);
			context.finish();
			return;
		}

		Ln.i("Key authentication success !");
		synchronized (listeners) {
			for (final IAuthListener2 l : listeners) {
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						l.accessAllowed(null);
					}
				});
			}
			listeners.clear();
		}
	}

	/**
	 * Prepare for a fresh authentication.
	 * Clears pending listeners and resets the valid state for key authentication.
	 */
	public void reset(Context context) {
		// Pending listeners are dropped without being notified.
		synchronized (listeners) {
			listeners.clear();
			keyAuthActivityDisplayed = false;
		}
		KeyAuthActivity.setAuthenticationKeySuccess(context, false);
	}
}
