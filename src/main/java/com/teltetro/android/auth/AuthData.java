package com.teltetro.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.teltetro.android.bo.User;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The authentication data of the current user.
 */
public class AuthData implements Serializable {

	/**
	 * Preference key used to store the serialized current user.
	 */
	private static final String AUTH_USER = "AUTH_USER";

	/**
	 * Convert the stored string into a Long (null if the key is absent).
	 */
	private static Long getLong(@NonNull final SharedPreferences prefs, final String key) {
		final String raw = prefs.getString(key, null);
		// Values are stored as strings, so a non-numeric value throws NumberFormatException here.
		return raw == null ? null : Long.parseLong(raw);
	}

	/**
	 * Extract the current user (if any) from the given context.
	 *
	 * @param context on which the user is searched,
	 * @return the extracted user.
	 */
	public static User getUser(@NonNull final Context context) {
		return load(context).user;
	}

	/**
	 * Extract the current user (if any) from the given context.
	 *
	 * @param context on which the user is searched,
	 * @return data of the extracted current user.
	 */
	@NonNull
	public static AuthData load(@NonNull final Context context) {
		final SharedPreferences prefs = Util.getPreferences(context);
		final AuthData authData = new AuthData();
		authData.login = prefs.getString("login", null);
		authData.password = prefs.getString("password", null);
		authData.contactTimestamp = getLong(prefs,"lastSuccess");

		final String userData = prefs.getString(AUTH_USER, null);
		if (userData != null) {
			try {
				// NO_WRAP must match the flag used in saveOrUpdate. Any decode or deserialization
				// failure is logged and leaves user null, while login and password are still
				// loaded.
				final byte[] data = Base64.decode(userData, Base64.NO_WRAP);
				final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
				authData.user = (User) ois.readObject();
			} catch (final Exception e) {
				Ln.e(e,"Error getting current user: ");
			}
		}
		return authData;
	}

	/**
	 * Reset authentication for the given context.
	 *
	 * @param context on which the authentication is reset.
	 * @return the new authentication data.
	 */
	@NonNull
	public static AuthData reset(@NonNull final Context context) {
		final AuthData old = load(context);
		// Only login survives a reset. The null password, timestamp and user make saveOrUpdate
		// remove those keys.
		final AuthData data = new AuthData();
		data.login = old.login;
		data.saveOrUpdate(context);
		return data;
	}

	/**
	 * Set/update a preference in the given editor, with the given {@link Long} value.
	 *
	 * @param editor to be used for the update/set,
	 * @param key to be set/updated,
	 * @param value to update to, may be NULL.
	 */
	private static void update(final SharedPreferences.Editor editor, final String key, final Long value) {
		// Null removes the key instead of storing a value, so getLong later returns null.
		if (null == value) {
			update(editor,key, (String)null);
		} else {
			update(editor,key, Long.toString(value));
		}
	}

	/**
	 * Set/update a preference in the given editor, with the given {@link String} value.
	 *
	 * @param editor to be used for the update/set,
	 * @param key to be set/updated,
	 * @param value to update to, may be NULL.
	 */
	private static void update(final SharedPreferences.Editor editor, final String key, final String value) {
		if (null == value) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}

	public String login;

	/**
	 * User password.
	 */
	public String password;

	/**
	 * Last time a successful connection took place.
	 */
	public Long contactTimestamp;

	/**
	 * Current user, when authentication is successful.
	 */
	public User user;


	/**
	 * Return the age of the authentication data.
	 */
	public Long getAge() {
		if (contactTimestamp == null) {
			return null;
		}
		// Result is in milliseconds since the last successful contact. It can be negative if the
		// clock moved back.
		return System.currentTimeMillis() - contactTimestamp;
	}

	/**
	 * Return the user ID coded within the authentication data, if its available.
	 */
	public Long getUserId() {
		return user == null ? null : user.getUserId();
	}

	/**
	 * Return whether the current user is authenticated or not.
	 */
	public boolean isAuthenticated() {
		// All three are required: a user id, a non-empty login and a non-empty password.
		return getUserId() != null && !Misc.isEmpty(login) && !Misc.isEmpty(password);
	}

	/**
	 * Return whether the given timestamp it too old or not, or the current user is not authenticated.
	 *
	 * @param maxAge maximum age, after which the connection is dropped.
	 * @return {@code TRUE} if the connection is dropped, {@code FALSE} if it is not.
	 */
	public boolean isOutdated(final long maxAge) {
		// maxAge is in milliseconds, and an age equal to maxAge already counts as outdated. A
		// missing auth cookie makes the data outdated whatever its age.
		return contactTimestamp == null || !TeltetroApplication.getHttp().isAuthCookieAvailable() || System.currentTimeMillis() - contactTimestamp >= maxAge;
	}

	/**
	 * Return whether the given timestamp it too old or not, or the current user is not authenticated.
	 *
	 * @return {@code TRUE} if the connection is dropped, {@code FALSE} if it is not.
	 */
	public boolean isOutdated() {
		// 600000 ms is 10 minutes.
		return isOutdated(600000L);
	}


	/**
	 * Save logged in user in {@link SharedPreferences} to cache it.
	 */
	public void saveOrUpdate(@NonNull final Context context) {
		final SharedPreferences.Editor editor = Util.getPreferences(context).edit();
		update(editor, "login", login);
		update(editor, "password", password);
		update(editor, "lastSuccess", contactTimestamp);

		// If serialization fails, data stays null and the stored user key is removed.
		String data = null;
		if (user != null) {
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(user);
				// convert binary value in a String ASCII
				data = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			} catch (final Exception e) {
				Ln.e(e,"Error getting current user: ");
			}
		}
		update(editor, AUTH_USER, data);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
}
