/*
 * Feeds audio-focus changes straight into the listener of the player service's last focus request,
 * then checks the live stream's volume and state. A transient, duckable loss drops the left volume
 * to 0.1 while staying in PLAYING_LIVE, and a gain brings it back to 1. A full loss returns the
 * machine to INIT with the player stopped, and the next gain restarts live with no tap.
 */
package com.teltetro.android;

import android.content.Context;
import android.media.AudioManager;

import com.teltetro.android.player.States;
import com.teltetro.android.player.TeltetroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app takes the audio focus for a while (live gets quiet), then for good (live stops), then gives it back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveAudioFocusTest extends LiveRadioBase {

	@Test
	public void audioFocusLossAndGain() throws Exception {
		open(null);
		waitState(States.PLAYING_LIVE);
		focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// 0.1 is checked with a 0.001 tolerance, as float volumes need.
		assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
		assertEquals(States.PLAYING_LIVE, state());
		focus(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

		focus(AudioManager.AUDIOFOCUS_LOSS);
		// INIT, not the STOPPED that a user stop gives, is what lets the next gain start live
		// again.
		assertEquals(States.INIT, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		focus(AudioManager.AUDIOFOCUS_GAIN);
		// waitState rather than settle, since restarting goes through preparation and delayed
		// player steps.
		waitState(States.PLAYING_LIVE);
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());
	}

	/** The system tells the app's focus listener of a change. */
	private static void focus(int change) {
		AudioManager audio = (AudioManager) StartApp.playerService().getSystemService(Context.AUDIO_SERVICE);
		// The shadow keeps the last AudioFocusRequest, so the service must already have asked for
		// focus, as it does once live plays, or there is no listener to call.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
		StartApp.settle();
	}
}
