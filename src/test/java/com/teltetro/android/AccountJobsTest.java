/*
 * Drives the sign-in screen opened from the drawer through the app's own activities. It checks an
 * empty form, then a wrong password, then the right one, and then signing out from the drawer. It
 * also checks that signing in while the live stream plays leaves it playing. After each test,
 * StartApp.end() pauses, stops and destroys the activities still open and destroys the player
 * service, so one test's listeners and tasks don't reach the next.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.navigation.NavigationListModelDisconnect;
import com.teltetro.android.navigation.NavigationListUserModel;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Signing in and out, from the drawer. */
public class AccountJobsTest extends AccountSteps {

	@After
	public void end() {
		StartApp.end();
	}

	@Test
	public void signInFromTheDrawerChecksTheFormThenSignOut() {
		start();
		drawer(NavigationListUserModel.class);
		Activity login = open(main);
		// With the email empty, the click alone sets both field errors; no settle runs, so they
		// come from the form check and not from any request.
		type(login, R.id.login_activity_email, "");
		login.findViewById(R.id.signin).performClick();
		assertEquals(str(R.string.error_no_mail), error(login, R.id.email_text_input_layout));
		assertEquals(str(R.string.error_no_password), error(login, R.id.password_text_input_layout));

		type(login, R.id.login_activity_email, "demo@localhost");
		type(login, R.id.login_activity_password, "wrong");
		login.findViewById(R.id.signin).performClick();
		// The wrong-password error only appears once the login request has come back, so the
		// looper is settled before reading it.
		StartApp.settle();
		assertEquals(str(R.string.login_password_failure), error(login, R.id.password_text_input_layout));
		// A refused password keeps the login screen open for another try.
		assertFalse(login.isFinishing());

		type(login, R.id.login_activity_password, "demo1234");
		login.findViewById(R.id.signin).performClick();
		StartApp.settle();
		assertTrue(ShadowToast.showedToast(login.getString(R.string.login_password_signed_in, "Demo Listener")));
		back(main, login, true);
		assertEquals("Demo Listener", drawerTitle());
		assertEquals(192, drawerAvatar().getWidth());

		drawer(NavigationListModelDisconnect.class);
		assertTrue(ShadowToast.showedToast(str(R.string.login_password_signed_out)));
		assertEquals(str(R.string.login_password_sign_in), drawerTitle());
		assertNull(AuthData.getUser(main));
	}

	@Test
	public void signingInWhileLivePlaysKeepsTheLivePlaying() {
		start();
		StartupJobs.waitLive();
		drawer(NavigationListUserModel.class);
		signIn(open(main), "demo1234");
		// waitFor keeps running the looper and the service commands until the app reports
		// PLAYING_LIVE and the media player plays, and fails after 60 seconds.
		StartApp.waitFor(() -> StartupJobs.state() == States.PLAYING_LIVE && TeltetroApplication.isMediaPlayerPlaying(), 60000);
	}
}
