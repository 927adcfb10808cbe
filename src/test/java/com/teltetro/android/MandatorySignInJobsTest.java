package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.LoginActivity;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;

/**
 * With loginMandatory: the app asks at start, the sign-in lets it go on; a failed
 * automatic sign-in asks again, prefilled, and cancelling leaves the app.
 */
public class MandatorySignInJobsTest extends AccountSteps {

	@Test
	public void theAppAsksAtStartAndLeavesWhenCancelled() {
		server.settings.loginMandatory = true;
		main = StartApp.launch(StartApp.launcherIntent());
		Activity login = open(main);
		assertTrue(login instanceof LoginActivity);
		signIn(login, "demo1234");
		chooseChannel();
		assertEquals("Demo Listener", drawerTitle());

		// Next start: the stored password is no longer the right one.
		AuthData stored = AuthData.load(main);
		stored.password = "changed";
		stored.saveOrUpdate(main);
		TeltetroApplication.getInstance().getLoginContext().init(main);
		pauseAndResume(main);
		login = open(main);
		assertTrue(login instanceof LoginActivity);
		assertEquals("demo@localhost", text(login, R.id.login_activity_email));
		login.onBackPressed();
		back(main, login, true);
		assertTrue(main.isFinishing());
	}
}
