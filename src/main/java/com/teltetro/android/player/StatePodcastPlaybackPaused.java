/*
 * Holds a podcast whose audio is paused: its title is the R.string.paused text formatted with the
 * broadcast title, and audio focus loss leaves it unchanged. The button resumes audio and returns
 * a new StatePodcastPlayback for the same element; all other behaviour, including progress
 * publishing, comes from StatePodcastPlayback.
 */
package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.player.actions.PlayerActionResume;

/**
 * This class is built when a podcast playback is paused.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 * @see StatePodcastPlayback
 */
public class StatePodcastPlaybackPaused extends StatePodcastPlayback {

	/**
	 * Publishes PODCAST_PAUSED with this class's name as log tag while keeping the played element.
	 */
	public StatePodcastPlaybackPaused(ProgramElement emissionPlayed) {
		super(emissionPlayed, States.PODCAST_PAUSED,StatePodcastPlaybackPaused.class.getName());
	}

	@Override
	public String getTitle(@NonNull StateMachine machine) {
		return machine.service.getString(R.string.paused, getProgramElement().getBroadcastTitle());
	}

	@Override
	protected AbstractPlayerServiceState onAudioFocusLost(@NonNull StateMachine machine, boolean permanentLoss) {
		debug("Audiofocus lost, already paused. No change.");
		return this;
	}

	@Override
	public AbstractPlayerServiceState onButtonOnUI(@NonNull StateMachine machine) {
		debug("Resuming podcast playback...");
		PlayerActionResume.resumeAudio(machine.service);
        try {
			return new StatePodcastPlayback(element);
		} finally {
        	machine.postUpdateGui();
		}
	}

}
