/*
 * Starts on the first channel and opens the navigation drawer through the toolbar's home item. It
 * checks the drawer's rows and header logo, then picks the second channel's row and waits until
 * the title, stream and logo follow it. Drawer motion is driven by frames(), which advances the
 * main looper in 16 ms steps and redraws the decor view until each condition holds.
 */
package com.teltetro.android;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.teltetro.android.player.States;

import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupDrawerTest extends StartupJobs {

	/** The drawer opens and closes from the toolbar, lists its rows and switches the channel. */
	@Test
	public void drawerListsRowsAndSwitchesChannel() throws Exception {
		AbstractRadioActivity main = start();
		StartApp.chooseInDialog(0);
		waitLive();
		assertTrue(stream(), stream().endsWith("/stream/main.mp3"));

		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		ListView list = main.findViewById(R.id.left_drawer);
		// Each home selection toggles the drawer, as the open, closed, open sequence of checks
		// below shows.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(main, () -> drawer.isDrawerOpen(GravityCompat.START));
		assertFalse("about hidden while the drawer is open",
				((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_about).isVisible());

		List<String> rows = new ArrayList<>();
		// getView is called with a null convertView, so each row is built anew from the adapter
		// rather than read from laid-out children.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(StartApp.texts(list.getAdapter().getView(i, null, list)).trim());
		// Expected order: header, sign in, register, the channels heading, then one row per
		// channel. The gfu and comment-thread channels that data() adds are not listed.
		assertEquals(List.of("Radio Teltetro", main.getString(R.string.login_password_sign_in),
				main.getString(R.string.login_password_register), main.getString(R.string.channels),
				"Teltetro Main", "Teltetro Jazz"), rows);
		// The logo is read from the first child of the list, the header row. Here it is channel
		// 1's image, the channel picked at start.
		frames(main, () -> logo(list).endsWith("/channel/1/image.png"));

		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(main, () -> !drawer.isDrawerOpen(GravityCompat.START));
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(main, () -> drawer.isDrawerOpen(GravityCompat.START));
		// Position 5 is the Teltetro Jazz row in the order checked above.
		list.performItemClick(null, 5, 5);
		frames(main, () -> !drawer.isDrawerOpen(GravityCompat.START));
		assertEquals("Teltetro Jazz", title(main));
		// The switch completes later, so the stream URL and the PLAYING_LIVE state are polled
		// together for up to 30 s.
		StartApp.waitFor(() -> stream().endsWith("/stream/jazz.mp3") && state() == States.PLAYING_LIVE, 30000);
		frames(main, () -> logo(list).endsWith("/channel/2/image.png"));
	}
}
