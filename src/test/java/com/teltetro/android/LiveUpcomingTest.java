/*
 * Edits one programme element before the app opens, then checks what plays when nothing is on air.
 * The player bar shows no elapsed or remaining time, and the notification text is one of the known
 * stream titles. The Live tab's header must switch to the upcoming label and show the next title,
 * with no action button.
 */
package com.teltetro.android;

import android.app.Notification;

import com.teltetro.android.player.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** With no programme on air, the Icecast title is what plays, and the Live tab shows what comes next. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveUpcomingTest extends LiveRadioBase {

	@Test
	public void icecastTitleWhenNothingIsOnAir() throws Exception {
		// Before launch, the served element 104 gets cId 2; the checks below show that this leaves
		// no programme on air.
		open(data -> element(data, 104).put("cId", 2));
		waitState(States.PLAYING_LIVE);
		waitSong();
		// With no programme playing there is no length to count against, so both time fields stay
		// empty.
		assertNull(text(R.id.player_ellapsed));
		assertNull(text(R.id.player_remaining));
		StartApp.waitFor(() -> notification() != null, 10000);
		assertTrue(SONGS.contains(notification().extras.getString(Notification.EXTRA_TEXT)));

		StartApp.waitFor(() -> string(R.string.upcoming).equals(liveText(R.id.element_header)), 30000);
		assertEquals("LIFE ON MARS?", liveText(R.id.broadcast_title));
		assertNull(liveText(R.id.element_action_button));
	}
}
