/*
 * Runs the lost-password flow end to end against the test server. A request with an empty address
 * is refused by the form; a real address gets the mailed dialog. Opening the change link shows a
 * dialog whose OK button stays disabled until both fields match, and signing in with the new
 * password then proves the change. The second test closes the dialog before the server answers, so
 * the error must surface as a toast.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.ChangeLostPasswordDialog;
import com.teltetro.android.navigation.NavigationListUserModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A lost password is requested from the login screen and changed through the mailed link. */
public class LostPasswordJobsTest extends AccountSteps {

	/**
	 * Runs after each test: the app is ended first, then the server is stopped, but only if one
	 * was created.
	 */
	@After
	public void stopServer() {
		StartApp.end();
		if (server != null)
			server.stop();
	}

	@Test
	public void aLostPasswordIsChangedThroughTheMailedLink() {
		start();
		drawer(NavigationListUserModel.class);
		Activity login = open(main);
		// With an empty address, the request is refused in the form with error_no_mail, before
		// anything is sent.
		type(login, R.id.login_activity_email, "");
		login.findViewById(R.id.password_lost).performClick();
		assertEquals(str(R.string.error_no_mail), error(login, R.id.email_text_input_layout));
		type(login, R.id.login_activity_email, "demo@localhost");
		login.findViewById(R.id.password_lost).performClick();
		StartApp.settle();
		assertEquals(str(R.string.login_password_request_mail_title), ((MaterialDialog) StartApp.dialog()).getTitleView().getText().toString());
		StartApp.dialog().dismiss();
		login.onBackPressed();
		back(main, login, true);

		// The change dialog is reached by opening a link under the password-change path, the way
		// the mailed link would open the app.
		openLink(link("https://localhost/user/passwordChange/"));
		DialogFragment change = fragmentDialog(main, ChangeLostPasswordDialog.class);
		View form = change.getDialog().getWindow().getDecorView();
		View ok = ((MaterialDialog) change.getDialog()).getActionButton(DialogAction.POSITIVE);
		// Each field is checked as it is typed: a mismatch, an empty confirmation and an empty
		// password each set their own error and keep OK disabled.
		type(form, R.id.change_password_password, "new12345");
		type(form, R.id.change_password_confirm, "other");
		assertEquals(str(R.string.error_password_confirmation), error(form, R.id.confirm_layout));
		assertFalse(ok.isEnabled());
		type(form, R.id.change_password_confirm, "");
		assertEquals(str(R.string.error_no_confirmation), error(form, R.id.confirm_layout));
		type(form, R.id.change_password_password, "");
		assertEquals(str(R.string.error_no_password), error(form, R.id.password_layout));
		assertFalse(ok.isEnabled());
		type(form, R.id.change_password_password, "new12345");
		type(form, R.id.change_password_confirm, "new12345");
		assertTrue(ok.isEnabled());
		ok.performClick();
		StartApp.settle();

		// Signing in with the new password and seeing the account name shows that the server took
		// the change.
		signIn(open(main), "new12345");
		assertEquals("Demo Listener", drawerTitle());
	}

	@Test
	public void aLinkAlreadyUsedAndClosedBeforeTheAnswerShowsTheError() {
		start();
		openLink("https://localhost/user/passwordChange/used");
		MaterialDialog change = (MaterialDialog) fragmentDialog(main, ChangeLostPasswordDialog.class).getDialog();
		type(change.getWindow().getDecorView(), R.id.change_password_password, "new12345");
		type(change.getWindow().getDecorView(), R.id.change_password_confirm, "new12345");
		// OK sends the request and Cancel follows at once, so the dialog is gone before any answer
		// arrives.
		change.getActionButton(DialogAction.POSITIVE).performClick();
		change.getActionButton(DialogAction.NEGATIVE).performClick();
		// The dialog has left before the server answers.
		StartApp.idle();
		assertNull(fragmentDialog(main, ChangeLostPasswordDialog.class));
		StartApp.settle();
		// With no dialog left to show the failure, the error for the already-used link arrives as
		// a toast.
		assertEquals(str(R.string.error_changing_password), ShadowToast.getTextOfLatestToast());
	}
}
