/*
 * Launches the main screen without calling start(), so no stub server runs and the inherited
 * server field stays null for stopServer. It then gathers the body text of every dialog still
 * showing whose title is the default error title, and expects at least one body to begin with
 * "Internal error".
 */
package com.teltetro.android;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupConfigErrorTest extends StartupJobs {

	/** Without the config (no server) the main screen reports the error in a dialog. */
	@Test
	public void configErrorIsReported() {
		StartApp.device();
		AbstractRadioActivity main = StartApp.launch(StartApp.launcherIntent());
		List<String> errors = new ArrayList<>();
		// Dialogs that were shown and then dismissed are skipped. The failure message prints every
		// collected body, so a run without the expected text shows what appeared instead.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && main.getString(R.string.error_default_title).equals(((MaterialDialog) d).getTitleView().getText().toString()))
				errors.add(((MaterialDialog) d).getContentView().getText().toString());
		assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.startsWith("Internal error")));
	}
}
