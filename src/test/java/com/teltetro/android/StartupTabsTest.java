/*
 * Starts live on the second channel, selects each of the five tabs in turn, and checks the
 * visibility of the floating button and the video button for each tab.
 */
package com.teltetro.android;

import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupTabsTest extends StartupJobs {

	/** Each tab sets the floating buttons as its fragment does (the jazz live broadcast has a video). */
	@Test
	public void tabsSetTheirFloatingButtons() throws Exception {
		AbstractRadioActivity main = start();
		StartApp.chooseInDialog(1);
		waitLive();

		TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		View fab = main.findViewById(R.id.button_floating), video = main.findViewById(R.id.button_video);
		assertEquals(5, tabs.getTabCount());
		// Expected visibility by tab index: the floating button on tabs 0, 3 and 4, and the video
		// button only on tab 0.
		boolean[] fabShown = {true, false, false, true, true}, videoShown = {true, false, false, false, false};
		for (int i = 0; i < 5; i++) {
			tabs.getTabAt(i).select();
			int tab = i;
			// The floating button may change after the selection, so it is polled for up to 10 s.
			// The video button is then read once.
			StartApp.waitFor(() -> fabShown[tab] == (fab.getVisibility() == View.VISIBLE), 10000);
			assertEquals("tab " + i, videoShown[i], video.getVisibility() == View.VISIBLE);
		}
	}
}
