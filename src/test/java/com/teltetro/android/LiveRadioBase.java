package com.teltetro.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.teltetro.android.player.PlayerService;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.live.LiveFragment;
import com.teltetro.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the live radio tests share: the server on the data a test needs, channel 1 chosen on an earlier run, the main
 * screen, and what the user sees and hears. Each test class runs in its own JVM, so each opens the app once.
 */
abstract class LiveRadioBase {

	interface Edit {
		void apply(JSONObject data) throws Exception;
	}

	/** What the Icecast server says channel 1 plays, in turn. */
	static final List<String> SONGS = Arrays.asList("Teltetro Jingle - Morning Edition", "Clara Vey - Open Windows",
			"The Lanterns - City Lights");

	StubServer server;
	AbstractRadioActivity main;
	/** The states the player bar was told of, in order. */
	final List<States> states = new ArrayList<>();

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	static TeltetroApplication<?> app() {
		return TeltetroApplication.getInstance();
	}

	/** Starts the server on data.json as {@code edit} changes it and opens the main screen. */
	AbstractRadioActivity open(Edit edit) throws Exception {
		StubServer.Settings settings = new StubServer.Settings();
		if (edit != null) {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(settings.dataFile.toPath()), StandardCharsets.UTF_8));
			edit.apply(data);
			settings.dataFile = File.createTempFile("data", ".json");
			settings.dataFile.deleteOnExit();
			Files.write(settings.dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		}
		server = StartApp.server(settings);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("PREF_CHANNELS", 1).commit();
		app().addStateChangeListener(states::add);
		return main = StartApp.launch(StartApp.launcherIntent());
	}

	static JSONObject element(JSONObject data, long id) throws Exception {
		JSONArray all = data.getJSONArray("elements");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getLong("bId") == id)
				return all.getJSONObject(i);
		throw new IllegalArgumentException("no element " + id);
	}

	static States state() {
		return app().getMachine().getState();
	}

	/** The main looper's clock moves with the wait, as a device's does: a delayed step of the player is not left pending. */
	void waitState(States state) {
		StartApp.waitFor(() -> {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			return state() == state;
		}, 60000);
	}

	void waitText(int id, String text) {
		StartApp.waitFor(() -> text.equals(text(id)), 30000);
	}

	/** Waits for the player bar to show the song playing. */
	void waitSong() {
		StartApp.waitFor(() -> text(R.id.player_text) != null
				&& SONGS.stream().anyMatch(s -> s.toUpperCase().equals(text(R.id.player_text))), 30000);
	}

	/** The text of a view of the main screen, or null when it is not shown. */
	String text(int id) {
		View v = main.findViewById(id);
		return v.isShown() ? ((TextView) v).getText().toString() : null;
	}

	/** The Live tab's view. */
	View liveTab() {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof LiveFragment)
				return f.getView();
		throw new AssertionError("no Live tab");
	}

	String liveText(int id) {
		View v = liveTab().findViewById(id);
		return v.isShown() ? ((TextView) v).getText().toString() : null;
	}

	/** The player's media notification, or null. */
	static Notification notification() {
		return Shadows.shadowOf((NotificationManager) StartApp.playerService().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(101);
	}

	/** The media player the device plays the stream with. */
	static MediaPlayer mediaPlayer() throws Exception {
		Field f = PlayerService.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(StartApp.playerService());
	}

	static String string(int id, Object... args) {
		return app().getString(id, args);
	}
}
