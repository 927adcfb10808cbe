/*
 * Opens the Podcasts tab with a page size of two. All three past podcasts must still be listed
 * newest first, with the first row's programme, duration and unlistened marker. Word filters
 * narrow the list or show the empty-result row, and an empty filter restores all three. Taking the
 * network away shows a single no-network row, and restoring it brings the full list back.
 */
package com.teltetro.android;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;

import com.teltetro.android.ui.list.PodcastListFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Podcasts tab lists the past podcasts newest first over several pages, filters by words, and shows offline. */
public class PodcastListTest extends ElementJobsBase {

	@Test
	public void podcastsNewestFirstFilteredAndOffline() {
		// Two items per page, for three podcasts, means a second page must load for all three to
		// appear.
		settings.pageSize = 2;
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 2, PodcastListFragment.class);
		assertEquals(Arrays.asList("Markets at dawn", "Black holes", "The city budget"), titles(list));
		View row = rows(list).get(0);
		assertEquals("Morning Talk", text(row, R.id.bil_description));
		assertTrue(text(row, R.id.bil_heure), text(row, R.id.bil_heure).endsWith(" - 1:00:00"));
		// The listened marker stays invisible because this podcast has not been played.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.bil_listen).getVisibility());

		search(main, R.id.menu_podcast_list_filter, "space");
		assertEquals(Arrays.asList("Black holes"), titles(list));
		search(main, R.id.menu_podcast_list_filter, "no such words");
		assertEquals(Arrays.asList(main.getString(R.string.no_past_program)), titles(list));
		search(main, R.id.menu_podcast_list_filter, "");
		assertEquals(3, titles(list).size());

		// The active network is saved first so the same one can be restored after the offline
		// check.
		NetworkInfo online = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		network(main, null);
		assertEquals(Arrays.asList(main.getString(R.string.error_no_network)), titles(list));
		network(main, online);
		assertEquals(Arrays.asList("Markets at dawn", "Black holes", "The city budget"), titles(list));
	}
}
