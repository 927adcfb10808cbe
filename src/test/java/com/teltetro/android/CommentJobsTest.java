/*
 * Checks how comments are read and posted under each comment policy of the stub server. Most tests
 * call launch, which writes an edited copy of the server's data file, starts the server with a
 * policy and that file, launches the app and picks the first channel. They then drive the live
 * comment block, the Comments tab and the post dialog, and wait through until for rows, dialogs or
 * toasts that fill in as asynchronous requests return. The last test runs neither app nor stub
 * server: it calls the Dao directly against a small HTTPS server with scripted replies, checking
 * the queries sent and how optional and required fields are parsed.
 */
package com.teltetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.ui.BroadcastCommentView;
import com.teltetro.android.ui.CommentItem;
import com.teltetro.android.ui.comment.CommentFragment;
import com.teltetro.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Reading comments and posting them, under the server's comment policy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentJobsTest {

	/**
	 * Set only by launch; tests that never launch leave it null, which stopServer checks.
	 */
	private StubServer server;

	/**
	 * A change applied to the parsed data before the server gets it; a JSONException thrown here
	 * fails the test.
	 */
	interface Edit {
		void apply(JSONObject data) throws JSONException;
	}

	@After
	public void stopServer() {
		StartApp.end();
		if (server != null)
			server.stop();
	}

	/** Starts the server with this comment policy and data file (stubs/server/data.json edited), then the app on the first channel. */
	private AbstractRadioActivity launch(String commentStatus, Edit edit) throws Exception {
		return launch(commentStatus, edit, StartApp.launcherIntent());
	}

	private AbstractRadioActivity launch(String commentStatus, Edit edit, Intent intent) throws Exception {
		// Each launch starts from the unedited data file, so one test's edits never reach another.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		if (edit != null)
			edit.apply(data);
		// The edited data goes to a temporary file removed when the JVM exits; commentStatus picks
		// the server's comment policy, and PostAll, Off, DisplayOnly and PostAuth are used below.
		File file = File.createTempFile("comments-data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		StubServer.Settings settings = new StubServer.Settings();
		settings.commentStatus = commentStatus;
		settings.dataFile = file;
		server = StartApp.server(settings);
		AbstractRadioActivity main = StartApp.launch(intent);
		// A MaterialDialog on start is taken to be the channel choice and its first entry picked.
		if (StartApp.dialog() instanceof MaterialDialog)
			StartApp.chooseInDialog(0);
		StartApp.settle();
		return main;
	}

	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static String dialogTexts() {
		Dialog d = StartApp.dialog();
		// Empty when no dialog is shown, so until can keep polling.
		return d == null ? "" : StartApp.texts(d.getWindow().getDecorView());
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null", so contains works while waiting.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The Comments tab's list, laid out as on screen. */
	private static RecyclerView commentList(AbstractRadioActivity main) {
		// The CommentFragment is absent when the policy hides the tab, which ends in the error
		// below.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof CommentFragment) {
				RecyclerView list = f.getView().findViewById(R.id.recycler_view);
				// Laid out at exactly 1000 by 3000 px so the list attaches its rows before their
				// texts are read.
				list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 1000, 3000);
				StartApp.settle();
				return list;
			}
		throw new AssertionError("no Comments tab");
	}

	/** Waits until the text holds part (rows and dialogs fill in as their requests come back), then gives it. */
	private static String until(java.util.function.Supplier<String> text, String part) {
		try {
			// waitFor polls the condition for up to 20000 ms; on timeout the text actually shown
			// replaces the bare assertion error.
			StartApp.waitFor(() -> text.get().contains(part), 20000);
		} catch (AssertionError e) {
			throw new AssertionError("no \"" + part + "\" in:\n" + text.get());
		}
		return text.get();
	}

	/** The Comments tab's rows once they hold part. */
	private static String rows(AbstractRadioActivity main, String part) {
		return until(() -> StartApp.texts(commentList(main)), part);
	}

	private static void showCommentsTab(AbstractRadioActivity main) {
		main.getNavigation().setPagerPosition(RadioPagerAdapter.COMMENTS);
		StartApp.settle();
	}

	/** Fills the post dialog on screen and presses OK. */
	private static void post(String pseudo, String text) {
		MaterialDialog d = (MaterialDialog) StartApp.dialog();
		// null leaves the user field untouched, for when the app fills it and locks it.
		if (pseudo != null)
			((EditText) d.findViewById(R.id.comment_dialog_user)).setText(pseudo);
		((EditText) d.findViewById(R.id.comment_dialog_data)).setText(text);
		d.getActionButton(DialogAction.POSITIVE).performClick();
		StartApp.settle();
	}

	private static Edit moreComments(final long broadcastId, final int n) {
		return data -> {
			// Adds n comments with ids 2000+i on channel 1 and the given broadcast, each a minute
			// older than the last: for n=11, Comment 0 is 10 minutes old and Comment 10 is 20, so
			// Listener 0 is the newest.
			for (int i = 0; i < n; i++)
				data.getJSONArray("comments").put(new JSONObject().put("commentId", 2000 + i).put("channelId", 1).put("broadcastId", broadcastId)
						.put("user", "Listener " + i).put("comment", "Comment " + i).put("minutesAgo", 10 + i));
		};
	}

	@Test
	public void liveTabShowsTheFirstTenCommentsOfTheBroadcastAndOpensOne() throws Exception {
		AbstractRadioActivity main = launch("PostAll", moreComments(104, 11));
		BroadcastCommentView view = main.findViewById(R.id.comments_layout);
		assertEquals(View.VISIBLE, view.getVisibility());
		// 12 comments on the live broadcast: the first ten are shown, newest first.
		String texts = until(() -> StartApp.texts(view), "Comment 9");
		// The header comes from the plural with quantity 10 and the numbers 10 and 12 (ten shown
		// of twelve), followed by the newest comment.
		assertTrue(texts, texts.startsWith(main.getResources().getQuantityString(R.plurals.comment_label, 10, 10, 12) + "\n\"Comment 0\""));
		// The block's first child is the header, so the rest are the ten comment rows.
		assertEquals(10, view.getChildCount() - 1);
		assertFalse(texts, texts.contains("Hello from the harbour!"));

		CommentItem first = (CommentItem) view.getChildAt(1);
		first.performClick();
		StartApp.settle();
		// The detail dialog names the broadcast the comment was posted during and its poster.
		String detail = until(CommentJobsTest::dialogTexts, str(R.string.during, "Live: the city wakes up"));
		assertTrue(detail, detail.contains("Comment 0") && detail.contains(str(R.string.comment_detail_poster, "Listener 0")));
	}

	@Test
	public void commentsTabListsTheChannelsCommentsNewestFirstAndATapOpensOne() throws Exception {
		AbstractRadioActivity main = launch("PostAll", null);
		showCommentsTab(main);
		// With comments on the pager has five tabs; under the Off policy it has four.
		assertEquals(5, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		String harbour = "\"Hello from the harbour!\"\n" + str(R.string.during, "Live: the city wakes up");
		String radio = "\"Love this radio.\"\n";
		String budget = "\"Great interview, thank you!\"\n" + str(R.string.during, "The city budget");
		String rows = rows(main, budget);
		// harbour found at index 0 or more, radio after it and budget after radio means all three
		// are present, newest first.
		assertTrue(rows, rows.indexOf(harbour) < rows.indexOf(radio) && rows.indexOf(radio) < rows.indexOf(budget) && rows.indexOf(harbour) >= 0);
		// A channel comment has no during line, so the next row's poster follows its text
		// directly.
		assertTrue(rows, rows.contains(radio + "Demo Listener, le "));
		assertFalse(rows, rows.contains("saxophone"));

		commentList(main).getChildAt(1).performClick();
		StartApp.settle();
		String detail = until(CommentJobsTest::dialogTexts, str(R.string.comment_detail_poster, "Julie"));
		assertTrue(detail, detail.contains("Love this radio."));
		// Splitting the during text formatted with "~" at "~" gives the words placed before the
		// broadcast name; their absence shows that a channel comment's detail has no during line.
		assertFalse(detail, detail.contains(str(R.string.during, "~").split("~")[0]));
	}

	@Test
	public void commentsTabShowsHelpWhenEmptyAndNoNetworkOffline() throws Exception {
		AbstractRadioActivity main = launch("PostAll", data -> data.put("comments", new JSONArray()));
		showCommentsTab(main);
		// An empty list shows only the help text.
		assertEquals(str(R.string.comment_help) + "\n", rows(main, str(R.string.comment_help)));

		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// No active network, then the connectivity broadcast the app listens for; the list is
		// replaced by the no-network message.
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		assertEquals(str(R.string.error_no_network) + "\n", rows(main, str(R.string.error_no_network)));
	}

	private static TextInputLayout layout(int id) {
		return (TextInputLayout) StartApp.dialog().findViewById(id);
	}

	@Test
	public void theCommentsTabButtonPostsOnTheLiveBroadcastAndRemembersThePseudo() throws Exception {
		AbstractRadioActivity main = launch("PostAll", null);
		showCommentsTab(main);
		View button = main.findViewById(R.id.button_floating);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		StartApp.settle();
		// From the Comments tab the dialog is titled with the broadcast live now.
		assertTrue(until(CommentJobsTest::dialogTexts, "Live").startsWith("Live: the city wakes up\n"));
		post("Tester", "Bonjour la ville");
		until(CommentJobsTest::toast, str(R.string.comment_sent));
		// Sending closes the dialog; the new comment appears above the harbour one, under the
		// pseudo typed.
		assertEquals(null, StartApp.dialog());
		String rows = rows(main, "\"Bonjour la ville\"\n" + str(R.string.during, "Live: the city wakes up"));
		assertTrue(rows, rows.startsWith("Tester, le "));
		assertTrue(rows, rows.indexOf("Bonjour la ville") < rows.indexOf("Hello from the harbour!"));

		button.performClick();
		// Reopening the dialog prefills the pseudo used last time.
		StartApp.waitFor(() -> StartApp.dialog() != null, 20000);
		assertEquals("Tester", ((EditText) StartApp.dialog().findViewById(R.id.comment_dialog_user)).getText().toString());
	}

	@Test
	public void withNothingLiveTheCommentGoesOnTheChannelAndEmptyFieldsAreRefused() throws Exception {
		// Broadcast 104 is moved to start at minute 600 in the server's data, so nothing is live
		// and the dialog is titled with the channel.
		AbstractRadioActivity main = launch("PostAll", data -> {
			JSONArray e = data.getJSONArray("elements");
			for (int i = 0; i < e.length(); i++)
				if (e.getJSONObject(i).getLong("bId") == 104)
					e.getJSONObject(i).put("startMin", 600);
		});
		showCommentsTab(main);
		main.findViewById(R.id.button_floating).performClick();
		StartApp.settle();
		assertTrue(until(CommentJobsTest::dialogTexts, "Teltetro").startsWith("Teltetro Main\n"));

		post("", "Bonjour");
		// An empty pseudo is refused on the user field.
		assertEquals(str(R.string.comment_error_no_pseudo), layout(R.id.comment_user_layout).getError().toString());
		post("Tester", "");
		// A filled pseudo clears that error while the empty text gets its own.
		assertEquals(null, layout(R.id.comment_user_layout).getError());
		assertEquals(str(R.string.comment_error_no_data), layout(R.id.comment_data_layout).getError().toString());
		// Blanks pass the dialog's check; the server refuses them.
		post("Tester", "   ");
		until(CommentJobsTest::toast, str(R.string.comment_error_unknown));

		main.findViewById(R.id.button_floating).performClick();
		StartApp.settle();
		post("Tester", "Sur la chaine");
		until(CommentJobsTest::toast, str(R.string.comment_sent));
		assertTrue(rows(main, "Sur la chaine").contains("Tester, le "));
		// With no broadcast, the new comment's text is followed directly by the next row's poster.
		assertTrue(rows(main, "Marco").contains("\"Sur la chaine\"\nMarco, le "));
	}

	@Test
	public void thePodcastScreenButtonPostsOnThePodcastWhileItPlays() throws Exception {
		// The launcher intent carries the link of broadcast 102, so the main screen opens its
		// podcast screen, which follow picks up.
		AbstractRadioActivity main = launch("PostAll", null, StartApp.launcherIntent().setData(Uri.parse("https://localhost/broadcast/102")));
		Activity podcast = StartApp.follow(main);
		StartApp.settle();
		View button = podcast.findViewById(R.id.button_comment);
		// Hidden until the podcast plays.
		assertEquals(View.GONE, button.getVisibility());
		podcast.findViewById(R.id.element_play).findViewById(R.id.play_button_podcast).performClick();
		StartApp.waitFor(() -> button.getVisibility() == View.VISIBLE, 20000);

		button.performClick();
		StartApp.settle();
		assertTrue(until(CommentJobsTest::dialogTexts, "Black").startsWith("Black holes\n"));
		post("Astro", "Fascinant");
		until(CommentJobsTest::toast, str(R.string.comment_sent));
		String rows = rows(main, "\"Fascinant\"\n" + str(R.string.during, "Black holes"));
		assertTrue(rows, rows.startsWith("Astro, le "));
	}

	@Test
	public void commentsOffHideTheTabAndTheBroadcastComments() throws Exception {
		AbstractRadioActivity main = launch("Off", null);
		assertEquals(4, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		// The live comment block is hidden too.
		assertEquals(View.GONE, main.findViewById(R.id.comments_layout).getVisibility());
	}

	@Test
	public void displayOnlyShowsCommentsWithoutAPostButton() throws Exception {
		AbstractRadioActivity main = launch("DisplayOnly", null);
		until(() -> StartApp.texts(main.findViewById(R.id.comments_layout)), "Hello from the harbour!");
		showCommentsTab(main);
		rows(main, "Love this radio.");
		// Comments are listed but no post button is offered.
		assertEquals(View.GONE, main.findViewById(R.id.button_floating).getVisibility());
	}

	@Test
	public void withPostAuthOnlyASignedInUserPostsAndUnderTheirName() throws Exception {
		AbstractRadioActivity main = launch("PostAuth", null);
		showCommentsTab(main);
		View button = main.findViewById(R.id.button_floating);
		// Under PostAuth no button until a user signs in.
		assertEquals(View.GONE, button.getVisibility());

		com.teltetro.android.auth.LoginActivity.show(null);
		// The request is peeked before follow takes it, so the login result can be handed back
		// under the same intent.
		Intent request = org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity login = StartApp.follow(main);
		((EditText) login.findViewById(R.id.login_activity_email)).setText("demo@localhost");
		((EditText) login.findViewById(R.id.login_activity_password)).setText("demo1234");
		login.findViewById(R.id.signin).performClick();
		StartApp.waitFor(login::isFinishing, 20000);
		org.robolectric.Shadows.shadowOf(main).receiveResult(request, org.robolectric.Shadows.shadowOf(login).getResultCode(),
				org.robolectric.Shadows.shadowOf(login).getResultIntent());
		StartApp.waitFor(() -> button.getVisibility() == View.VISIBLE, 20000);

		button.performClick();
		StartApp.waitFor(() -> StartApp.dialog() != null, 20000);
		EditText pseudo = StartApp.dialog().findViewById(R.id.comment_dialog_user);
		// Signed in, the pseudo is the user's name and cannot be edited.
		assertEquals("Demo Listener", pseudo.getText().toString());
		assertFalse(pseudo.isEnabled());
		post(null, "Signed comment");
		assertTrue(rows(main, "Signed comment").startsWith("Demo Listener, le "));
	}

	/** The answer of a Dao comment call: [0] the list, [1] the error. */
	private static Object[] ask(java.util.function.Consumer<com.teltetro.android.dao.VolleyListener<CommentList>> call) {
		// The listener writes into the array and waitFor polls until either slot is set.
		final Object[] got = new Object[2];
		call.accept(new com.teltetro.android.dao.VolleyListener<CommentList>() {
			@Override
			public void onResponse(CommentList list) {
				got[0] = list;
			}

			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				got[1] = error;
			}
		});
		StartApp.waitFor(() -> got[0] != null || got[1] != null, 20000);
		return got;
	}

	@Test
	public void daoCommentCallsReadTheCountAndTheListWithTheirOptionalParts() throws Exception {
		StubServer.Settings settings = new StubServer.Settings();
		// No app launch (a player service made here would outlive this test): only the stub's TLS files and trust.
		StubServer.trustStubCertificate(settings.tlsDir);
		// A server of its own answers what the platform's might: the list under "comment", fields left out.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(settings.tlsDir, "server.p12"))) {
			keys.load(in, StubServer.STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, StubServer.STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port on the loopback address; the key and password are those of the
		// stub's TLS files, so the trust set up above accepts this server.
		HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		final List<String> asked = new ArrayList<>();
		// One reply is taken per request, in order; a fifth request would find the deque empty and
		// remove would throw.
		final Deque<String> replies = new ArrayDeque<>(Arrays.asList("{\"count\":7}",
				"{\"count\":2,\"item\":[],\"comment\":[{\"commentId\":5,\"user\":\"@ann\",\"date\":1000,\"comment\":\"Hi\","
						+ "\"twitter\":{\"profileUrl\":\"https://img/ann\",\"url\":\"https://tw/5\"}},{\"commentId\":6,\"user\":\"Bob\",\"date\":2000}]}",
				"{\"item\":[{\"commentId\":1,\"user\":\"x\",\"date\":1}]}",
				"{\"count\":1,\"item\":[{\"commentId\":1,\"date\":1}]}"));
		http.createContext("/", ex -> {
			asked.add(ex.getRequestURI().toString());
			byte[] b = replies.remove().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			final RemoteConfig config = new RemoteConfig("localhost:" + http.getAddress().getPort());
			final Dao dao = DaoFactory.instance().getDao();
			final android.content.Context context = RuntimeEnvironment.getApplication();
			final ProgramElement shared = new ProgramElement();
			shared.setBroadcastId(12L);
			shared.setSourceBroadcastId(7L);

			// A size of 0 asks only for the count; the reply has no list, so the list is empty.
			CommentList count = (CommentList) ask(l -> dao.getChannelComments(context, config, 1, 0, 0, l))[0];
			assertEquals(7, count.getCount());
			assertTrue(count.getList().isEmpty());
			assertEquals("/ws/teltetro/services/mobile/json/comments?first=0&size=0&channelId=1&status=APPROVED", asked.get(0));

			CommentList list = (CommentList) ask(l -> dao.getBroadcastCommentNoAuth(config, shared, 0, 10, l))[0];
			// The query uses the source broadcast id 7, not the broadcast id 12.
			assertEquals("/ws/teltetro/services/mobile/json/comments?first=0&size=10&broadcastId=7&status=APPROVED", asked.get(1));
			assertEquals(2, list.getCount());
			// The list is read from "comment" although "item" is present and empty.
			Comment ann = list.getList().get(0), bob = list.getList().get(1);
			assertEquals("Hi", ann.getComment());
			assertEquals(1000, ann.getDate().getTime());
			assertEquals("https://tw/5", ann.twitter.url);
			// The twitter object's profileUrl ends up in profileImageUrl.
			assertEquals("https://img/ann", ann.twitter.profileImageUrl);
			// Fields left out take defaults: comment "", commenter id -1, broadcast NO_BROADCAST
			// and no twitter.
			assertEquals("", bob.getComment());
			assertEquals(-1, bob.getCommenterId());
			assertEquals(Comment.NO_BROADCAST, bob.getBroadcastId());
			assertEquals(null, bob.twitter);

			// The count and each comment's user are required.
			assertTrue(ask(l -> dao.getChannelComments(context, config, 1, 3, 1, l))[1] != null);
			assertTrue(ask(l -> dao.getBroadcastCommentNoAuth(config, shared, 0, 10, l))[1] != null);
		} finally {
			// In finally, so the server is stopped even when an assertion fails; 0 means no delay.
			http.stop(0);
		}
	}
}
