package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.navigation.NavigationListChannelModel;
import com.teltetro.android.player.States;
import com.teltetro.android.ui.dialog.LimitReachedDialog;
import com.teltetro.android.ui.list.BroadcastListFragment;
import com.teltetro.android.ui.list.PodcastListFragment;
import com.teltetro.stubs.StubServer;

import org.junit.Test;

/**
 * The stored credentials sign in at start, an outdated session is renewed, and the listener
 * limit (HTTP 509) empties the screen and shows LimitReachedDialog until a seat frees.
 */
public class SessionJobsTest extends AccountSteps {

	@Test
	public void storedCredentialsSignInThenTheSessionIsKeptAliveUntilTheListenerLimit() throws Exception {
		storeDemoCredentials();
		start();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Demo Listener", drawerTitle());
		long first = AuthData.load(main).contactTimestamp;
		assertTrue(listItems() > 0);

		elevenMinutesPass();
		pauseAndResume(main);
		assertTrue(AuthData.load(main).contactTimestamp >= first);
		assertEquals("Demo Listener", drawerTitle());

		// The platform dropped the idle session and is full now.
		elevenMinutesPass();
		server.stop();
		StubServer.Settings full = new StubServer.Settings();
		full.maxListeners = 0;
		server = StubServer.start(full);
		pauseAndResume(main);
		StartApp.waitFor(() -> fragmentDialog(main, LimitReachedDialog.class) != null, WAIT);
		StartApp.settle();
		int shown = 0;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			shown += f instanceof LimitReachedDialog ? 1 : 0;
		assertEquals(1, shown);
		Dialog limit = fragmentDialog(main, LimitReachedDialog.class).getDialog();
		assertTrue(StartApp.texts(limit.getWindow().getDecorView()).contains(str(R.string.err_limit_title)));
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		assertEquals(0, listItems());
		assertNotNull(AuthData.load(main).login);
		assertNull(AuthData.getUser(main));
		// The lists say they have nothing (view type 1) rather than keep loading (view type 0).
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof BroadcastListFragment || f instanceof PodcastListFragment)
				assertEquals(1, ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter().getItemViewType(0));

		// A seat frees: after OK, the player bar's play plays the live and the content comes back.
		server.settings.maxListeners = -1;
		StartApp.settle();
		((MaterialDialog) limit).getActionButton(DialogAction.POSITIVE).performClick();
		main.findViewById(R.id.playback_button).performClick();
		StartApp.waitFor(() -> StartupJobs.state() == States.PLAYING_LIVE, WAIT);
		StartApp.settle();
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());

		// The platform drops the session and is full again when another channel is picked: the pick's
		// own 509 stops the live in INIT, not in the limit state; once a seat frees, play brings the
		// content back with the live.
		elevenMinutesPass();
		server.stop();
		full.maxListeners = 0;
		server = StubServer.start(full);
		ListView list = main.findViewById(R.id.left_drawer);
		int row = list.getAdapter().getCount();
		while (!(list.getAdapter().getItem(--row) instanceof NavigationListChannelModel));
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		StartApp.settle();
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		server.settings.maxListeners = -1;
		StartApp.settle();
		main.findViewById(R.id.playback_button).performClick();
		StartApp.waitFor(() -> StartupJobs.state() == States.PLAYING_LIVE, WAIT);
		StartApp.settle();
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
	}

	/** The programmes in the list tabs (an empty list shows one placeholder row, without id). */
	private int listItems() {
		int n = 0;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof BroadcastListFragment || f instanceof PodcastListFragment) {
				RecyclerView.Adapter<?> a = ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter();
				for (int i = 0; i < a.getItemCount(); i++)
					n += a.getItemId(i) == -1 ? 0 : 1;
			}
		return n;
	}
}
