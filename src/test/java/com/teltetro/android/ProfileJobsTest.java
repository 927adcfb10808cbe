/*
 * Signs in, edits the profile's names and avatar, then changes the password through its dialog.
 * The drawer's user entry is used twice: signed out it opens the login screen, signed in it opens
 * the profile. The new names must reach the drawer, and the cropped avatar must be 600 pixels
 * wide. The password dialog keeps its button disabled until both fields match. After signing out,
 * only the new password is used to sign in again.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.PasswordDialog;
import com.teltetro.android.auth.ProfileActivity;
import com.teltetro.android.navigation.NavigationListModelDisconnect;
import com.teltetro.android.navigation.NavigationListUserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Editing my profile (names, avatar) and changing my password, signed in. */
public class ProfileJobsTest extends AccountSteps {

	@Test
	public void editTheProfileAndChangeThePassword() throws Exception {
		start();
		drawer(NavigationListUserModel.class);
		signIn(open(main), "demo1234");
		// The same drawer entry as before now leads to the profile, because the user is signed in.
		drawer(NavigationListUserModel.class);
		Activity profile = open(main);
		assertTrue(profile instanceof ProfileActivity);
		assertEquals("demo@localhost", text(profile, R.id.email_text));
		assertEquals("Demo", text(profile, R.id.forename_text));
		assertEquals("Listener", text(profile, R.id.lastname_edit));
		type(profile, R.id.forename_text, "Dana");
		type(profile, R.id.lastname_edit, "Scully");
		menu(profile, R.id.menu_profile_update);
		StartApp.settle();
		assertTrue(ShadowToast.showedToast(str(R.string.profile_dialog_update_ok)));
		// The drawer title is rebuilt from the saved names, so it checks the server update, not
		// just the form.
		assertEquals("Dana Scully", drawerTitle());

		profile.findViewById(R.id.profile_dialog_current_user_image).performClick();
		pickAndCrop(profile);
		StartApp.settle();
		assertTrue(ShadowToast.showedToast(str(R.string.profile_dialog_upload_ok)));
		assertEquals(600, picture(profile, R.id.profile_dialog_current_user_image).getWidth());

		menu(profile, R.id.menu_profile_change_password);
		StartApp.settle();
		DialogFragment pw = fragmentDialog(profile, PasswordDialog.class);
		View form = pw.getDialog().getWindow().getDecorView();
		View update = ((MaterialDialog) pw.getDialog()).getActionButton(DialogAction.POSITIVE);
		type(form, R.id.password_dialog_password, "next1234");
		// The confirmation is checked against the password as typed: a mismatch sets the
		// confirmation error, and an empty confirmation sets error_no_password on the same layout.
		type(form, R.id.password_dialog_confirm, "next12");
		assertEquals(str(R.string.error_password_confirmation), error(form, R.id.confirm_layout));
		assertFalse(update.isEnabled());
		type(form, R.id.password_dialog_confirm, "");
		assertEquals(str(R.string.error_no_password), error(form, R.id.confirm_layout));
		type(form, R.id.password_dialog_confirm, "next1234");
		assertTrue(update.isEnabled());
		update.performClick();
		StartApp.settle();
		assertTrue(ShadowToast.showedToast(str(R.string.password_dialog_update_ok)));
		// A successful update removes the dialog fragment.
		assertFalse(pw.isAdded());

		// The server's password changed: signing in again takes the new one.
		profile.finish();
		// The profile is finished by hand before returning, so main comes back in front.
		back(main, profile, false);
		// Disconnecting first makes the user entry open the login screen again.
		drawer(NavigationListModelDisconnect.class);
		drawer(NavigationListUserModel.class);
		signIn(open(main), "next1234");
		assertEquals("Dana Scully", drawerTitle());
	}
}
