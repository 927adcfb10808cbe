package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltetro.android.ui.dialog.LimitReachedDialog;
import com.teltetro.stubs.StubServer;

import org.junit.Test;

/**
 * The session the platform renews replaces the app's outdated one. A class of its own: the app's
 * singletons live as long as the test JVM.
 */
public class SessionRenewalTest extends AccountSteps {

	@Test
	public void theRenewedSessionIsTheOneSentNext() throws Exception {
		storeDemoCredentials();
		start();
		// The platform lost its sessions and has room for one listener.
		server.stop();
		StubServer.Settings one = new StubServer.Settings();
		one.maxListeners = 1;
		server = StubServer.start(one);
		for (int contact = 0; contact < 2; contact++) {
			elevenMinutesPass();
			pauseAndResume(main);
		}
		assertNull(fragmentDialog(main, LimitReachedDialog.class));
		assertEquals("Demo Listener", drawerTitle());
	}
}
