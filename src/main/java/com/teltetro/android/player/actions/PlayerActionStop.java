/*
 * Stop command: stopAudio sends the suffixed stop action with no extras. The receiver stops the
 * media, resets the player and removes the notification, while a pause leaves the notification in
 * place.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionStop extends PlayerAction {

	public PlayerActionStop(final PlayerService service) {
		super(service, EXTERNAL_ACTION_STOP);
	}

	/**
	 * Broadcasts a stop request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void stopAudio(Context context) {
		Ln.v("Requesting PlayerService playback stop...");

		LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(context, EXTERNAL_ACTION_STOP));
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.d("Stopping PlayerService playback.");
		service.stopMedia();
		service.resetPlayer();
		service.removeNotification();

	}

}
