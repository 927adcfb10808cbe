package com.teltetro.android;

import com.teltetro.android.player.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Live tab and the player bar follow the live programme, then the next one when it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveProgrammeTest extends LiveRadioBase {

	@Test
	public void followsTheCurrentThenTheNextProgramme() throws Exception {
		// The live show ends 90 s after the server starts, and the next one follows.
		open(data -> {
			element(data, 104).put("minutes", 121.5);
			element(data, 105).put("startMin", 1.5);
		});
		waitState(States.PLAYING_LIVE);
		StartApp.waitFor(() -> "LIVE: THE CITY WAKES UP".equals(liveText(R.id.broadcast_title)), 30000);
		assertEquals(string(R.string.live_on_air), liveText(R.id.element_header));
		assertEquals(string(R.string.participate_participate), liveText(R.id.element_action_button));
		StartApp.waitFor(() -> text(R.id.player_ellapsed) != null && text(R.id.player_ellapsed).matches("02:0[01]:\\d\\d"), 30000);
		assertTrue(text(R.id.player_remaining), text(R.id.player_remaining).matches("0[01]:\\d\\d"));

		StartApp.waitFor(() -> "LIFE ON MARS?".equals(liveText(R.id.broadcast_title)), 90000);
		StartApp.waitFor(() -> text(R.id.player_remaining).matches("5\\d:\\d\\d"), 30000);
		assertTrue(text(R.id.player_ellapsed), text(R.id.player_ellapsed).matches("0\\d:\\d\\d"));
		// This one takes no calls.
		assertNull(liveText(R.id.element_action_button));
		assertEquals(States.PLAYING_LIVE, state());
	}
}
