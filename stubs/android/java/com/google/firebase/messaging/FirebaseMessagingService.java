/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging). A
 * "com.google.firebase.MESSAGING_EVENT" intent started on the service becomes a RemoteMessage made
 * from its extras and is handed to onMessageReceived (here on the main thread), then the service
 * stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
