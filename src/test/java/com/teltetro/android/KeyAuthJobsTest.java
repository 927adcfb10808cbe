/*
 * Drives the access-key screen through a launch of the app against a stub server that demands a
 * key. On the first back press the screen only warns with a toast. The second back press ends it
 * with RESULT_FINISH, and the main screen then finishes too. A relaunch in the same process meets
 * the key screen again. There a wrong key leaves a field error, while the server's own key shows a
 * success toast and lets the main screen go on to its first flipper child.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ViewSwitcher;

import com.teltetro.android.auth.KeyAuthActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The access-key screen, with the server's keyAuthentication on. */
public class KeyAuthJobsTest extends AccountSteps {

	@Test
	public void backTwiceLeavesThenAWrongKeyIsRefusedAndTheServersKeyLetsTheAppGoOn() {
		// Set before the launch, so the app started next meets a server that asks for the key.
		server.settings.keyAuthentication = true;
		main = StartApp.launch(StartApp.launcherIntent());
		Activity key = open(main);
		assertTrue(key instanceof KeyAuthActivity);
		key.onBackPressed();
		assertEquals(str(R.string.auth_key_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(key.isFinishing());
		key.onBackPressed();
		// The key screen ends with RESULT_FINISH, not a cancel, and the main screen finishing once
		// that result is delivered is the expected answer to it.
		assertEquals(KeyAuthActivity.RESULT_FINISH, shadowOf(key).getResultCode());
		back(main, key, true);
		assertTrue(main.isFinishing());
		// Destroyed so the next launch starts a fresh main screen while the process, and its
		// state, stay.
		controller(main).destroy();

		// Back later from the launcher, in the same process: the key is asked again.
		main = StartApp.launch(StartApp.launcherIntent());
		key = open(main);
		assertTrue(key instanceof KeyAuthActivity);
		type(key, R.id.key_password, "wrong");
		key.findViewById(R.id.splash_check).performClick();
		// Settling lets the key check's answer arrive before the field's error text is read.
		StartApp.settle();
		assertEquals(str(R.string.key_dialog_wrong_password), error(key, R.id.key_password_layout));
		assertFalse(key.isFinishing());

		// The key is read from the server's own settings, so the test holds whatever key the stub
		// serves.
		type(key, R.id.key_password, server.settings.accessKey);
		key.findViewById(R.id.splash_check).performClick();
		StartApp.settle();
		assertTrue(ShadowToast.showedToast(str(R.string.auth_ok)));
		back(main, key, true);
		chooseChannel();
		assertFalse(main.isFinishing());
		// The first flipper child and no further started activity show the app went on instead of
		// asking for the key again.
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
