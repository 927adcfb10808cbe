package com.teltetro.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupChannelChoiceTest extends StartupJobs {

	@After
	public void endApp() {
		StartApp.end();
	}

	/** First start asks for the channel among the listenable ones, then shows it themed and live. */
	@Test
	public void firstStartAsksForChannelThenShowsItThemedAndLive() throws Exception {
		AbstractRadioActivity main = start();

		MaterialDialog chooser = (MaterialDialog) StartApp.dialog();
		assertNotNull("channel chooser", chooser);
		assertEquals(main.getString(R.string.choose_channel), chooser.getTitleView().getText().toString());
		// The gfu channel (no user with GFUs) and the comment-thread channel are not offered.
		assertEquals(List.of("Teltetro Main", "Teltetro Jazz"), items(chooser));
		StartApp.chooseInDialog(1);
		waitLive();

		assertNull("no Play services or error dialog", StartApp.dialog());
		assertFalse(main.isFinishing());
		assertEquals("Teltetro Jazz", title(main));
		assertTrue(stream(), stream().endsWith("/stream/jazz.mp3"));
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		// The server's customization colours.
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals(0xFF003366, ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(0xFF001F3F, main.getWindow().getStatusBarColor());
	}

	/** A channel request failing on the network leaves no caller waiting: the next one asks the server again. */
	@Test
	public void channelsAskedAgainAfterAFailedRequest() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.dataFile = data(false);
		AbstractRadioActivity main = start(s, StartApp.launcherIntent());
		StartApp.chooseInDialog(1);
		stopServer();
		TeltetroApplication.getInstance().getChannelManager().reset();
		StartApp.settle();
		StubServer again = StubServer.start(s);
		try {
			List<String> got = new ArrayList<>();
			TeltetroApplication.getInstance().getChannelManager().getChannels(main, new IChannelsCallback() {
				@Override
				public void onChannels(Collection<Channel> channels, Channel current) {
					got.add(current.getName());
				}

				@Override
				public void onError(String msg) {
					got.add(msg);
				}
			});
			StartApp.waitFor(() -> !got.isEmpty(), 30000);
			assertEquals(List.of("Teltetro Jazz"), got);
		} finally {
			again.stop();
		}
	}

	/** A server colour that is no colour leaves the theme's one, and the other server colours and text colour still apply. */
	@Test
	public void unreadableServerColourLeavesTheThemeOne() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.dataFile = data(false);
		JSONObject d = new JSONObject(new String(Files.readAllBytes(s.dataFile.toPath()), StandardCharsets.UTF_8));
		d.getJSONObject("customization").put("mainColor", "xyz").put("useWhite", true);
		Files.write(s.dataFile.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
		AbstractRadioActivity main = start(s, StartApp.launcherIntent());
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals(main.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(0xFF001F3F, main.getWindow().getStatusBarColor());
		// White text asked for, so the title on the bar takes the dark one.
		assertEquals(Color.DKGRAY, ((TextView) ElementJobsBase.find(toolbar, TextView.class)).getCurrentTextColor());
	}
}
