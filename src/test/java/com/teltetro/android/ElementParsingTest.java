/*
 * Sets the stub server's omitKeys, a comma list of keys it leaves out of its answers, then
 * refreshes a tab and checks what the app shows. On the live tab, with "na" and "de" left out, the
 * animators' names still show but "Host of Morning Talk" does not. On the podcast tab each refresh
 * leaves out other keys, and the row titles show which elements were still read and which show the
 * retrieval error.
 */
package com.teltetro.android;

import android.support.v4.app.Fragment;
import android.view.View;

import com.teltetro.android.ui.list.PodcastListFragment;
import com.teltetro.android.ui.live.LiveFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Id lists, animators and shared documents from a server that leaves keys out. Optional keys missing: the
 * element still shows; a required key missing: the element is not read and its row says so.
 */
public class ElementParsingTest extends ElementJobsBase {

	@Test
	public void missingKeysOfIdsAnimatorsAndDocuments() {
		AbstractRadioActivity main = open(0);
		Fragment live = tab(main, 0, LiveFragment.class);
		// The running server reads these settings, so the change applies to the request the
		// refresh below sends.
		settings.omitKeys = "na,de";
		((LiveFragment) live).onRefresh();
		StartApp.settle();
		String texts = StartApp.texts(live.getView().findViewById(R.id.animators_list));
		assertTrue(texts, texts.contains("Anna Martin") && texts.contains("Marc Dubois"));
		assertFalse(texts, texts.contains("Host of Morning Talk"));

		Fragment list = tab(main, 2, PodcastListFragment.class);
		String error = main.getString(R.string.err_retrieve_broadcast);
		refresh(list, "count");
		assertEquals(Arrays.asList("Markets at dawn", "Black holes", "The city budget"), titles(list));
		// With these keys gone no element is read at all, and the list shows its no-past-program
		// message as its only row.
		refresh(list, "item,count");
		assertEquals(Arrays.asList(main.getString(R.string.no_past_program)), titles(list));
		// Only the third element lacks enough to be read: its row shows the error text and a blank
		// time.
		refresh(list, "i");
		assertEquals(Arrays.asList("Markets at dawn", "Black holes", error), titles(list));
		assertEquals("--:--:--", text(rows(list).get(2), R.id.bil_heure));
		refresh(list, "id");
		assertEquals(Arrays.asList(error, error, error), titles(list));
	}

	/**
	 * rows settles before reading, so titles called after this sees the refreshed answer.
	 */
	private void refresh(Fragment list, String omitted) {
		settings.omitKeys = omitted;
		((PodcastListFragment) list).onRefresh();
	}
}
