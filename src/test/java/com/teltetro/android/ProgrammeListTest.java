/*
 * Opens the Programmes tab and checks its three coming programmes soonest first, with the last
 * row's programme and a 1:30:00 duration. Word filters narrow the list or show the no-programme
 * row. A filtered row's tap must start the broadcast screen with that element. The second test
 * pauses and resumes the activity before searching, and the filter must still apply to the same
 * list.
 */
package com.teltetro.android;

import android.support.v4.app.Fragment;
import android.view.View;

import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.ui.list.BroadcastListFragment;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Programmes tab lists the coming programmes soonest first, filters by words, and a row opens its screen. */
public class ProgrammeListTest extends ElementJobsBase {

	/**
	 * Ends the app after each test, so the next test starts from a fresh launch.
	 */
	@After
	public void end() {
		StartApp.end();
	}

	@Test
	public void programmesSoonestFirstFilteredAndOpened() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 1, BroadcastListFragment.class);
		assertEquals(Arrays.asList("Life on Mars?", "Housing", "The ocean floor"), titles(list));
		View row = rows(list).get(2);
		assertEquals("Science Corner", text(row, R.id.bil_description));
		assertTrue(text(row, R.id.bil_heure), text(row, R.id.bil_heure).endsWith(" - 1:30:00"));

		search(main, R.id.menu_broadcast_list_filter, "science");
		// "science" matches two titles, one of which does not contain the word, so the filter also
		// looks beyond titles.
		assertEquals(Arrays.asList("Life on Mars?", "The ocean floor"), titles(list));
		search(main, R.id.menu_broadcast_list_filter, "no such words");
		assertEquals(Arrays.asList(main.getString(R.string.no_future_program)), titles(list));
		search(main, R.id.menu_broadcast_list_filter, "housing");
		tap(rows(list).get(0).findViewById(R.id.bil_data));
		android.content.Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BroadcastActivity.class.getName(), next.getComponent().getClassName());
		// The element travels as a Serializable extra under "ELEMENT", and the housing row carries
		// broadcast 106.
		assertEquals(106L, ((ProgramElement) next.getSerializableExtra("ELEMENT")).getBroadcastId().longValue());
	}

	@Test
	public void searchStillFiltersAfterTheAppComesBack() {
		AbstractRadioActivity main = open(0);
		Fragment list = tab(main, 1, BroadcastListFragment.class);
		// The activity controller kept for main takes it through pause and resume before the
		// search.
		StartApp.CONTROLLERS.get(main).pause().resume();
		search(main, R.id.menu_broadcast_list_filter, "science");
		assertEquals(Arrays.asList("Life on Mars?", "The ocean floor"), titles(list));
	}
}
