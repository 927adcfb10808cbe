/*
 * Walks live playback from the main screen. Live starts with no tap, passing PREPARING_LIVE before
 * PLAYING_LIVE, then shows the song and the stop icon and posts a notification titled "Radio
 * Teltetro" with a "stop" action. The bar's button stops live and starts it again. A stop and
 * start followed by a tap on the spinner while loading leaves nothing playing. The bar's listening
 * link returns the pager to the Live tab with a toast. The states list, filled by the listener
 * open() adds, records transitions so their order can be checked.
 */
package com.teltetro.android;

import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live starts by itself on the main screen, stops and starts again from the player bar, which leads back to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveRadioJobsTest extends LiveRadioBase {

	@Test
	public void liveStartsByItselfAndTheBarStopsAndRestartsIt() throws Exception {
		open(null);
		waitState(States.PLAYING_LIVE);
		// The listener records states in arrival order, so comparing indexes checks that preparing
		// came before playing.
		assertTrue(states.indexOf(States.PREPARING_LIVE) < states.indexOf(States.PLAYING_LIVE));
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());
		waitSong();
		ImageView button = main.findViewById(R.id.playback_button);
		// getCreatedFromResId names the drawable resource the icon came from: the stop icon while
		// playing.
		assertEquals(R.drawable.ic_media_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
		StartApp.waitFor(() -> notification() != null, 10000);
		Notification n = notification();
		assertEquals("Radio Teltetro", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("stop", n.actions[0].title);

		button.performClick();
		StartApp.settle();
		assertEquals(States.STOPPED, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		assertNull(notification());
		assertEquals(R.drawable.ic_play_white, shadowOf(button.getDrawable()).getCreatedFromResId());
		// The no-music text is compared upper-cased, as the bar shows its texts in capitals, like
		// the song titles waitSong checks.
		waitText(R.id.player_text, string(R.string.no_music).toUpperCase());

		// Cleared so that the first entry afterwards is the first state of the restart.
		states.clear();
		button.performClick();
		waitState(States.PLAYING_LIVE);
		assertEquals(States.PREPARING_LIVE, states.get(0));
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());

		// The spinner, tapped before the programme answer has come, leaves nothing playing once it comes.
		button.performClick();
		StartApp.settle();
		button.performClick();
		// The second tap starts loading again, and the switcher tap lands while the programme
		// answer is still pending.
		main.findViewById(R.id.player_button_switcher).performClick();
		StartApp.settle();
		// Cancelling while loading ends in INIT, unlike the bar's stop earlier, which gives
		// STOPPED.
		assertEquals(States.INIT, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		assertNull(notification());
		button.performClick();
		waitState(States.PLAYING_LIVE);

		// The "now listening" link of the player bar brings back the Live tab.
		ViewPager pager = main.findViewById(R.id.pager);
		// Page 2 is shown first, so landing back on item 0 proves that the link moved the pager.
		pager.setCurrentItem(2);
		// MotionEvent.obtain takes down time 0, event time 0, ACTION_DOWN, x 0, y 0 and meta state
		// 0; the link is driven by a raw touch-down, not performClick.
		main.findViewById(R.id.a_l_ecoute).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		StartApp.waitFor(() -> string(R.string.listening_live).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Item 0 of the pager is the Live tab the link leads back to.
		assertEquals(0, pager.getCurrentItem());
	}
}
