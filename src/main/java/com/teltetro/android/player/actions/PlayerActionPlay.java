/*
 * Play command that carries an AudioContent to the service and starts it from scratch, unless that
 * url is already playing.
 */
package com.teltetro.android.player.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.AudioContent;
import com.teltetro.android.player.PlayerService;
import com.teltetro.android.util.Misc;

public class PlayerActionPlay extends PlayerAction {

	public PlayerActionPlay(final PlayerService service) {
		super(service, EXTERNAL_ACTION_PLAY_NEW);
	}

	/**
	 * Broadcasts a request to the running PlayerService to play new content.
	 *
	 * @param context Caller (local) context
	 */
	public static void playAudio(final Context context, final String url, final String title, boolean isLive) {
		Ln.v("Requesting existing PlayerService to play '%s'...", url);

		final Intent intent = buildIntent(context, EXTERNAL_ACTION_PLAY_NEW);
		// The content is stored under the key "data", which onReceive reads back with
		// getSerializableExtra.
		intent.putExtra("data", new AudioContent(url, title, isLive));

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Ln.v("Intent received: %s", intent);

		AudioContent content = (AudioContent) intent.getSerializableExtra("data");
		// A missing extra gives a null url, which the emptiness check rejects along with an empty
		// one.
		final String url = (content == null) ? null : content.url;
		if (Misc.isEmpty(url)) {
			Ln.w("Unable to start playback : null url !");
			return;
		}

		// A repeated request for the url already playing is ignored rather than restarted.
		if (service.isAlreadyPlaying(url)) {
			return;
		}

		// The old source is stopped and the player reset before the new content is set.
		service.stopMedia();

		service.resetPlayer();

		service.setContent(content);

		Ln.d("PlayerService starting playback of new url %s", service.getContent().url);
		service.initMediaPlayer();
		service.updateMetaData();
		service.buildNotification();
	}
}
