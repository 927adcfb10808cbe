/*
 * Plays the second channel live, then presses back twice. The quit dialog is answered first with
 * cancel and then with OK. Finally the test launches the app again in the same JVM to see that the
 * chosen channel was kept.
 */
package com.teltetro.android;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupQuitTest extends StartupJobs {

	/** Back asks to quit; cancel keeps playing, OK stops and closes; the next start does not ask the channel again. */
	@Test
	public void backAsksToQuitAndNextStartRemembersChannel() throws Exception {
		AbstractRadioActivity main = start();
		StartApp.chooseInDialog(1);
		waitLive();

		main.onBackPressed();
		StartApp.idle();
		MaterialDialog quit = (MaterialDialog) StartApp.dialog();
		assertEquals(main.getString(R.string.quit_radio_title), quit.getTitleView().getText().toString());
		// The negative button is cancel. It must close the dialog, leave the activity running and
		// keep live playing.
		quit.getActionButton(DialogAction.NEGATIVE).performClick();
		StartApp.idle();
		assertNull(StartApp.dialog());
		assertFalse(main.isFinishing());
		assertEquals(States.PLAYING_LIVE, state());

		main.onBackPressed();
		StartApp.idle();
		((MaterialDialog) StartApp.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
		StartApp.idle();
		// OK finishes the activity, moves the machine to STOPPED and leaves the media player idle.
		assertTrue(main.isFinishing());
		assertEquals(States.STOPPED, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());

		// The stub server from start() is still running, since stopServer runs only after the
		// test. The second launch restores Teltetro Jazz without showing a chooser.
		AbstractRadioActivity again = StartApp.launch(StartApp.launcherIntent());
		assertNull("no chooser on the next start", StartApp.dialog());
		assertEquals("Teltetro Jazz", title(again));
	}
}
