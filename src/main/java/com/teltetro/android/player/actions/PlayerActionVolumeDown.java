/*
 * Volume-down command: volumeDown sends the suffixed action, with no extras, through the local
 * broadcast manager. A registered instance logs the received intent and then calls volumeDown on
 * its service. PlayerActionVolumeNormal is the companion command that calls volumeNormal.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;

public class PlayerActionVolumeDown extends PlayerAction {
	public PlayerActionVolumeDown(final PlayerService service) {
		super(service, EXTERNAL_ACTION_VOLUME_DOWN);
	}

	/**
	 * Broadcasts a volume down request to the running PlayerService.
	 *
	 * @param context Caller (local) context
	 */
	public static void volumeDown(Context context) {
		Ln.v("Requesting PlayerService playback volume down...");

		LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(context, EXTERNAL_ACTION_VOLUME_DOWN));
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.v("Intent received: %s", intent);

		service.volumeDown();
	}

}
