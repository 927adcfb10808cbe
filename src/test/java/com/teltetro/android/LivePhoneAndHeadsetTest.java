/*
 * Changes the shadow TelephonyManager's call state, then sends the becoming-noisy broadcast,
 * checking live playback after each step. Ringing ducks the left volume to 0.1. Off-hook drops the
 * machine to INIT with the player stopped. Idle restarts live by itself. The noisy broadcast then
 * stops the player. Each step settles the main looper, so the service's listeners have run before
 * the asserts.
 */
package com.teltetro.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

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

/** A call rings (live gets quiet), is taken (live stops) and ends (live starts again); then the headset is unplugged. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LivePhoneAndHeadsetTest extends LiveRadioBase {

	@Test
	public void callsAndHeadsetInterruptLive() throws Exception {
		open(null);
		waitState(States.PLAYING_LIVE);
		call(TelephonyManager.CALL_STATE_RINGING);
		// The same 0.1 duck level as a transient audio-focus loss.
		assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(States.INIT, state());
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
		call(TelephonyManager.CALL_STATE_IDLE);
		// Polled with waitState, since the restart after idle goes through preparation.
		waitState(States.PLAYING_LIVE);
		assertTrue(TeltetroApplication.isMediaPlayerPlaying());

		// ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio is about to move
		// to the speaker, as on a headset unplug; only playing is checked afterwards.
		app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		StartApp.settle();
		assertFalse(TeltetroApplication.isMediaPlayerPlaying());
	}

	private static void call(int state) {
		TelephonyManager phone = (TelephonyManager) StartApp.playerService().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's setCallState also tells the phone-state listeners registered on this
		// manager, which is how the service learns of the call.
		shadowOf(phone).setCallState(state);
		StartApp.settle();
	}
}
