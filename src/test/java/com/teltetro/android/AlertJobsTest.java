/*
 * Exercises the alert features against a stub server under Robolectric: each test gets a new
 * StubServer, launches the app through main(), and stop ends the app and then the server. Alerts
 * are created directly on the server through c2dm, which keys every call on the device's Firebase
 * token, and the same call reads the server's state back after UI actions to check what the app
 * sent. UI steps (switching tabs, pulling to refresh, tapping rows, action items and dialog
 * buttons) each call settle so requests and view updates land before the next assertion. The push
 * test builds FirebaseService itself and feeds it message intents.
 */
package com.teltetro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.teltetro.android.subscriptions.FirebaseService;
import com.teltetro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.teltetro.android.StartApp.*;
import static org.junit.Assert.*;

/** Alerts: the device's registration, the Alerts tab, alert dialogs, deletion and push messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertJobsTest {
	/**
	 * Stays null if starting the server threw, which stop checks before stopping it.
	 */
	private StubServer server;

	@Before
	public void start() throws Exception {
		// A new server with default settings for each test; the app is launched separately by each
		// test through main().
		server = server(new StubServer.Settings());
	}

	@After
	public void stop() {
		// The app is ended before the server is stopped.
		StartApp.end();
		if (server != null)
			server.stop();
	}

	/** What the server's C2DM service answers for this device's token. */
	static String c2dm(String op) throws Exception {
		// The device token is appended as d, joined with & when op already has a query and with ?
		// otherwise: "sb?b=105&cIds=1" gains "&d=<token>", while "s" gains "?d=<token>".
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/ws/teltetro/services/c2dm/" + op
				+ (op.contains("?") ? "&" : "?") + "d=" + FirebaseInstanceId.getInstance().getToken()).openConnection();
		// For status 400 and above the body is on the error stream, so a 404 still yields its text
		// instead of throwing from getInputStream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the body byte by byte until read returns -1.
		for (int n; (n = in.read()) >= 0; )
			out.write(n);
		// Gives "status body", e.g. "200 []" when the device has no alerts; tests compare it whole
		// or check its start.
		return c.getResponseCode() + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static AbstractRadioActivity main() {
		// Launching is also what registers the device with the server, as the first test checks.
		AbstractRadioActivity main = launch(launcherIntent());
		// A dialog on start is taken to be the channel choice, and its first entry is picked.
		if (dialog() != null)
			chooseInDialog(0);
		settle();
		return main;
	}

	/** The tab at that position, brought to front, as the user swipes to it. */
	static View tab(AbstractRadioActivity main, int position) {
		ViewPager pager = main.findViewById(R.id.pager);
		// setCurrentItem plus settle lets the pager create the fragment at that position before it
		// is looked up.
		pager.setCurrentItem(position);
		settle();
		return ((RadioPagerAdapter) pager.getAdapter()).getExistingFragmentAt(position).getView();
	}

	/** The user pulls the list down. */
	static void pull(View tab) throws Exception {
		// The refresh listener is private in SwipeRefreshLayout, so reflection reads it and calls
		// onRefresh directly, the callback a finished pull would fire; this depends on the support
		// library keeping the field name mListener.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(tab.findViewById(R.id.swipe_container))).onRefresh();
		settle();
	}

	static List<View> rows(View tab) {
		RecyclerView list = tab.findViewById(R.id.recycler_view);
		// Measured and laid out at exactly 720 by 2000 px so the RecyclerView attaches rows; only
		// rows that fit in that height are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		settle();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	static View row(View tab, String text) {
		for (View r : rows(tab))
			if (texts(r).contains(text))
				return r;
		// The error lists the whole tab's texts to show what was there instead.
		throw new AssertionError("no row " + text + " in " + texts(tab));
	}

	/** Whether the image shows the server's picture of that thing (a plain colour; decoding may shift it a little). */
	static boolean shows(ImageView image, String kind, long id) {
		Drawable d = image.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// The expected colour comes from the hash of kind+id: & 0x7F7F7F keeps each of the three
		// colour bytes in 0..127 and | 0x404040 adds 64, so each byte lands in 64..127; the shown
		// colour is the centre pixel.
		int shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2), sent = (kind + id).hashCode() & 0x7F7F7F | 0x404040;
		// Checks the bytes at shifts 0, 8 and 16; alpha at 24 is not compared. Each may differ by
		// up to 8: a sent byte of 100 passes with 106 shown and fails with 109.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((shown >> shift & 0xFF) - (sent >> shift & 0xFF)) > 8)
				return false;
		return true;
	}

	/** Taps an item of the action bar or action mode shown in the window, on the bar or in its overflow. */
	static void tapAction(View v, int id) {
		assertTrue("no action " + id, tap(v, id));
		settle();
	}

	/**
	 * Depth-first search of the view tree: the first shown ActionMenuView that holds the id
	 * performs it, so menus that are not shown are skipped; false when no shown menu has the item,
	 * which tapAction turns into a failed assertion.
	 */
	private static boolean tap(View v, int id) {
		if (v instanceof ActionMenuView && v.isShown() && ((ActionMenuView) v).getMenu().findItem(id) != null)
			return ((ActionMenuView) v).getMenu().performIdentifierAction(id, 0);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tap(((ViewGroup) v).getChildAt(i), id))
				return true;
		return false;
	}

	static void ok() {
		((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
		settle();
	}

	@Test
	public void theDeviceIsRegisteredAndTheAlertsTabListsItsAlerts() throws Exception {
		// Before the app starts the server does not know the device, so the service answers 404.
		assertTrue(c2dm("sb?b=105&cIds=1").startsWith("404"));
		AbstractRadioActivity main = main();
		// Registered: the server now takes alerts for this device.
		assertTrue(c2dm("sb?b=105&cIds=1&tr=ON_START").startsWith("200"));
		// These calls create an emission, an animator and a keyword alert on the server, not
		// through the app, so the tab has to fetch them, hence the pull below.
		c2dm("se?e=11&cIds=1&tr=ON_START");
		c2dm("sa?u=3&cIds=1&tr=ON_START");
		c2dm("st?ta=jazz&ta=soul&cIds=1&tr=ON_START");
		View tab = tab(main, RadioPagerAdapter.ALERT);
		pull(tab);
		String shown = texts(tab);
		assertTrue(shown, shown.contains("Au début de « Life on Mars? »"));
		assertTrue(shown, shown.contains("À chaque diffusion de « Science Corner »"));
		assertTrue(shown, shown.contains("Quand Marc Dubois anime une émission"));
		assertTrue(shown, shown.contains("Émissions avec les mots-clés : jazz, soul"));
		// Each row's image must show the server's picture for its own broadcast, user or emission
		// id.
		assertTrue(shows(row(tab, "Life on Mars").findViewById(R.id.subscribtion_image), "broadcast", 105));
		assertTrue(shows(row(tab, "Marc Dubois").findViewById(R.id.subscribtion_image), "user", 3));
		assertTrue(shows(row(tab, "Science Corner").findViewById(R.id.subscribtion_image), "emission", 11));
		// A tap marks the row.
		row(tab, "Marc Dubois").performClick();
		settle();
		assertTrue(((CheckBox) row(tab, "Marc Dubois").findViewById(R.id.subscribtion_selected)).isChecked());
		assertFalse(((CheckBox) row(tab, "Life on Mars").findViewById(R.id.subscribtion_selected)).isChecked());
	}

	@Test
	public void selectedAlertsAreDeletedOnTheServer() throws Exception {
		AbstractRadioActivity main = main();
		// Three alerts on the server, which is why the confirmation below counts 3.
		c2dm("se?e=11&cIds=1&tr=ON_START");
		c2dm("sa?u=3&cIds=1&tr=ON_START");
		c2dm("st?ta=jazz&cIds=1&tr=ON_START");
		View tab = tab(main, RadioPagerAdapter.ALERT);
		pull(tab);
		row(tab, "Science Corner").performClick();
		settle();
		View window = main.getWindow().getDecorView();
		tapAction(window, R.id.subscribtion_select_all);
		// After select all, every laid-out row must be checked.
		for (View r : rows(tab))
			assertTrue(texts(r), ((CheckBox) r.findViewById(R.id.subscribtion_selected)).isChecked());
		tapAction(window, R.id.subscribtion_delete_mode);
		assertEquals("Supprimer ces 3 alertes ?", ((MaterialDialog) dialog()).getContentView().getText().toString());
		ok();
		// Confirming deletes all three on the server, leaving an empty list.
		assertEquals("200 []", c2dm("s"));
		assertEquals("Alertes mises à jour", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(tab), texts(tab).contains("Aucune alerte"));
	}

	/** The custom view of the dialog on screen. */
	static View dialogView() {
		return ((MaterialDialog) dialog()).getCustomView();
	}

	@Test
	public void alertsOnTheBroadcastScreenShowAndChangeTheServersState() throws Exception {
		AbstractRadioActivity main = main();
		c2dm("se?e=11&cIds=1&tr=ON_START");
		c2dm("st?ta=Mars&cIds=1&tr=ON_START");
		// Snapshot of the server's alerts; merely opening the dialog must leave it unchanged.
		String before = c2dm("s");
		row(tab(main, RadioPagerAdapter.PROGRAM), "Life on Mars?").findViewById(R.id.bil_data).performClick();
		Activity broadcast = follow(main);
		settle();
		View fab = broadcast.findViewById(R.id.button_floating);
		assertTrue(fab.isShown());
		fab.performClick();
		settle();
		// Opening shows the server's state and sends nothing.
		assertEquals(before, c2dm("s"));
		assertEquals(0, ShadowToast.shownToastCount());
		View v = dialogView();
		CheckBox start = v.findViewById(R.id.choose_broadcast_alert), emission = v.findViewById(R.id.choose_emission_alert);
		assertTrue(texts(v), start.isShown() && texts(v).contains("Au début de « Life on Mars? »"));
		// The keyword alert matches the broadcast.
		assertTrue(start.isChecked());
		assertTrue(emission.isChecked());
		emission.performClick();
		settle();
		assertFalse(c2dm("s").contains("\"e\":11"));
		// With the emission alert gone, unchecking start removes the keyword alert, leaving the
		// server empty; checking it again creates a broadcast alert for 105.
		start.performClick();
		settle();
		assertEquals("200 []", c2dm("s"));
		start.performClick();
		settle();
		String alerts = c2dm("s");
		assertTrue(alerts, alerts.contains("\"b\":105"));
		assertTrue(start.isChecked());
		// One toast per change sent: three clicks, three toasts.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Alertes mises à jour", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void podcastAndLiveAlertsHaveNoStartRow() throws Exception {
		AbstractRadioActivity main = main();
		c2dm("se?e=11&cIds=1&tr=ON_START");
		c2dm("se?e=10&cIds=1&tr=ON_START");
		String before = c2dm("s");
		row(tab(main, RadioPagerAdapter.PODCAST), "Black holes").findViewById(R.id.bil_data).performClick();
		Activity podcast = follow(main);
		settle();
		podcast.findViewById(R.id.button_floating).performClick();
		settle();
		assertEquals(before, c2dm("s"));
		assertEquals(0, ShadowToast.shownToastCount());
		View v = dialogView();
		assertTrue(texts(v), texts(v).contains("À chaque diffusion de « Science Corner »"));
		// A podcast has no row for the start of a broadcast.
		assertFalse(v.findViewById(R.id.choose_broadcast_alert).isShown());
		v.findViewById(R.id.choose_animator_alert).performClick();
		settle();
		// Checking the animator box creates the user 3 alert on the server at once.
		assertTrue(c2dm("s"), c2dm("s").contains("\"u\":3"));
		ok();
		podcast.finish();
		tab(main, RadioPagerAdapter.LIVE);
		main.findViewById(R.id.button_floating).performClick();
		settle();
		v = dialogView();
		assertTrue(texts(v), texts(v).contains("À chaque diffusion de « Morning Talk »"));
		assertFalse(v.findViewById(R.id.choose_broadcast_alert).isShown());
		assertTrue(((CheckBox) v.findViewById(R.id.choose_emission_alert)).isChecked());
		// Still one toast: only the animator click sent a change, and opening the live dialog sent
		// nothing.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void keywordAlertsNeedAWord() throws Exception {
		AbstractRadioActivity main = main();
		View tab = tab(main, RadioPagerAdapter.ALERT);
		main.findViewById(R.id.button_floating).performClick();
		settle();
		ok();
		// OK with no words sends nothing and only warns.
		assertEquals("Veuillez saisir au moins un mot-clé", ShadowToast.getTextOfLatestToast());
		assertEquals("200 []", c2dm("s"));
		main.findViewById(R.id.button_floating).performClick();
		settle();
		((EditText) dialogView().findViewById(R.id.tag_subscribtion_tags)).setText("jazz, live session");
		ok();
		assertTrue(c2dm("s"), c2dm("s").contains("\"ta\":[\"jazz\",\"live session\"]"));
		assertTrue(texts(tab), texts(tab).contains("Émissions avec les mots-clés : jazz, live session"));
	}

	/** Firebase hands the service a message, as on a device. */
	static void push(ServiceController<FirebaseService> fcm, String id, String to, String title) {
		// The intent action and google.* extras are shaped as Firebase delivers them:
		// google.message_id identifies the message, google.to names the target token, and TITLE
		// and CONTENT give the dialog's title and text.
		fcm.withIntent(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", id)
				.putExtra("google.to", to).putExtra("TITLE", title).putExtra("CONTENT", "Live concert at 9")).startCommand(0, 1);
		settle();
	}

	@Test
	public void aPushMessageIsShownOnceAndOnlyOnItsDevice() throws Exception {
		main();
		String token = FirebaseInstanceId.getInstance().getToken();
		ServiceController<FirebaseService> fcm = Robolectric.buildService(FirebaseService.class).create();
		push(fcm, "m1", token, "Tonight");
		MaterialDialog d = (MaterialDialog) dialog();
		assertEquals("Tonight", d.getTitleView().getText().toString());
		assertEquals("Live concert at 9", d.getContentView().getText().toString());
		ok();
		// The same id m1 shows nothing a second time, whatever its title.
		push(fcm, "m1", token, "Again");
		assertNull(dialog());
		// A message addressed to another token is ignored.
		push(fcm, "m2", "iid-another-device", "Not mine");
		assertNull(dialog());
		// The ids seen outlive the service.
		fcm.destroy();
		fcm = Robolectric.buildService(FirebaseService.class).create();
		// A new service instance still knows m1, so the seen ids are kept beyond the instance,
		// while the new id m3 shows.
		push(fcm, "m1", token, "Again");
		assertNull(dialog());
		push(fcm, "m3", token, "Tomorrow");
		assertEquals("Tomorrow", ((MaterialDialog) dialog()).getTitleView().getText().toString());
	}
}
