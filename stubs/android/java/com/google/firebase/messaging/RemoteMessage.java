/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). It reads the extras
 * of the MESSAGING_EVENT intent as Firebase delivers them: "from", "google.to",
 * "google.message_id", and every other string extra (except "google.*", "gcm.*", "collapse_key"
 * and "message_type") as data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public String getTo() {
		return bundle.getString("google.to");
	}

	public String getMessageId() {
		return bundle.getString("google.message_id");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type"))
				data.put(key, (String) value);
		}
		return data;
	}
}
