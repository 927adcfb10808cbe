/*
 * Plays the first podcast twice and lets it run past its end each time, which opens a dialog
 * counting down to live. In the first round, cancel must close the dialog and keep the player idle
 * even after the countdown's time has passed. In the second, the count must go down and, when it
 * ends, the dialog closes and live starts. The class config makes the countdown read the device
 * clock, which pass() advances.
 */
package com.teltetro.android;

import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.player.States;
import com.teltetro.android.ui.list.PodcastListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The end of a podcast offers live with a countdown; cancel keeps the radio off, the countdown's end starts live. */
@Config(instrumentedPackages = "com.teltetro.android.ui.dialog") // its countdown then reads the device clock
public class PodcastEndTest extends ElementJobsBase {

	@Test
	public void endOfPodcastCountdownThenLive() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 2, PodcastListFragment.class);
		// Round 0 cancels the dialog; round 1 lets it run, and the steps after the loop follow
		// that round's dialog.
		for (int round = 0; round < 2; round++) {
			tap(rows(list).get(0).findViewById(R.id.play_button_podcast));
			until(ElementJobsBase::state, States.PLAYING_PODCAST);
			pass(10 * 60 + 1);
			until(() -> StartApp.dialog() != null, true);
			// At least 8 seconds left means the dialog opened only just now, at the start of its
			// count.
			assertTrue(dialogText(), seconds(main) >= 8);
			assertEquals(States.INIT, state());
			if (round == 0) {
				tap(((MaterialDialog) StartApp.dialog()).getActionButton(DialogAction.NEGATIVE));
				assertNull(StartApp.dialog());
				// Fifteen seconds is longer than the whole countdown, so a cancelled countdown
				// still running would have started live by then.
				pass(15);
				assertEquals(States.INIT, state());
			}
		}
		int left = seconds(main);
		pass(3);
		assertTrue(dialogText(), seconds(main) < left);
		pass(10);
		assertNull(StartApp.dialog());
		until(ElementJobsBase::state, States.PLAYING_LIVE);
	}

	/** The seconds left that the dialog shows. */
	private static int seconds(AbstractRadioActivity main) {
		// The message is formatted once with 999 as a marker, then each candidate count replaces
		// it. For example, "starts in 999 s" is tried as "starts in 10 s", "starts in 9 s" and so
		// on down to 0, and the first match is returned.
		String message = main.getString(R.string.end_of_podcast_dialog_message, 999);
		for (int s = 10; s >= 0; s--)
			if (dialogText().contains(message.replace("999", Integer.toString(s))))
				return s;
		throw new AssertionError(dialogText());
	}
}
