package com.teltetro.android;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the lists, the element screens and podcast playback share: the server, the main screen on a
 * chosen channel, the tabs, their rows and what the user sees. The app keeps process-wide singletons, so each test
 * class holds one test and runs in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class ElementJobsBase {

	final StubServer.Settings settings = new StubServer.Settings();
	StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.server(settings);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Launches the app and picks the channel at {@code channel} in the chooser. */
	static AbstractRadioActivity open(int channel) {
		AbstractRadioActivity main = StartApp.launch(StartApp.launcherIntent());
		if (StartApp.dialog() instanceof MaterialDialog)
			StartApp.chooseInDialog(channel);
		StartApp.settle();
		return main;
	}

	/** Swipes the main screen to tab {@code page} and returns its fragment. */
	static Fragment tab(AbstractRadioActivity main, int page, Class<? extends Fragment> type) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		StartApp.settle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The rows of a list tab, in order, once they have loaded. */
	static List<View> rows(Fragment list) {
		RecyclerView rv = list.getView().findViewById(R.id.recycler_view);
		for (int pass = 0; pass < 2; pass++) {
			rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 720, 20000);
			StartApp.settle();
		}
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
			rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
		return rows;
	}

	/** The titles of the rows (what stands in their place when hidden), or the list's message. */
	static List<String> titles(Fragment list) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(list))
			titles.add(row.findViewById(R.id.bil_titre) == null ? text(row, R.id.description)
					: row.findViewById(R.id.bil_titre).getVisibility() == View.VISIBLE ? text(row, R.id.bil_titre) : text(row, R.id.bil_description));
		return titles;
	}

	/** The first view of {@code type} under {@code root}. */
	static View find(View root, Class<?> type) {
		if (type.isInstance(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Opens the search menu item of the current tab and types {@code words}. */
	static void search(AbstractRadioActivity main, int itemId, String words) {
		MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(words, false);
		StartApp.settle();
	}

	/** Cuts the network off or brings it back, and tells the app as the system does. */
	static void network(AbstractRadioActivity main, NetworkInfo info) {
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
	}

	static States state() {
		return TeltetroApplication.getInstance().getMachine().getState();
	}

	/** Lets {@code seconds} of device time pass (the media player plays on, delayed work runs). */
	static void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		StartApp.settle();
	}

	static void tap(View view) {
		view.performClick();
		StartApp.settle();
	}

	/** Waits until {@code shown} gives {@code expected}; fails showing what it gave last. */
	static void until(Supplier<Object> shown, Object expected) {
		try {
			StartApp.waitFor(() -> expected.equals(shown.get()), 20000);
		} catch (AssertionError timedOut) {
			assertEquals(expected, shown.get());
		}
	}

	static String dialogText() {
		return StartApp.dialog() == null ? "" : StartApp.texts(StartApp.dialog().getWindow().getDecorView());
	}
}
