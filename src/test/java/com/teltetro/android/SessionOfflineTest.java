package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ViewSwitcher;

import com.teltetro.android.auth.AuthData;

import org.junit.Test;

/** A session refresh that cannot reach the server keeps the stored credentials. */
public class SessionOfflineTest extends AccountSteps {

	@Test
	public void aRefreshThatCannotReachTheServerKeepsTheCredentialsAndTheScreenHidden() throws Exception {
		storeDemoCredentials();
		start();
		assertEquals("Demo Listener", drawerTitle());

		elevenMinutesPass();
		server.stop();
		pauseAndResume(main);
		AuthData kept = AuthData.load(main);
		assertEquals("demo1234", kept.password);
		assertNotNull(kept.user);
		// A player event does not show again what the failed check hid.
		main.findViewById(R.id.playback_button).performClick();
		StartApp.settle();
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
	}
}
