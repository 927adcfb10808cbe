package com.teltetro.android.auth;

import android.support.annotation.UiThread;

import com.teltetro.android.config.bo.RemoteConfig;

/**
 * Listener notified when the authentication changes.
 */
public interface AuthenticationChangeListener {

	/**
	 * Notify the implementor of the authentication data changes, for its current server configuration.
	 *
	 * @param remoteConfig server configuration,
	 * @param data of the current user, may be {@code NULL},
	 * @param accessAllowed TRUE if we can continue, FALSE if access is denied
	 */
	@UiThread
	void onAuthenticationChange(RemoteConfig remoteConfig, AuthData data, boolean accessAllowed);

}
