package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.player.actions.PlayerActionResume;

/**
 * This state is built when the podcast audio is paused (by audio focus lost)
 * and the player should be restored when audiofocus is gained back.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 * @see StatePodcastPlayback
 */
public class StatePodcastPausedByFocus extends StatePodcastPlaybackPaused {

	public StatePodcastPausedByFocus(ProgramElement emissionPlayed) {
		super(emissionPlayed);
	}

	/**
	 * Only a focus-caused pause resumes automatically; a pause by the user stays paused when focus
	 * returns.
	 */
	@Override
	protected AbstractPlayerServiceState onAudioFocusGained(@NonNull StateMachine machine) {
		debug("Audiofocus gained, resuming podcast playback.");
		PlayerActionResume.resumeAudio(machine.service);
        try {
			return new StatePodcastPlayback(element);
		} finally {
        	// Posted in finally, so the refresh runs after the new state has been stored by the
        	// machine.
        	machine.postUpdateGui();
		}
	}

}
