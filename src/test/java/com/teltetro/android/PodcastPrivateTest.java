/*
 * After the list has loaded, the test server is told to leave out the title, emission and animator
 * keys, and the list is refreshed. Every row must then read not available with no playing marker.
 * Tapping a row must show that text in a dialog and start no activity.
 */
package com.teltetro.android;

import android.support.v4.app.Fragment;
import android.view.View;

import com.teltetro.android.ui.list.PodcastListFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Private podcasts (no title, emission nor animator) are listed as not available and neither play nor open. */
public class PodcastPrivateTest extends ElementJobsBase {

	@Test
	public void privatePodcastsAreNotAvailable() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 2, PodcastListFragment.class);
		// Set after the first load, so only the refresh below sees the stripped data.
		settings.omitKeys = "title,eName,ani";
		((PodcastListFragment) list).onRefresh();
		String na = main.getString(R.string.broadcast_not_available);
		assertEquals(Arrays.asList(na, na, na), titles(list));
		View row = rows(list).get(0);
		assertEquals(View.GONE, row.findViewById(R.id.bil_playing).getVisibility());
		// Tapping the row's data area opens a dialog instead of the podcast screen.
		tap(row.findViewById(R.id.bil_data));
		assertTrue(dialogText(), dialogText().contains(na));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
