/*
 * Plays the second podcast from its row and checks the player bar after about 65 seconds: the
 * times, the uppercase title, the seek bar's length and position, and the row's animated icon. The
 * bar's button must pause and resume both the app state and the media player. A touch at a tenth
 * of the seek bar must move playback into minute six. A refresh then marks only that row as
 * listened. The local seconds() turns the bar's "mm:ss" fields into numbers for these checks.
 */
package com.teltetro.android;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.list.PodcastListFragment;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A podcast played from its row shows its progress and times in the player bar, pauses and resumes from the
 * bar's button, moves where the seek bar is dragged, and its row is then marked listened.
 */
public class PodcastPlaybackTest extends ElementJobsBase {

	@Test
	public void playPauseResumeAndSeek() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 2, PodcastListFragment.class);
		tap(rows(list).get(1).findViewById(R.id.play_button_podcast));
		until(ElementJobsBase::state, States.PLAYING_PODCAST);
		View bar = main.findViewById(R.id.ui_player);
		SeekBar seek = bar.findViewById(R.id.player_progress);
		pass(65);
		// Waits until the display catches up with the 65 seconds that passed; the bound of 80 then
		// catches a clock that ran on too far.
		until(() -> seconds(text(bar, R.id.player_ellapsed)) >= 65, true);
		int elapsed = seconds(text(bar, R.id.player_ellapsed));
		assertTrue(elapsed < 80);
		// The podcast lasts 3600 seconds, so remaining is 3600 minus elapsed, within 1. For
		// example, 66 elapsed gives 3534.
		assertEquals(3600 - elapsed, seconds(text(bar, R.id.player_remaining)), 1);
		assertEquals("BLACK HOLES", text(bar, R.id.player_text));
		// The seek bar counts milliseconds: one hour is 3,600,000.
		assertEquals(3600000, seek.getMax());
		assertEquals(elapsed, seek.getProgress() / 1000, 1);
		ImageView rowButton = rows(list).get(1).findViewById(R.id.play_button_podcast);
		assertTrue(rowButton.getDrawable() instanceof AnimationDrawable);

		tap(bar.findViewById(R.id.playback_button));
		assertEquals(States.PODCAST_PAUSED, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		// The paused text is formatted with the podcast's title and shown upper-cased.
		until(() -> text(bar, R.id.player_text), main.getString(R.string.paused, "Black holes").toUpperCase());
		tap(bar.findViewById(R.id.playback_button));
		assertEquals(States.PLAYING_PODCAST, state());
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());

		// the user drags the thumb to a tenth of the bar
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 10f, y = seek.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap that jumps the thumb there.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A tenth of 3,600,000 ms is 360,000 ms, so whole minutes must read 6.
		until(() -> TeltetroApplication.getMediaPlayerPosition() / 60000, 6);
		until(() -> text(bar, R.id.player_ellapsed).substring(0, 3), "06:");

		((PodcastListFragment) list).onRefresh();
		List<View> rows = rows(list);
		assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.bil_listen).getVisibility());
		assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.bil_listen).getVisibility());
	}

	/** "mm:ss" as seconds. */
	private static int seconds(String time) {
		// The minutes before the colon times 60, plus the seconds after it. For example, "01:05"
		// gives 65.
		return Integer.parseInt(time.substring(0, time.indexOf(':'))) * 60 + Integer.parseInt(time.substring(time.indexOf(':') + 1));
	}
}
