/*
 * Resume command: resumeAudio sends the suffixed resume action, with no extras, through the local
 * broadcast manager. A registered instance calls resumeMedia on its service; unlike seek, it does
 * not rebuild the notification.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionResume extends PlayerAction {

	public PlayerActionResume(final PlayerService service) {
		super(service, EXTERNAL_ACTION_RESUME);
	}

	/**
	 * Broadcasts a resume request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void resumeAudio(Context context) {
		Ln.v("Requesting PlayerService playback resuming...");

		LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(context, EXTERNAL_ACTION_RESUME));
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.d("Resuming PlayerService playback.");
		service.resumeMedia();
	}

}
