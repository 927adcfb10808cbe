package com.teltetro.android.auth;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Access checks and notification of authentication changes.
 */
public class AuthSchemeFactory {

	/**
	 * Created when the class loads. Its Handler binds to the Looper of that thread, which receives
	 * every listener notification.
	 */
	private static final AuthSchemeFactory SINGLETON = new AuthSchemeFactory();

	public static String getBroadcastAccessNotAllowedMessage(final Context context, final RemoteConfig remoteConfig, final AuthData authData) {
		// The sign-in prompt is shown only when signing in is mandatory and no user is stored.
		// Otherwise the generic unavailable message is shown.
		if (RemoteConfig.isMandatory(remoteConfig) && (null == authData || null == authData.user)) {
			return context.getResources().getString(R.string.error_no_access_please_connect);
		}
		return context.getResources().getString(R.string.broadcast_not_available);
	}

	/**
	 * @return the thread-safe singleton instance.
	 */
	public static AuthSchemeFactory instance() {
		return SINGLETON;
	}

	/**
	 * Check whether user is allowed to access the application.
	 *
	 * @param context base context,
	 * @param listener receiving the result.
	 * @param <T> type of the listener to use.
	 * @return the listener.
	 */
	public static <T extends IAuthListener2> T isAccessAllowed(@NonNull final Context context, @NonNull final RemoteConfig remoteConfig, final T listener) {
		// The check has two stages: key authentication first, then the login context, which alone
		// reports success to the listener. The listener is returned at once, and its result may
		// arrive later.
		TeltetroApplication.getInstance().getKeyAuthContext().checkKeyAuthentication(context, remoteConfig, new IAuthListener2() {
			@Override
			public void accessAllowed(final AuthData data) {
				TeltetroApplication.getInstance().getLoginContext().check(context, remoteConfig, listener);
			}

			@Override
			public void accessDenied(final String error) {
				listener.accessDenied(error);
			}
		});
		return listener;
	}

	/**
	 * Check whether user is allowed to access the application.
	 *
	 * @param data to be checked,
	 * @param listener receiving the result.
	 */
	public static void isAccessAllowed(final AuthData data, final IAuthListener2 listener) {
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull final RemoteConfig remoteConfig) {
				isAccessAllowed(remoteConfig, data, listener);
			}

			@Override
			public void onConfigError(@NonNull final String error) {
				// A configuration failure is reported as a denial.
				listener.accessDenied("No config");
			}
		});

	}
	/**
	 * Check whether user is allowed to access the application.
	 *
	 * @param remoteConfig is the current app configuration
	 * @param data current user data to be analyzed,
	 * @return TRUE if access is allowed, FALSE otherwise.
	 */
	public static boolean isAccessAllowed(@NonNull final RemoteConfig remoteConfig, final AuthData data) {
		// When signing in is not mandatory, access is allowed even with null data.
		return !RemoteConfig.isMandatory(remoteConfig) || data != null && data.isAuthenticated();
	}

	/**
	 * Check whether user is allowed to access the application.
	 *
	 * @param remoteConfig is the current app configuration
	 * @param data current user data to be analyzed,
	 * @param listener handling the response.
	 */
	public static void isAccessAllowed(final RemoteConfig remoteConfig, final AuthData data, final IAuthListener2 listener) {
		// With no listener there is nobody to tell, so nothing is evaluated.
		if (null == listener) {
			return;
		}
		if (isAccessAllowed(remoteConfig, data)){
			listener.accessAllowed(data);
		} else {
			listener.accessDenied("Signing in is mandatory");
		}
	}

	/**
	 * Handler to notify of authentication changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * List of listeners to be notified when the authentication changes (login/logout/whatever).
	 */
	private final Set<AuthenticationChangeListener> authenticationChangeListeners = new HashSet<>();

	/**
	 * Register the given listener, to be notified on authentication events.
	 *
	 * @param listener to be registered.
	 * @return TRUE when listener has been added. see {@link java.util.HashSet#add(Object)}.
	 */
	public boolean addAuthenticationListener(@NonNull final AuthenticationChangeListener listener) {
		synchronized (authenticationChangeListeners) {
			return authenticationChangeListeners.add(listener);
		}
	}

	/**
	 * Notify authentication listeners of a change (login/logout/profile change).
	 *
	 * @param context base context,
	 * @param remoteConfig is the current app configuration
	 */
	public void notifyAuthenticationChanged(@NonNull final Context context, @NonNull final RemoteConfig remoteConfig, final boolean accessAllowed) {
		// Loaded once, so every listener receives the same snapshot.
		final AuthData authData = AuthData.load(context);
		synchronized (authenticationChangeListeners) {
			for (final AuthenticationChangeListener listener : authenticationChangeListeners) {
				// Callbacks are posted rather than called directly. They run after the lock is
				// released, on the handler's thread, so a listener may add or remove itself
				// without breaking this loop.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onAuthenticationChange(remoteConfig, authData, accessAllowed);
					}
				});
			}
		}
	}

	/**
	 * Notify authentication listeners of a change (login/logout/profile change).
	 *
	 * @param context base context,
	 */
	public void notifyAuthenticationChanged(@NonNull final Context context) {
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull final RemoteConfig remoteConfig) {
				notifyAuthenticationChanged(context, remoteConfig, isAccessAllowed(remoteConfig, AuthData.load(context)));
			}

			@Override
			public void onConfigError(@NonNull final String error) {
				Ln.e("Unable top notyfy configuration changed: %s", error);
			}
		});
	}

	/**
	 * Un-register the given listener, to be notified on authentication events.
	 *
	 * @param listener to be registered.
	 * @return TRUE when listener has been removed. see {@link java.util.HashSet#remove(Object)}.
	 */
	public boolean removeAuthenticationListener(@NonNull final AuthenticationChangeListener listener) {
		synchronized (authenticationChangeListeners) {
			return authenticationChangeListeners.remove(listener);
		}
	}

	/**
	 * Reset authentication (authentication data clearing).
	 *
	 * @param context base context, usually a {@link android.app.Activity}.
	 */
	public void reset(@NonNull final Context context) {
		// Everything is cleared before notifyAuthenticationChanged, so the state that notification
		// reloads reflects the signed-out state.
		DaoFactory.instance().reset();
		TeltetroApplication.getHttp().resetCookies(context);
		TeltetroApplication.getHttp().removeCookie("PHPSESSID");
		Util.saveCommentUser(context,"");
		if(TeltetroApplication.getInstance()!=null) {
			TeltetroApplication.getInstance().getChannelManager().reset();
			TeltetroApplication.getInstance().getKeyAuthContext().reset(context);
			TeltetroApplication.getInstance().getLoginContext().signOut(context);
		}

		notifyAuthenticationChanged(context);
		TeltetroApplication.getInstance().showInfo(R.string.login_password_signed_out);
		Ln.i("Signed out");
	}

}
