/*
 * Makes the shadowed connectivity service report a disconnected Wi-Fi network before the app
 * starts. It then checks that the main screen's view switcher shows child 1.
 */
package com.teltetro.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ViewSwitcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupOfflineTest extends StartupJobs {

	/** Offline, the main screen shows the fallback view. */
	@Test
	public void offlineShowsFallback() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The state is set on the Robolectric shadow of ConnectivityManager before start(), so the
		// app finds no connection from its first look. start() still launches the stub server,
		// which shows that the fallback comes from connectivity and not from an unreachable
		// server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		AbstractRadioActivity main = start();
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.main_flipper)).getDisplayedChild());
	}
}
