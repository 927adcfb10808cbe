/*
 * Starts with data(true), which keeps only the first channel, and with comment status Off. It
 * checks that no chooser appears, that live plays the main stream, and that the tab bar has four
 * tabs.
 */
package com.teltetro.android;

import android.support.design.widget.TabLayout;

import com.teltetro.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupLoneChannelTest extends StartupJobs {

	/** A lone channel is taken without asking, and live starts when the main screen shows. Comments Off. */
	@Test
	public void loneChannelIsTakenAndLiveStartsByItself() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.dataFile = data(true);
		s.commentStatus = "Off";
		AbstractRadioActivity main = start(s, StartApp.launcherIntent());

		assertNull("no chooser", StartApp.dialog());
		waitLive();
		assertEquals("Teltetro Main", title(main));
		assertTrue(stream(), stream().endsWith("/stream/main.mp3"));
		// Compare StartupTabsTest, where default settings give five tabs.
		assertEquals("no Comments tab", 4, ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabCount());
	}
}
