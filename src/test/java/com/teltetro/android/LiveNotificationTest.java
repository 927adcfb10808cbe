/*
 * Checks the player service's media notification while live plays. Its content intent opens
 * AbstractRadioActivity. Pause and play, sent through the framework MediaSession behind the
 * service's compat session, stop and resume the player. Sending the notification's first action
 * moves the machine to STOPPED, stops the player and removes the notification. session() reaches
 * the private mediaSession field and the hidden dispatch methods by reflection, so renaming that
 * field breaks the test.
 */
package com.teltetro.android;

import android.app.Notification;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;

import com.teltetro.android.player.PlayerService;
import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media notification, its stop action, and the media session's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveNotificationTest extends LiveRadioBase {

	@Test
	public void notificationAndMediaSessionControlLive() throws Exception {
		open(null);
		waitState(States.PLAYING_LIVE);
		// The notification with id 101 is posted after playback starts, so the test polls for up
		// to 10 s.
		StartApp.waitFor(() -> notification() != null, 10000);
		Notification n = notification();
		// The shadow of the PendingIntent gives back the Intent it wraps, whose component must be
		// the main screen's class.
		assertEquals(AbstractRadioActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		session("dispatchPause");
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		session("dispatchPlay");
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());

		// The system starts the service with the action's intent.
		notification().actions[0].actionIntent.send();
		// Settling runs the service start that sending the action's PendingIntent queued.
		StartApp.settle();
		assertEquals(States.STOPPED, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		// Unlike pause, the stop action also takes the notification away.
		assertNull(notification());
	}

	/** What the system does when a controller (lock screen, headset) sends the session a command. */
	private static void session(String command) throws Exception {
		Field f = PlayerService.class.getDeclaredField("mediaSession");
		f.setAccessible(true);
		// getMediaSession returns the framework session as an Object; the dispatch methods exist
		// only on that framework class.
		MediaSession session = (MediaSession) ((MediaSessionCompat) f.get(StartApp.playerService())).getMediaSession();
		// dispatchPause and dispatchPlay take a RemoteUserInfo naming the controller that sent the
		// command.
		Method m = MediaSession.class.getDeclaredMethod(command, MediaSessionManager.RemoteUserInfo.class);
		m.setAccessible(true);
		// The sender is given as the system UI package with pid and uid 0, as a lock-screen
		// control would be.
		m.invoke(session, new MediaSessionManager.RemoteUserInfo("com.android.systemui", 0, 0));
		StartApp.settle();
	}
}
