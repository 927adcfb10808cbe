package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.KeyAuthActivity;
import com.teltetro.android.bo.User;
import com.teltetro.android.base.SplashActivity;
import com.teltetro.android.navigation.NavigationListUserModel;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the account tests share: the stubs/ server of the test, and the steps of the user and of the
 * system (opening the activity the app asked for, giving a finished one's result back, links,
 * the drawer, the picture picker). Each test class runs in its own process, as the app's singletons
 * want.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AccountSteps {

	static final long WAIT = 20000;

	StubServer server;
	AbstractRadioActivity main;

	@Before
	public void startServer() throws Exception {
		server = StartApp.server(new StubServer.Settings());
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Launches the app and picks the first channel if it asks. */
	void start() {
		main = StartApp.launch(StartApp.launcherIntent());
		chooseChannel();
	}

	/** The demo account, signed in on an earlier run: its credentials are stored before the app starts. */
	static void storeDemoCredentials() {
		AuthData stored = AuthData.load(TeltetroApplication.getInstance());
		stored.user = new User();
		stored.user.setUserId(1);
		stored.login = "demo@localhost";
		stored.password = "demo1234";
		stored.saveOrUpdate(TeltetroApplication.getInstance());
	}

	/** The session's last contact goes eleven minutes back, past the ten after which the app renews it. */
	void elevenMinutesPass() {
		AuthData data = AuthData.load(main);
		data.contactTimestamp -= 11 * 60_000;
		data.saveOrUpdate(main);
	}

	void chooseChannel() {
		StartApp.settle();
		if (StartApp.dialog() instanceof MaterialDialog && ((MaterialDialog) StartApp.dialog()).getRecyclerView() != null)
			StartApp.chooseInDialog(0);
	}

	static String str(int id) {
		return TeltetroApplication.getInstance().getString(id);
	}

	static ActivityController<? extends Activity> controller(Activity a) {
		return StartApp.CONTROLLERS.get(a);
	}

	/** Opens the activity {@code from} asked for; {@code from} goes to the background as on a device. */
	static Activity open(Activity from) {
		StartApp.settle();
		controller(from).pause();
		Activity next = StartApp.follow(from);
		controller(from).stop();
		StartApp.settle();
		return next;
	}

	/** The finished {@code done} leaves the screen: its result goes to {@code caller}, which comes back. */
	static void back(Activity caller, Activity done, boolean forResult) {
		assertTrue(done.isFinishing());
		controller(done).pause();
		if (forResult)
			shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		if (!caller.isFinishing())
			controller(caller).restart().resume();
		controller(done).stop().destroy();
		StartApp.settle();
	}

	/** The user leaves the app for a while and comes back. */
	static void pauseAndResume(Activity a) {
		controller(a).pause().stop();
		StartApp.settle();
		controller(a).restart().resume();
		StartApp.settle();
	}

	/** A link tapped elsewhere: the splash forwards it to the running main screen (singleTask). */
	void openLink(String url) {
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		controller(main).newIntent(shadowOf(splash).getNextStartedActivity());
		StartApp.settle();
	}

	/** The link starting with {@code prefix} in the last mail of the server. */
	String link(String prefix) {
		Matcher m = Pattern.compile(Pattern.quote(prefix) + "\\S+").matcher(String.valueOf(server.lastMail()));
		assertTrue(server.lastMail(), m.find());
		return m.group();
	}

	private static int drawerIndex(ListView list, Class<?> row) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row.isInstance(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("no drawer row " + row.getSimpleName());
	}

	String drawerTitle() {
		ListView list = main.findViewById(R.id.left_drawer);
		return ((NavigationListUserModel) list.getAdapter().getItem(drawerIndex(list, NavigationListUserModel.class))).getTitle();
	}

	void drawer(Class<?> row) {
		drawer(main, row);
	}

	/** Taps the drawer row of that class. */
	static void drawer(Activity a, Class<?> row) {
		ListView list = a.findViewById(R.id.left_drawer);
		int i = drawerIndex(list, row);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		StartApp.settle();
	}

	/** The picture the drawer's user row shows. */
	Bitmap drawerAvatar() {
		ListView list = main.findViewById(R.id.left_drawer);
		ImageView icon = list.getAdapter().getView(drawerIndex(list, NavigationListUserModel.class), null, list).findViewById(R.id.navigation_item_icon);
		StartApp.settle();
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	static Bitmap picture(Activity a, int image) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(image)).getDrawable()).getBitmap();
	}

	static void menu(Activity a, int item) {
		StartApp.settle();
		assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
	}

	static void type(Activity a, int field, String text) {
		type(a.getWindow().getDecorView(), field, text);
	}

	static void type(View root, int field, String text) {
		((EditText) root.findViewById(field)).setText(text);
	}

	static String text(Activity a, int field) {
		return ((EditText) a.findViewById(field)).getText().toString();
	}

	static String error(Activity a, int layout) {
		return error(a.getWindow().getDecorView(), layout);
	}

	static String error(View root, int layout) {
		CharSequence e = ((TextInputLayout) root.findViewById(layout)).getError();
		return e == null ? null : e.toString();
	}

	/** The texts of the dialogs on screen. */
	static String dialogText() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				b.append(StartApp.texts(d.getWindow().getDecorView()));
		return b.toString();
	}

	static DialogFragment fragmentDialog(Activity a, Class<?> dialog) {
		return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(dialog.getSimpleName());
	}

	/** Signs in on the login screen the app opened and goes back to the main screen. */
	void signIn(Activity login, String password) {
		type(login, R.id.login_activity_email, "demo@localhost");
		type(login, R.id.login_activity_password, password);
		login.findViewById(R.id.signin).performClick();
		StartApp.settle();
		back(main, login, true);
	}

	/**
	 * The picker the app asked for returns an 800x600 picture, as a gallery app would; the crop
	 * activity the app then starts runs and its result comes back. Returns the picture the app got.
	 */
	static Bitmap pickAndCrop(Activity a) throws Exception {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(a.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Activity crop = StartApp.follow(a);
		assertTrue(crop.isFinishing());
		Intent result = shadowOf(crop).getResultIntent();
		shadowOf(a).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), result);
		StartApp.settle();
		try (FileInputStream in = new FileInputStream(CropImage.getActivityResult(result).getUri().getPath())) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
