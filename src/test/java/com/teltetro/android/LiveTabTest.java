/*
 * Plays the live stream anonymously and checks the Live tab's full show details, then switches the
 * test server to require sign-in and triggers a refresh. After the refresh, the tab must show the
 * show as restricted, hide its guest names and action button, and leave the player in the
 * not-allowed state with nothing playing. The server settings change before the refresh, so that
 * reload is the first one to see the new rule.
 */
package com.teltetro.android;

import android.support.v4.widget.SwipeRefreshLayout;

import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Live tab shows the show on air in full; pulling it down reloads it, here as a show turned private. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveTabTest extends LiveRadioBase {

	@Test
	public void showsTheLiveShowAndRefreshesWhenPulled() throws Exception {
		// Called with null instead of the data-editing lambda used elsewhere, so the app opens on
		// the server's data as it stands.
		open(null);
		waitState(States.PLAYING_LIVE);
		StartApp.waitFor(() -> string(R.string.live_on_air).equals(liveText(R.id.element_header)), 30000);
		StartApp.waitFor(() -> StartApp.texts(liveTab()).contains("Hello from the harbour!"), 30000);
		String shown = StartApp.texts(liveTab());
		for (String s : new String[] {"LIVE: THE CITY WAKES UP", "MORNING TALK", "Anna Martin", "Marc Dubois", "Nadia Benali",
				"programme-notes.txt", "playlist.txt", "city, economy, live"})
			assertTrue(s + " in\n" + shown, shown.contains(s));

		// Signing in becomes mandatory: an anonymous listener now gets the show as a private one.
		server.settings.loginMandatory = true;
		// SwipeRefreshLayout keeps its refresh listener in a private field. Reading it by
		// reflection and calling onRefresh directly runs the same reload as a pull, without
		// simulating a drag gesture.
		SwipeRefreshLayout pull = liveTab().findViewById(R.id.live_swipe_container);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		// The expected header is the on-air string and the restricted-content string, joined by
		// one space.
		StartApp.waitFor(() -> (string(R.string.live_on_air) + " " + string(R.string.restricted_content))
				.equals(liveText(R.id.element_header)), 30000);
		assertEquals(string(R.string.broadcast_not_available), liveText(R.id.broadcast_title));
		assertFalse(StartApp.texts(liveTab()).contains("Nadia Benali"));
		assertNull(liveText(R.id.element_action_button));
		waitState(States.NOT_ALLOWED);
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
	}
}
