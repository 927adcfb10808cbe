/*
 * Runs the app against a stub server whose settings each test picks, and checks what the app hands
 * the system or shows: pages opened, share intents, dialogs, toasts, activity results and
 * analytics log lines. start brings up the server before the main screen, and stop ends the app
 * and then the server after each test. The freemium tests count plays on the server, reached both
 * through the screens and through the app's own config and Freemium call. The static helpers
 * opened, share, installChat and signIn read the system's side of each exchange through
 * Robolectric shadows.
 */
package com.teltetro.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.freemium.FreemiumResponse;
import com.teltetro.android.navigation.NavigationListModelDisconnect;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.teltetro.android.AlertJobsTest.*;
import static com.teltetro.android.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Freemium, sharing, about, the ad at start and analytics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExtrasJobsTest {
	/**
	 * The page opened once a non-free podcast has no plays left.
	 */
	static final String FORM = "https://localhost/wrap/channel/1/freemium_form/mobile=true";
	/**
	 * The shop page both the plays-left dialog and the signed-out drawer lead to.
	 */
	static final String SHOP_REGISTER = "https://shop.example/abonnements/1-premium.html";

	private StubServer server;

	@After
	public void stop() {
		// The app is ended before the server stops.
		StartApp.end();
		if (server != null)
			server.stop();
	}

	/**
	 * The server must run before the main screen launches, so the app's first requests reach it.
	 */
	AbstractRadioActivity start(StubServer.Settings settings) throws Exception {
		server = server(settings);
		return main();
	}

	/**
	 * Two plays per device: the first paid play shows "1", the second "0", and the third opens the
	 * form instead.
	 */
	static StubServer.Settings freemium() {
		StubServer.Settings s = new StubServer.Settings();
		s.freemium = true;
		s.freePlays = 2;
		return s;
	}

	/** The page the app asked the system to open, if any. */
	static String opened(Activity from) {
		// Each call takes the next started activity off the shadow's queue, so one start is seen
		// once; with nothing started it gives null.
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null ? null : i.getAction() + " " + i.getDataString();
	}

	/** The count of the plays-left dialog on screen. */
	static String playsLeftShown() {
		// The dialog and its count view may appear only after the server answers, hence the wait.
		waitFor(() -> dialog() != null && dialogView() != null && dialogView().findViewById(R.id.remaining_count) != null, 20000);
		return ((TextView) dialogView().findViewById(R.id.remaining_count)).getText().toString();
	}

	static Menu toolbarMenu(Activity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void freemiumCountsDownThePlaysOfAPodcastThenOpensTheForm() throws Exception {
		AbstractRadioActivity main = start(freemium());
		View podcasts = tab(main, RadioPagerAdapter.PODCAST);
		assertEquals(View.VISIBLE, row(podcasts, "Black holes").findViewById(R.id.freemium_is_free).getVisibility());
		assertNotEquals(View.VISIBLE, row(podcasts, "Markets at dawn").findViewById(R.id.freemium_is_free).getVisibility());
		// First play of a non-free podcast: the dialog shows one play left.
		row(podcasts, "Markets at dawn").findViewById(R.id.bil_img).performClick();
		settle();
		assertEquals("1", playsLeftShown());
		// Playback of the tapped podcast has begun even while the dialog is on screen.
		assertEquals(503L, (long) TeltetroApplication.getInstance().getPlayedElement().getPodcastId());
		// The dialog's button leads to the shop.
		((MaterialDialog) dialog()).getActionButton(DialogAction.NEUTRAL).performClick();
		settle();
		assertEquals(Intent.ACTION_VIEW + " " + SHOP_REGISTER, opened(main));
		row(podcasts, "Markets at dawn").findViewById(R.id.bil_img).performClick();
		settle();
		assertEquals("0", playsLeftShown());
		dialog().cancel();
		settle();
		// With no plays left, no dialog appears and the form opens in its place.
		row(podcasts, "Markets at dawn").findViewById(R.id.bil_img).performClick();
		settle();
		assertNull(dialog());
		assertEquals(Intent.ACTION_VIEW + " " + FORM, opened(main));
		// A free element plays without counting.
		row(podcasts, "Black holes").findViewById(R.id.bil_img).performClick();
		settle();
		assertNull(dialog());
		assertEquals(502L, (long) TeltetroApplication.getInstance().getPlayedElement().getPodcastId());
		// Signing in and out leaves the device's plays used up.
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer item 1 opens the login screen while signed out.
		drawer.performItemClick(null, 1, 1);
		settle();
		signIn(main, follow(main));
		// Signing out through the drawer's disconnect entry; the plays stay used, so the form
		// opens again below.
		AccountSteps.drawer(main, NavigationListModelDisconnect.class);
		row(podcasts, "Markets at dawn").findViewById(R.id.bil_img).performClick();
		settle();
		assertNull(dialog());
		assertEquals(Intent.ACTION_VIEW + " " + FORM, opened(main));
	}

	/** Signs in on the login screen, and the system hands its result back to the main screen. */
	static void signIn(Activity main, Activity login) {
		settle();
		((TextView) login.findViewById(R.id.login_activity_email)).setText("demo@localhost");
		((TextView) login.findViewById(R.id.login_activity_password)).setText("demo1234");
		login.findViewById(R.id.signin).performClick();
		settle();
		assertTrue(login.isFinishing());
		// Hands the login screen's result code and intent to the main screen, the step the system
		// takes when the login screen finishes.
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle();
	}

	/** The answer of the server's play counter, through the app's call and parser. */
	static Object remaining(long podcastId) {
		// A one-slot array lets the callbacks store the count, a VolleyError or the config error
		// text; it stays null until one arrives, which waitFor polls.
		Object[] answer = new Object[1];
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(RemoteConfig config) {
				Freemium.isListenable(config, podcastId, new VolleyListener<FreemiumResponse>() {
					@Override
					public void onResponse(FreemiumResponse response) {
						answer[0] = response.getRemaining();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						answer[0] = error;
					}
				});
			}

			@Override
			public void onConfigError(String error) {
				answer[0] = error;
			}
		});
		waitFor(() -> answer[0] != null, 20000);
		return answer[0];
	}

	@Test
	public void thePlayCounterIsReadFromTheServer() throws Exception {
		start(freemium());
		// Non-free ids answer 2, 1, 0, 0 in turn whatever the podcast, so the server counts plays
		// per device; free 502 answers -1 and unknown 999 gives an error.
		assertEquals(-1, remaining(502));
		assertEquals(2, remaining(503));
		assertEquals(1, remaining(501));
		assertEquals(0, remaining(511));
		assertEquals(0, remaining(503));
		assertTrue(remaining(999) instanceof VolleyError);
	}

	@Test
	public void freemiumSendsRegisterProfileAndLostPasswordToTheShop() throws Exception {
		AbstractRadioActivity main = start(freemium());
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Under freemium, drawer item 2 while signed out opens the shop's register page.
		drawer.performItemClick(null, 2, 2);
		settle();
		assertEquals(Intent.ACTION_VIEW + " " + SHOP_REGISTER, opened(main));
		drawer.performItemClick(null, 1, 1);
		settle();
		Activity login = follow(main);
		settle();
		// Both links on the login screen lead to shop pages, not to screens of the app.
		login.findViewById(R.id.password_lost).performClick();
		settle();
		assertEquals(Intent.ACTION_VIEW + " https://shop.example/recuperation-mot-de-passe", opened(login));
		login.findViewById(R.id.register).performClick();
		settle();
		assertEquals(Intent.ACTION_VIEW + " " + SHOP_REGISTER, opened(login));
		signIn(main, login);
		// Once signed in, the same drawer item opens the shop's identity page instead of the login
		// screen.
		drawer.performItemClick(null, 1, 1);
		settle();
		assertEquals(Intent.ACTION_VIEW + " https://shop.example/identite", opened(main));
	}

	/** A chat app on the device takes shared texts. */
	static void installChat() throws Exception {
		// Registers an activity with an ACTION_SEND filter for text/plain in the default category,
		// so the share provider finds it as a target.
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, text);
	}

	/** What the user sends by picking the chat app from the share item's list. */
	static Intent share(Activity a) {
		// onPrepareSubMenu fills the given submenu with the share targets; clicking the first
		// sends the intent, and the asserts below check it went to the chat app.
		ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(toolbarMenu(a).findItem(R.id.menu_action_share));
		RoboSubMenu targets = new RoboSubMenu(a);
		provider.onPrepareSubMenu(targets);
		((RoboMenuItem) targets.getItem(0)).click();
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.chat.Share", sent.getComponent().getClassName());
		assertEquals("text/plain", sent.getType());
		return sent;
	}

	@Test
	public void theLiveProgrammeAndABroadcastAreShared() throws Exception {
		installChat();
		AbstractRadioActivity main = start(new StubServer.Settings());
		Intent sent = share(main);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// With a live programme the subject is "Sur Radio Teltetro" and the text names the
		// channel, the programme title and its broadcast link.
		assertEquals("Sur Radio Teltetro", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Sur Teltetro Main : Live: the city wakes up https://localhost/broadcast/104-Live-the-city-wakes-up",
				sent.getStringExtra(Intent.EXTRA_TEXT));
		// Tapping a programme row's data opens that broadcast's screen, which shares its own title
		// and link.
		row(tab(main, RadioPagerAdapter.PROGRAM), "Life on Mars?").findViewById(R.id.bil_data).performClick();
		Activity broadcast = follow(main);
		settle();
		assertEquals("Sur Teltetro Main : Life on Mars? https://localhost/broadcast/105-Life-on-Mars",
				share(broadcast).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withNothingLiveTheChannelIsShared() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		// Copies the server's data with broadcast 104, the live one in the test above, moved to
		// start minute 600, so the subject and text below fall back to the channel.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(s.dataFile.toPath()), StandardCharsets.UTF_8));
		JSONArray elements = data.getJSONArray("elements");
		for (int i = 0; i < elements.length(); i++)
			if (elements.getJSONObject(i).getLong("bId") == 104)
				elements.getJSONObject(i).put("startMin", 600);
		s.dataFile = File.createTempFile("nothing-live", ".json");
		s.dataFile.deleteOnExit();
		Files.write(s.dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		installChat();
		AbstractRadioActivity main = start(s);
		Intent sent = share(main);
		assertEquals("Écoutez Radio Teltetro", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("J'écoute Teltetro Main : News, talk and science https://localhost/channel/1-Teltetro-Main",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsVersionAndDescriptionAndRatesInTheStore() throws Exception {
		AbstractRadioActivity main = start(new StubServer.Settings());
		toolbarMenu(main).performIdentifierAction(R.id.menu_about, 0);
		Activity about = follow(main);
		settle();
		String shown = texts(about.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Version 1.0"));
		assertTrue(shown, shown.contains("The community radio of Teltetro: talk in the morning, jazz all day long."));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		// A store activity resolves the market link, and checkActivities makes a start with no
		// resolving activity fail, so removing the store below leads to the toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.teltetro.android")), store);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.rate_app).performClick();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.teltetro.android", opened(about));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.teltetro.android")), "com.example.store");
		about.findViewById(R.id.rate_app).performClick();
		assertEquals("Unable to launch the store !", ShadowToast.getTextOfLatestToast());
		// Up from the about screen finishes it with RESULT_FIRST_USER.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(about).getResultCode());
	}

	@Test
	public void theAdShowsOnceAtStartAndClosesAfterItsTime() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.ad = true;
		AbstractRadioActivity main = start(s);
		Activity ad = follow(main);
		assertTrue(ad instanceof AdvertisementActivity);
		settle();
		WebView page = ad.findViewById(R.id.ad_web_view);
		// The ad page's address is built from the server host and a fixed platform name.
		assertEquals("https://iphone.adserver.example/ad/localhost-iphone.php", shadowOf(page).getLastLoadedUrl());
		// The web engine's part: a link before the page has loaded is dropped, the page loads, a link is opened outside.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/offer");
		// A link tapped before the page has finished loading opens nothing.
		assertNull(opened(ad));
		// From here the clock moves by idleFor alone, not also by the frames the screens ask for.
		ShadowChoreographer.setPaused(true);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/offer");
		assertEquals(Intent.ACTION_VIEW + " https://shop.example/offer", opened(ad));
		// Back does not close the ad at once: it is still open after 4900 ms and finishing after
		// 5100 ms.
		ad.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(ad.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(ad.isFinishing());
		// Once per process.
		AbstractRadioActivity again = launch(launcherIntent());
		assertNull(opened(again));
	}

	@Test
	public void screenViewsAndPlayerEventsReachAnalytics() throws Exception {
		start(new StubServer.Settings());
		List<String> hits = new ArrayList<>();
		// Collects the analytics library's lines, logged under the tag "GAv4".
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4"))
			hits.add(l.msg);
		String all = String.join("\n", hits);
		// A screen view for the live fragment and a Listen Channel event labelled with channel id
		// 1 and its name must have been logged.
		assertTrue(all, all.contains("(UA-00000000-1, app=Radio Teltetro, host=localhost, screen=Live fragment): {&t=screenview}"));
		assertTrue(all, all.contains("&ea=Listen Channel"));
		assertTrue(all, all.contains("&el=1//Teltetro Main"));
	}
}
