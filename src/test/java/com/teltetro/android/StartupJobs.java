package com.teltetro.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start-up job tests share. Each test has a class of its own: the app's
 * singletons live as long as the test JVM, which the build forks per class.
 */
abstract class StartupJobs {

	private StubServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The stubs/ data, plus a members-only (gfu) channel, a comment-thread channel and a private
	 * broadcast (no title, emission or host); or with its first channel alone.
	 */
	static File data(boolean oneChannel) throws Exception {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
		JSONArray channels = d.getJSONArray("channels");
		if (oneChannel) {
			d.put("channels", new JSONArray().put(channels.get(0)));
		} else {
			channels.put(new JSONObject().put("channelId", 3).put("name", "Teltetro Members").put("nature", "gfu").put("mount", "members"));
			channels.put(new JSONObject().put("channelId", 4).put("name", "Teltetro Talkback").put("nature", "commentThread").put("mount", "talk"));
			d.getJSONArray("elements").put(new JSONObject().put("bId", 109).put("cId", 1).put("startMin", -3000).put("minutes", 60));
		}
		File f = File.createTempFile("data", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	AbstractRadioActivity start(StubServer.Settings settings, Intent intent) throws Exception {
		server = StartApp.server(settings);
		return StartApp.launch(intent);
	}

	AbstractRadioActivity start() throws Exception {
		StubServer.Settings s = new StubServer.Settings();
		s.dataFile = data(false);
		return start(s, StartApp.launcherIntent());
	}

	static List<String> items(MaterialDialog dialog) {
		List<String> l = new ArrayList<>();
		for (CharSequence c : dialog.getItems())
			l.add(c.toString());
		return l;
	}

	static String title(AbstractRadioActivity main) {
		return String.valueOf(main.getSupportActionBar().getTitle());
	}

	static String stream() {
		return StartApp.playerService().getContent().url;
	}

	static States state() {
		return TeltetroApplication.getInstance().getMachine().getState();
	}

	static void toast(String text) {
		StartApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	static void waitLive() {
		StartApp.waitFor(() -> state() == States.PLAYING_LIVE, 60000);
	}

	/** The address of the image the drawer's header row shows (Volley keeps it private). */
	static String logo(ListView drawer) {
		try {
			java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl");
			url.setAccessible(true);
			return drawer.getChildCount() == 0 ? "" : String.valueOf(url.get(drawer.getChildAt(0).findViewById(R.id.logo)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws frames, as the device does while the drawer slides, until {@code done} holds. */
	static void frames(AbstractRadioActivity main, BooleanSupplier done) {
		View screen = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		StartApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
			return done.getAsBoolean();
		}, 30000);
	}
}
