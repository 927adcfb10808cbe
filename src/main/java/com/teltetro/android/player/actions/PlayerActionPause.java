/*
 * Pause command: pauseAudio sends the suffixed pause action, with no extras, through the local
 * broadcast manager. A registered instance answers by calling pauseMedia on its service and leaves
 * the notification untouched.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionPause extends PlayerAction {
	public PlayerActionPause(final PlayerService service) {
		super(service, EXTERNAL_ACTION_PAUSE);
	}

	/**
	 * Broadcasts a pause request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void pauseAudio(Context context) {
		Ln.v("Requesting PlayerService playback pause...");

		LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(context, EXTERNAL_ACTION_PAUSE));
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.d("Pausing PlayerService playback.");
		service.pauseMedia();
	}

}
