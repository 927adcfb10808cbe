package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ViewSwitcher;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.User;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;

/** J31: a session refresh that cannot reach the server keeps the stored credentials. */
public class SessionOfflineTest extends AccountSteps {

	@Test
	public void aRefreshThatCannotReachTheServerKeepsTheCredentialsAndTheScreenHidden() throws Exception {
		AuthData stored = AuthData.load(TeltetroApplication.getInstance());
		stored.user = new User();
		stored.user.setUserId(1);
		stored.login = "demo@localhost";
		stored.password = "demo1234";
		stored.saveOrpdate(TeltetroApplication.getInstance());
		start();
		assertEquals("Demo Listener", drawerTitle());

		AuthData outdated = AuthData.load(main);
		outdated.contactTimestamp -= 11 * 60_000;
		outdated.saveOrpdate(main);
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
