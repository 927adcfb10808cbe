package com.teltetro.android;

import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** A private show on air is not played, and the player bar's button does not start it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LivePrivateTest extends LiveRadioBase {

	@Test
	public void privateLiveIsNotAllowed() throws Exception {
		// No title, no emission, no host: a private show.
		open(data -> element(data, 104).put("title", "").put("eId", -1).put("ani", new org.json.JSONArray()));
		waitState(States.NOT_ALLOWED);
		StartApp.waitFor(() -> (string(R.string.live_on_air) + " " + string(R.string.restricted_content))
				.equals(liveText(R.id.element_header)), 30000);
		assertNull(liveText(R.id.element_action_button));

		main.findViewById(R.id.playback_button).performClick();
		StartApp.settle();
		assertEquals(States.NOT_ALLOWED, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		assertNull(notification());
	}
}
