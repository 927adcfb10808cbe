/*
 * Opens the third podcast's screen from its row and checks its texts, including the videocast
 * label. Its floating button must open the alert dialog, and the comment button must stay hidden
 * until the podcast plays from that screen. The action button then asks for the in-app video
 * activity with the videocast's URI. That activity is built from the intent, plays it, and on
 * completion shows a toast and finishes.
 */
package com.teltetro.android;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.VideoView;

import com.teltetro.android.player.States;
import com.teltetro.android.ui.dialog.ElementSubscriptionDialog;
import com.teltetro.android.ui.list.PodcastListFragment;
import com.teltetro.android.ui.playback.InternalVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Podcasts row opens the podcast screen with the element, its videocast and alert buttons; it plays there
 * (then offers the comment button) and its videocast plays in the app's video screen.
 */
public class PodcastScreenTest extends ElementJobsBase {

	@Test
	public void podcastScreenPlaysAndShowsVideocast() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 2, PodcastListFragment.class);
		tap(rows(list).get(2).findViewById(R.id.bil_data));
		// follow() yields the activity the row tap started, cast to the podcast screen.
		PodcastActivity<?> screen = (PodcastActivity<?>) StartApp.follow(main);
		StartApp.settle();
		View content = screen.findViewById(R.id.element_content);
		String texts = StartApp.texts(content);
		for (String s : new String[] { "THE CITY BUDGET", "Where the money goes", "MORNING TALK", "Anna Martin", "Nadia Benali",
				"programme-notes.txt", "Great interview, thank you!", "city, economy", main.getString(R.string.watch_videocast) })
			assertTrue(s + " in " + texts, texts.contains(s));
		// The comment button is hidden before playback; it is checked again after the podcast
		// starts.
		assertEquals(View.GONE, screen.findViewById(R.id.button_comment).getVisibility());

		tap(screen.findViewById(R.id.button_floating));
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(ElementSubscriptionDialog.class.getSimpleName()));
		StartApp.dialog().dismiss();
		StartApp.settle();

		tap(content.findViewById(R.id.element_play).findViewById(R.id.play_button_podcast));
		until(ElementJobsBase::state, States.PLAYING_PODCAST);
		until(() -> text(screen.findViewById(R.id.ui_player), R.id.player_text), "THE CITY BUDGET");
		until(() -> screen.findViewById(R.id.button_comment).getVisibility(), View.VISIBLE);

		tap(content.findViewById(R.id.element_action_button));
		// The video screen is started for a result, so it is read from the for-result queue, not
		// the plain started-activity queue.
		Intent video = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(InternalVideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra(InternalVideoActivity.URI_PARAM).endsWith("/media/videocast-601.mp4"));
		// Robolectric does not run started activities itself, so the screen is built from the
		// captured intent to check that it plays.
		InternalVideoActivity player = Robolectric.buildActivity(InternalVideoActivity.class, video).setup().get();
		VideoView view = player.findViewById(R.id.video_view);
		assertTrue(view.isPlaying());
		// Calling the stored completion listener stands in for the video reaching its end; the
		// call passes null for the player.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertEquals("Playback completed", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}
}
