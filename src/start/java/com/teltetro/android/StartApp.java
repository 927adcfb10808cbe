package com.teltetro.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.base.SplashActivity;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.event.WorkingStateListener;
import com.teltetro.android.player.PlayerService;
import com.teltetro.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, done here by Robolectric as Android does it on a device: it launches the
 * launcher activity from the manifest's intent, follows the activities the app starts, idles the main
 * looper while the app works, gives the media player the stream the device would play and trusts the
 * server's certificate. Everything else runs through the app's own classes.
 * <p>
 * Run it with {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}: it starts the
 * stubs/ server (or uses the one running), opens the main screen, saves target/start.png and prints the
 * texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private static boolean working;
	private static ServiceController<PlayerService> playerService;
	private static int startId;

	/** Starts the stubs/ server unless one is running already; returns null then. */
	public static StubServer server(StubServer.Settings settings) throws Exception {
		StubServer server = null;
		try (Socket ignored = new Socket("localhost", settings.port)) {
			System.out.println("[start] using the server running on port " + settings.port);
		} catch (java.io.IOException notRunning) {
			server = StubServer.start(settings);
		}
		StubServer.trustStubCertificate(settings.tlsDir);
		device();
		return server;
	}

	/**
	 * The device's part: the media player plays any stream or file it is given, a stream prepared at the next
	 * turn of the main looper (the looper's clock moves only with frames, so a delay could leave it preparing
	 * once the screen is still), and the system runs the player service that the app starts and binds.
	 */
	static void device() {
		Application app = RuntimeEnvironment.getApplication();
		playerService = Robolectric.buildService(PlayerService.class).create();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				playerService.get().onBind(new Intent()));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
				source.toString().contains("/stream/") ? new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0)
						: new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 50));
		WorkIndicator.instance().addListener(new WorkingStateListener() {
			@Override
			public void onEvent(boolean state) {
				working = state;
			}
		});
	}

	/**
	 * Ends a test's run as the system ends the app's process: the activities still open are paused,
	 * stopped and destroyed and the player service is destroyed, so their GUI tasks and listeners
	 * (process-wide singletons here, where one JVM runs a class's tests) don't feed the next test.
	 */
	public static void end() {
		for (ActivityController<? extends Activity> c : new java.util.ArrayList<>(CONTROLLERS.values()))
			for (Runnable step : new Runnable[] { c::pause, c::stop, c::destroy })
				try {
					step.run();
				} catch (RuntimeException alreadyThere) {
					// the test itself took it past that step
				}
		CONTROLLERS.clear();
		if (playerService != null)
			playerService.destroy();
		idle();
		playerService = null;
	}

	/** The player service the system runs for the app. */
	public static PlayerService<?> playerService() {
		return playerService.get();
	}

	/** Launches the app as the launcher does and follows the splash to the main screen. */
	public static AbstractRadioActivity launch(Intent intent) {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		Activity splash = controller.get();
		CONTROLLERS.put(splash, controller);
		Intent next = Shadows.shadowOf(splash).peekNextStartedActivityForResult().intent;
		// NEW_TASK: the result comes back cancelled at once.
		Shadows.shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
		AbstractRadioActivity main = (AbstractRadioActivity) follow(splash);
		settle();
		return main;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.teltetro.android", SplashActivity.class.getName());
	}

	/** The controllers of the activities follow() started: tests pause, resume and destroy them as the system does. */
	public static final java.util.Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new java.util.WeakHashMap<>();

	/** Starts the activity that {@code from} asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(clazz, next).setup();
			CONTROLLERS.put(c.get(), c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, and hands the player service what the app started, as the system does. */
	static void idle() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		while (true) {
			for (Intent i; (i = app.getNextStartedService()) != null; )
				if (PlayerService.class.getName().equals(i.getComponent().getClassName()))
					playerService.withIntent(i).startCommand(0, ++startId);
			for (Intent i; (i = app.getNextStoppedService()) != null; )
				if (PlayerService.class.getName().equals(i.getComponent().getClassName()))
					playerService.destroy();
			if (looper.isIdle())
				return;
			// One message at a time: as on a device, a started service gets its command before the app's next message.
			looper.runOneTask();
		}
	}

	/** Runs the main looper until {@code done} holds, or fails after the timeout. */
	public static void waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			sleep(20);
		}
	}

	/** Runs the main looper until no request is in flight and nothing is left to run. */
	public static void settle() {
		long end = System.currentTimeMillis() + 15000, quiet = 0;
		while (quiet < 600 && System.currentTimeMillis() < end) {
			idle();
			quiet = working ? 0 : quiet + 20;
			sleep(20);
		}
		idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The dialog on screen, if any. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps row {@code index} of the list dialog on screen. */
	public static void chooseInDialog(int index) {
		RecyclerView list = ((MaterialDialog) dialog()).getRecyclerView();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		settle();
	}

	/** Saves a picture of a window's views as a PNG. */
	public static void picture(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the visible views under {@code view}, one a line. */
	public static String texts(View view) {
		StringBuilder b = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				b.append(texts(((ViewGroup) view).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void start() throws Exception {
		StubServer server = server(StubServer.Settings.fromSystemProperties());
		try {
			AbstractRadioActivity main = launch(launcherIntent());
			if (dialog() instanceof MaterialDialog) {
				System.out.println("[start] channel choice:\n" + texts(dialog().getWindow().getDecorView()));
				chooseInDialog(0);
			}
			settle();
			View screen = main.getWindow().getDecorView();
			File png = new File("target/start.png");
			picture(screen, png);
			System.out.println("[start] main screen saved in " + png.getAbsolutePath() + "; its texts:\n" + texts(screen));
			if (dialog() != null)
				System.out.println("[start] dialog on screen:\n" + texts(dialog().getWindow().getDecorView()));
			main.getNavigation().onHomePressed();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			picture(screen, new File("target/start-drawer.png"));
			System.out.println("[start] drawer saved in target/start-drawer.png");
		} finally {
			if (server != null)
				server.stop();
		}
	}
}
