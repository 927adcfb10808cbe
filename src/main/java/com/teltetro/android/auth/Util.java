package com.teltetro.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.teltetro.android.R;

/**
 * Contains utility functions for interacting with the session, cookies, etc.
 */
public class Util {
    /** Name of the auth cookie. */
    public static final String PHP_COOKIE = "PHPSESSID";
    /** Preference key for the account username. */
    public static final String AUTH_LOGIN = "login";
    /** Preference key for the account user id. */
    public static final String AUTH_USERID = "userId";
    /** Preference key for the account password. */
    public static final String AUTH_PASSWORD = "password";
    /** Preference key for the account last success timestamp. */
    public static final String AUTH_LAST_SUCCESS = "lastSuccess";

    /**
     * Preference key for the saved comment user name.
     */
    public static final String COMMENT_USER = "comment_user";

    /** How long we allow the cookie to be valid, 10 minutes. */
    public static final long SESSION_DURATION = 1000 * 60 * 10;

    /**
     * Check whether String is empty or not.
     *
     * @param str
     *            the String to be checked
     */
    public static boolean isEmpty(final String str) {
        // Only null and "" count as empty; whitespace does not.
        return (str == null || str.isEmpty());
    }

    public static SharedPreferences getPreferences(Context context) {
        Resources resources = context.getResources();
        // The preferences file name includes app_url, so each app_url gets its own separate store;
        // mode 0 is private.
        String preferencesName = "pref_" + resources.getString(R.string.app_url);
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static void clear(Context context) {
        SharedPreferences preferences = getPreferences(context);

        Editor editor = preferences.edit();
        // Removes only the credential keys; lastSuccess and the comment user stay.
        editor.remove(AUTH_USERID);
        editor.remove(AUTH_PASSWORD);
        editor.remove(AUTH_LOGIN);
        editor.apply();
    }

    public static void saveCommentUser(Context context,String commentUser){
        SharedPreferences preferences = getPreferences(context);
        Editor editor = preferences.edit();
        editor.putString(COMMENT_USER, commentUser);
        editor.apply();
    }
    public static void clearCommentUser(Context context) {
        SharedPreferences preferences = getPreferences(context);

        Editor editor = preferences.edit();
        editor.remove(COMMENT_USER);
        editor.apply();
    }
    public static String getCommentUser(Context context){
        SharedPreferences preferences = getPreferences(context);
        // Returns "" when none is saved.
        return preferences.getString(COMMENT_USER,"");
    }

    public static String getLogin(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Returns null when no login is saved.
        return preferences.getString(AUTH_LOGIN, null);
    }
}
