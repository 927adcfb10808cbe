/*
 * Seek command: seekTo puts the target position under "data". The receiver passes it to the
 * service and then rebuilds the notification.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionSeek extends PlayerAction {

	public PlayerActionSeek(final PlayerService service) {
		super(service, EXTERNAL_ACTION_SEEK);
	}

	/**
	 * Broadcasts a seek request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void seekTo(final Context context, int progress) {
		Ln.v("Requesting PlayerService to seek to or %d...", progress);

		final Intent intent = buildIntent(context, EXTERNAL_ACTION_SEEK);

		intent.putExtra("data", progress);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		// -1 is the default when the extra is missing, so an absent value is refused, and an
		// explicit -1 is refused the same way; seekTo(ctx, 30000) reaches service.seekTo(30000).
		final int progress = intent.getIntExtra("data", -1);
		if (-1 == progress) {
			Ln.w("PlayerService: unable to seek to position -1");
			return;
		}
		service.seekTo(progress);
		service.buildNotification();

	}

}
