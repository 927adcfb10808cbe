/*
 * Gates podcast playback behind a server-side quota of free plays and opens the related web pages.
 * checkFreemium asks the app's config provider whether the feature is on and answers through the
 * listener, falling back to onNotFreemium when the app, the provider or the config is missing.
 * startMediaPlaybackFreemium asks the server how many plays are left for a podcast and either
 * starts playback, sometimes after showing the remaining count, or opens the "no more plays" page.
 * registerCookie gives the device an identifier kept in private shared preferences and passes it
 * to the Http layer.
 */
package com.teltetro.android.freemium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.TeltetroJsonObjectRequest;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Http;

import java.util.UUID;

import org.json.JSONObject;

public class Freemium {

	public interface IFreemiumListener {
		void onFreemium();

		void onNotFreemium();
	}

	/**
	 * Values of the server's remaining-plays count: 0 means none left, while -1 and -2 both allow
	 * playback without the remaining dialog.
	 */
	public static final int FREEMIUM_NOT_ALLOWED = 0;
	public static final int FREEMIUM_ALLOWED_IS_FREE = -1;
	public static final int FREEMIUM_ALLOWED_NO_POPUP = -2;
	private static final String EDIT_PROFILE_URL = "https://shop.example/identite";
	private static final String REGISTER_URL = "https://shop.example/abonnements/1-premium.html";
	private static final String PASSWORD_RECOVERY_URL = "https://shop.example/recuperation-mot-de-passe";

	public static final String FREEMIUM_SHARED_PREFERENCES = "FREEMIUM";

	public static void checkFreemium(final IFreemiumListener chooser) {
		// A null listener cannot be answered, so the call is only logged.
		if (chooser == null) {
			Ln.w("Unable to choose freemium : no listener");
			return;
		}
		if (TeltetroApplication.getInstance() == null) {
			Ln.d("Unable to choose freemium : no instance");
			chooser.onNotFreemium();
			return;
		}
		if (TeltetroApplication.getInstance().getConfigProvider() == null) {
			Ln.d("Unable to choose freemium : no config provider");
			chooser.onNotFreemium();
			return;
		}
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				if (isFreemium(config)) {
					chooser.onFreemium();
				} else {
					chooser.onNotFreemium();
				}
			}

			@Override
			public void onConfigError(@NonNull String message) {
				chooser.onNotFreemium();
			}
		});
	}

	private static SharedPreferences getSharedPreferences(Context pContext) {
		return pContext.getSharedPreferences(FREEMIUM_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * A missing config or missing extras count as not freemium rather than throwing.
	 */
	public static boolean isFreemium(RemoteConfig config) {
		if (config == null) {
			return false;
		}
		if (config.getExtras() == null) {
			return false;
		}
		return config.getExtras().isFreemium();
	}

	/**
	 * The listener also acts as Volley's error listener, so network errors and failures in
	 * FreemiumResponse.parse both reach onErrorResponse.
	 */
	public static Request<?> isListenable(RemoteConfig config, long programId, final VolleyListener<FreemiumResponse> listener) {
		String url = config.getBaseUrl() + "/core/plugins/freemium/controller.php?action=numberOfPlayRemaining&podcastId=" + programId;

		TeltetroJsonObjectRequest req = new TeltetroJsonObjectRequest(url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					FreemiumResponse resp = FreemiumResponse.parse(response);
					listener.onResponse(resp);
				} catch (Exception e) {
					listener.onErrorResponse(new VolleyError(e));
				}
			}
		}, listener);

		return TeltetroApplication.getInstance().add(req);
	}

	private static String readFreemium(Context pContext) {
		return getSharedPreferences(pContext).getString("freemium_id", null);
	}

	/**
	 * The identifier is taken in this order: the saved one, then the platform ANDROID_ID, then a
	 * random UUID. It is saved back every time, so the first value picked is kept across launches.
	 */
	public static void registerCookie(Context pContext, Http pHttp) {
		String freemiumId = readFreemium(pContext);
		if ((freemiumId == null) || freemiumId.isEmpty()) {
			freemiumId = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ((freemiumId == null) || freemiumId.isEmpty()) {
				freemiumId = UUID.randomUUID().toString();
			}
		}
		saveFreemium(pContext, freemiumId);
		Ln.i("Using freemium_id '%s'", freemiumId);
		pHttp.registerFreemium(pContext.getString(R.string.app_url), freemiumId);
	}

	private static void saveFreemium(Context pContext, String freemiumId) {
		SharedPreferences.Editor editor = getSharedPreferences(pContext).edit();
		editor.putString("freemium_id", freemiumId);
		editor.apply();
	}

	/**
	 * Returns false only when there is no activity; otherwise it starts a view intent for the
	 * fixed profile page and returns true.
	 */
	public static boolean showEditProfileUrl(Activity activity) {
		if (activity == null) {
			Ln.w("Unable to showEditProfileUrl: no activity !");
			return false;
		}
		Ln.v("Opening 'showEditProfileUrl' URL '%s'...", EDIT_PROFILE_URL);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(EDIT_PROFILE_URL));
		activity.startActivity(i);

		return true;
	}

	/**
	 * The target URL comes from the remote config, so if the config cannot be fetched nothing
	 * opens and only an error is logged.
	 */
	static void showFreemiumListenNotAllowed(final Activity activity) {
		if (activity == null) {
			Ln.e("Unable to showFreemiumListenNotAllowed: no activity ");
			return;
		}
		if ((TeltetroApplication.getInstance() == null) || (TeltetroApplication.getInstance().getConfigProvider() == null)) {
			Ln.e("Unable to showFreemiumListenNotAllowed: no config");
			return;
		}
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				UrlBuilder urlBuilder = new UrlBuilder(config);
				String url = urlBuilder.buildFreemiumNoMore();
				Ln.v("Opening ListenNotAllowed URL '%s'...", url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(i);
			}

			@Override
			public void onConfigError(@NonNull String message) {
				Ln.e("Unable to showFreemiumListenNotAllowed: %s", message);
			}
		});
	}

	/**
	 * This waits for the config even though it opens a fixed URL, so no page opens when loading
	 * the config fails.
	 */
	public static void showPasswordRecoveryUrl(final Activity activity) {
		if (activity == null) {
			Ln.e("Unable to showPasswordRecoveryUrl: no activity ");
			return;
		}
		if ((TeltetroApplication.getInstance() == null) || (TeltetroApplication.getInstance().getConfigProvider() == null)) {
			Ln.e("Unable to showPasswordRecoveryUrl: no config");
			return;
		}
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				Ln.v("Opening showPasswordRecoveryUrl URL '%s'...", PASSWORD_RECOVERY_URL);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PASSWORD_RECOVERY_URL));
				activity.startActivity(i);
			}

			@Override
			public void onConfigError(@NonNull String message) {
				Ln.e("Unable to showPasswordRecoveryUrl: %s", message);
			}
		});
	}

	public static boolean showRegisterUrl(Activity activity) {
		if (activity == null) {
			Ln.w("Unable to open register url : no activity !");
			return false;
		}
		Ln.v("Opening registration URL '%s'...", REGISTER_URL);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(REGISTER_URL));
		activity.startActivity(i);

		return true;
	}

	/**
	 * program is dereferenced at once for its podcast id, so it must not be null.
	 */
	public static void startMediaPlaybackFreemium(final RemoteConfig config, final ProgramElement program, final long seekTo, final String playlistTitle, final Activity activity) {
		isListenable(config, program.getPodcastId(), new VolleyListener<FreemiumResponse>() {
			@Override
			public void onErrorResponse(VolleyError e) {
				Ln.e(e.getCause(), "Error handling freemium: ");
				showFreemiumListenNotAllowed(activity);
			}

			@Override
			public void onResponse(FreemiumResponse response) {
				if (response != null) {
					if (response.getRemaining() > 0) {
						// Example: remaining 3 shows the dialog with 2, the plays left after this
						// one, then falls through to start playback. The dialog uses the app's
						// current activity, not the activity argument.
						RemainingDialog.show(TeltetroApplication.getInstance().getCurrentActivity(), response.getRemaining() - 1);
					} else {
						// 0, or any non-positive value other than -1 and -2, blocks playback; -1
						// and -2 fall through and start it with no dialog.
						if ((Freemium.FREEMIUM_ALLOWED_IS_FREE != response.getRemaining()) && (Freemium.FREEMIUM_ALLOWED_NO_POPUP != response.getRemaining())) {
							showFreemiumListenNotAllowed(activity);
							return;
						}
					}
					TeltetroApplication.getInstance().getMachine().onStartPodcast(config, program, seekTo, playlistTitle);
				} else {
					// A null parsed response is handled like having no plays left.
					showFreemiumListenNotAllowed(activity);
				}
			}
		});
	}
}
