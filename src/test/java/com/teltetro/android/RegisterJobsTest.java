/*
 * Registers an account step by step. An empty form, a mismatched confirmation and unaccepted terms
 * are each refused with no mail sent. The terms page loads with the device language. An address
 * already in use and a domain outside the server's list are refused by the server. With a 600 by
 * 600 cropped avatar the registration succeeds, and a bad validation tag is refused. The real
 * validation link opens a prefilled login, and signing in shows the new name and avatar in the
 * drawer. fill() types the same names and password each time; only the address and confirmation
 * vary.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.CGUActivity;
import com.teltetro.android.auth.RegisterActivity;
import com.teltetro.android.navigation.NavigationListModelRegister;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Creating an account (form checks, avatar, terms, refusals), then validating the mail
 * through the link the server sent, and sign in with the new account.
 */
public class RegisterJobsTest extends AccountSteps {

	@Test
	public void createAnAccountWithAnAvatarThenValidateTheMailAndSignIn() throws Exception {
		start();
		drawer(NavigationListModelRegister.class);
		Activity reg = open(main);
		assertTrue(reg instanceof RegisterActivity);
		// Submitting the empty form shows the terms toast and every field error together.
		menu(reg, R.id.menu_register);
		assertEquals(str(R.string.cgu_accept), ShadowToast.getTextOfLatestToast());
		assertEquals(str(R.string.error_mandatory_email), error(reg, R.id.email_text_input_layout));
		assertEquals(str(R.string.error_mandatory_firstname), error(reg, R.id.forename_text_input_layout));
		assertEquals(str(R.string.error_mandatory_lastname), error(reg, R.id.lastname_text_input_layout));
		// With both password fields empty, the mismatch error is set on the first password field.
		assertEquals(str(R.string.error_password_confirmation), error(reg, R.id.password1_text_input_layout));

		fill(reg, "jane@localhost", "other");
		reg.findViewById(R.id.register_cgu).performClick();
		menu(reg, R.id.menu_register);
		// After the fields are filled, the mismatch error sits on the second password field, and
		// the address error is cleared.
		assertEquals(str(R.string.error_password_confirmation), error(reg, R.id.password2_text_input_layout));
		assertNull(error(reg, R.id.email_text_input_layout));
		// The terms box toggles, so this click clears it again. The next submit fails on the terms
		// alone, and no mail leaves the server.
		reg.findViewById(R.id.register_cgu).performClick();
		fill(reg, "jane@localhost", "jane1234");
		menu(reg, R.id.menu_register);
		assertEquals(str(R.string.cgu_accept), ShadowToast.getTextOfLatestToast());
		StartApp.settle();
		assertNull(server.lastMail());

		reg.findViewById(R.id.button_show_cgu).performClick();
		Activity cgu = open(reg);
		assertTrue(cgu instanceof CGUActivity);
		// The terms page URL is built from the server's base URL and the device's language code.
		assertEquals(server.baseUrl() + "/plugins/cgu/cgu_ext.php?lang=" + Locale.getDefault().getLanguage(),
				shadowOf((WebView) cgu.findViewById(R.id.cgu_view)).getLastLoadedUrl());
		cgu.onBackPressed();
		back(reg, cgu, false);

		// Refusals: an address already used, a mail domain the platform does not take.
		reg.findViewById(R.id.register_cgu).performClick();
		fill(reg, "demo@localhost", "jane1234");
		menu(reg, R.id.menu_register);
		StartApp.settle();
		assertTrue(dialogText().contains(reg.getString(R.string.error_mail_not_available, "demo@localhost")));
		StartApp.dialog().dismiss();
		// Restricting the allowed mail domains makes the server refuse this address; the setting
		// is put back before the real registration.
		server.settings.mailDomains = "radio.example";
		fill(reg, "jane@localhost", "jane1234");
		menu(reg, R.id.menu_register);
		StartApp.settle();
		assertTrue(dialogText().contains(str(R.string.mail_domain_not_valid)));
		StartApp.dialog().dismiss();
		server.settings.mailDomains = "";

		reg.findViewById(R.id.avatar).performClick();
		// The picked image is cropped to 600 by 600, and the form shows it at that width.
		Bitmap cropped = pickAndCrop(reg);
		assertEquals(600, cropped.getWidth());
		assertEquals(600, cropped.getHeight());
		assertEquals(600, picture(reg, R.id.avatar).getWidth());
		menu(reg, R.id.menu_register);
		StartApp.settle();
		MaterialDialog sent = (MaterialDialog) StartApp.dialog();
		assertEquals(str(R.string.register_dialog_mail_title), sent.getTitleView().getText().toString());
		sent.getActionButton(DialogAction.POSITIVE).performClick();
		back(main, reg, false);

		// An unknown validation tag ends in an error dialog, and no login screen is started.
		openLink("https://localhost/validateMail/no-such-tag");
		assertTrue(dialogText().contains(str(R.string.error_user_validate)));
		assertNull(shadowOf(main).getNextStartedActivity());
		StartApp.dialog().dismiss();

		// The real validation link opens the login screen, prefilled with the new address.
		openLink(link("https://localhost/validateMail/"));
		Activity login = open(main);
		assertEquals("jane@localhost", text(login, R.id.login_activity_email));
		type(login, R.id.login_activity_password, "jane1234");
		login.findViewById(R.id.signin).performClick();
		StartApp.settle();
		back(main, login, true);
		assertEquals("Jane Doe", drawerTitle());
		// The drawer avatar's 600 width shows that the uploaded picture came back with the
		// account.
		assertEquals(600, drawerAvatar().getWidth());
	}

	/**
	 * The names and the first password are always the same; the second argument goes into the
	 * confirmation field, so passing something other than "jane1234" gives a mismatch.
	 */
	private static void fill(Activity reg, String mail, String confirmation) {
		type(reg, R.id.register_dialog_email, mail);
		type(reg, R.id.register_dialog_forename, "Jane");
		type(reg, R.id.register_dialog_lastname, "Doe");
		type(reg, R.id.register_dialog_password1, "jane1234");
		type(reg, R.id.register_dialog_password2, confirmation);
	}
}
