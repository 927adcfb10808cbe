/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, AndroidX based and needing a
 * configured FirebaseApp). The token of this installation is made once from a random UUID and kept in
 * the app's SharedPreferences, so the app registers it with its server as it would Google's.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final SharedPreferences prefs;

	private FirebaseInstanceId(Context context) {
		prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
	}

	/**
	 * Like Firebase, which is set up with the application at process start, it takes the
	 * application from the process' ActivityThread.
	 */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			try {
				Context application = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				instance = new FirebaseInstanceId(application);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No application in this process", e);
			}
		}
		return instance;
	}

	public synchronized String getToken() {
		String token = prefs.getString("token", null);
		if (token == null) {
			token = "iid-" + UUID.randomUUID();
			prefs.edit().putString("token", token).apply();
		}
		return token;
	}
}
