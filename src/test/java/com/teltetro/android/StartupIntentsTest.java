/*
 * Starts the app through a broadcast link aimed at the splash activity, then feeds further intents
 * to the running main screen through onNewIntent. Each intent is checked for what it opens or
 * shows: a podcast or broadcast screen, a toast for an unknown or bare broadcast, and a message
 * dialog for TITLE and CONTENT extras.
 */
package com.teltetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.teltetro.android.base.SplashActivity;
import com.teltetro.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupIntentsTest extends StartupJobs {

	private static Intent link(String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/broadcast/" + path));
	}

	/** Links open the podcast or broadcast screen or tell why not; TITLE/CONTENT extras show a message. */
	@Test
	public void intentsOpenBroadcastsOrShowMessages() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.dataFile = data(false);
		AbstractRadioActivity main = start(s, link("103-markets-at-dawn").setClassName("com.teltetro.android", SplashActivity.class.getName()));
		StartApp.chooseInDialog(0);
		// getNextStartedActivity removes the intent it returns, so later checks see only
		// activities started afterwards. peekNextStartedActivity below waits without removing one.
		assertEquals(PodcastActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onNewIntent(link("105-life-on-mars"));
		StartApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		assertEquals(BroadcastActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onNewIntent(link("999-nothing"));
		toast(main.getString(R.string.err_show_broadcast));

		// Broadcast 109 is the element that data() appends with only its ids and times. It ends in
		// a toast, and the null check confirms that no activity was started.
		main.onNewIntent(link("109-private"));
		toast(main.getString(R.string.broadcast_not_available));
		assertNull(shadowOf(main).getNextStartedActivity());

		// This intent carries no data, only the two extras. After the looper idles, the dialog's
		// texts must contain both.
		main.onNewIntent(new Intent().putExtra("TITLE", "Concert").putExtra("CONTENT", "Live from the harbour tonight"));
		StartApp.idle();
		Dialog message = StartApp.dialog();
		assertNotNull(message);
		String texts = StartApp.texts(message.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Concert") && texts.contains("Live from the harbour tonight"));
	}
}
