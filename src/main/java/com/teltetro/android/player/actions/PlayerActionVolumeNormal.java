/*
 * Volume-normal command: volumeNormal sends the suffixed action, with no extras, through the local
 * broadcast manager. A registered instance logs the received intent and then calls volumeNormal on
 * its service. It is the companion of PlayerActionVolumeDown, which calls volumeDown through the
 * same path.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionVolumeNormal extends PlayerAction {
	public PlayerActionVolumeNormal(final PlayerService service) {
		super(service, EXTERNAL_ACTION_VOLUME_NORMAL);
	}

	/**
	 * Broadcasts a volume normal request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void volumeNormal(Context context) {
		Ln.v("Requesting PlayerService playback volume normal...");

		LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(context, EXTERNAL_ACTION_VOLUME_NORMAL));
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.v("Intent received: %s", intent);

		service.volumeNormal();
	}

}
