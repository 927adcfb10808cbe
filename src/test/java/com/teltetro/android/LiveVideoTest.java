/*
 * Taps the Live tab's video button twice. The first tap finds no activity for the stream, so it
 * must show the not-playable dialog and start nothing. Robolectric's package manager then
 * registers an activity for HLS over https, and the second tap must send it an ACTION_VIEW intent
 * with the stream's type, URL and title.
 */
package com.teltetro.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Live tab's video button opens the live video in a video player, or says that none can play it. */
public class LiveVideoTest extends ElementJobsBase {

	@Test
	public void liveVideoOpensAPlayer() throws Exception {
		AbstractRadioActivity main = open(1);
		View button = main.findViewById(R.id.button_video);
		assertEquals(View.VISIBLE, button.getVisibility());
		// No installed activity matches yet, so the tap must end in the dialog rather than an
		// intent.
		tap(button);
		assertTrue(dialogText(), dialogText().contains(main.getString(R.string.video_not_playable)));
		assertNull(shadowOf(main).getNextStartedActivity());
		StartApp.dialog().dismiss();

		// The filter mirrors the intent the app sends. CATEGORY_DEFAULT is needed because implicit
		// activity intents only resolve to filters that declare it.
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		IntentFilter hls = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.apple.mpegurl");
		hls.addCategory(Intent.CATEGORY_DEFAULT);
		hls.addDataScheme("https");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(player, hls);
		tap(button);
		// The tap now resolves to the registered player, so the intent is recorded as started.
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("application/vnd.apple.mpegurl", video.getType());
		assertTrue(video.getDataString(), video.getDataString().endsWith(".612/index.m3u8"));
		assertEquals("Jazz Hours live", video.getStringExtra("title"));
	}
}
