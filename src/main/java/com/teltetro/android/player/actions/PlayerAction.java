/*
 * Base for local broadcast receivers that carry playback commands to a PlayerService. Each
 * subclass binds one action name. Its static sender builds an intent with buildIntent, and the
 * receiver registers for the same suffixed name, so both ends meet within this app's
 * LocalBroadcastManager. Receivers run their command on the service given at construction.
 */
package com.teltetro.android.player.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.PlayerService;
import com.teltetro.android.player.TeltetroApplication;

public abstract class PlayerAction extends BroadcastReceiver {
	protected static final String EXTERNAL_ACTION_PAUSE = "TELTETRO_PAUSE";
	protected static final String EXTERNAL_ACTION_PLAY_NEW = "TELTETRO_PLAY_MEDIA";
	protected static final String EXTERNAL_ACTION_RESUME = "TELTETRO_RESUME";
	protected static final String EXTERNAL_ACTION_SEEK = "TELTETRO_SEEK";
	protected static final String EXTERNAL_ACTION_STOP = "TELTETRO_STOP";
	protected static final String EXTERNAL_ACTION_VOLUME_DOWN = "TELTETRO_VOLUME_DOWN";
	protected static final String EXTERNAL_ACTION_VOLUME_NORMAL = "TELTETRO_VOLUME_NORMAL";
	/**
	 * Service that receives the commands; it is also the Context used for registering and
	 * unregistering.
	 */
	protected final PlayerService service;

	/**
	 * Unsuffixed action name, one of the EXTERNAL_ACTION constants; the suffix is added only when
	 * building or registering.
	 */
	protected final String action;

	public PlayerAction(final PlayerService service, final String action) {
		super();

		this.service = service;
		this.action = action;
	}

	/**
	 * The context is unused. The action gets a suffix, e.g. "TELTETRO_PAUSE" becomes "TELTETRO_PAUSE-"
	 * + UNIQUE_APP_ID, and senders and receivers must both build it this way.
	 */
	static String buildAction(Context context, final String hdAction) {
		return hdAction + '-' + TeltetroApplication.UNIQUE_APP_ID;
	}

	static Intent buildIntent(Context context, final String hdAction) {
		return new Intent(PlayerAction.buildAction(context, hdAction));
	}

	public void register() {
		final String myAction = PlayerAction.buildAction(service, action);
		final IntentFilter filter = new IntentFilter(myAction);
		LocalBroadcastManager.getInstance(service).registerReceiver(this, filter);

		Ln.v("Action registered: %s", myAction);
	}

	/**
	 * Removes this receiver from the same LocalBroadcastManager it was registered with.
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(service).unregisterReceiver(this);
	}

}
