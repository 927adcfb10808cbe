/*
 * Handles a podcast while its audio plays and serves as the base for the paused variants, which
 * reuse it through the three-argument constructor. The button and a permanent focus loss pause the
 * audio and return a new paused state for the same element, while a transient loss only lowers the
 * volume. Losing access stops playback through the machine, completion goes back to STATE_INIT,
 * and live-broadcast or no-channel events leave the state unchanged. Progress reaches listeners
 * through publishState, which reads the media player position and playing flag and stores elapsed
 * for comments; onBufferingUpdate adds the buffered position.
 */
package com.teltetro.android.player;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.actions.PlayerActionPause;
import com.teltetro.android.player.actions.PlayerActionSeek;
import com.teltetro.android.player.actions.PlayerActionVolumeDown;
import com.teltetro.android.player.actions.PlayerActionVolumeNormal;
import com.teltetro.android.ui.AbstractCommentView;
import com.teltetro.android.ui.comment.PostBroadcastCommentDialog;
import com.teltetro.android.ui.dialog.EndOfPodcastDialog;

/**
 * This class is created when a podcast playback is playing.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 */
class StatePodcastPlayback extends AbstractPlayerServiceState {

	/**
	 * Default podcast state, published as PLAYING_PODCAST with this class's name as log tag.
	 */
	StatePodcastPlayback(ProgramElement emissionPlayed) {
		this(emissionPlayed, States.PLAYING_PODCAST,StatePodcastPlayback.class.getName());
	}

	/**
	 * Lets subclasses reuse the podcast behaviour with their own enum value and log tag.
	 */
	StatePodcastPlayback(ProgramElement emissionPlayed, States current, String tag) {
		super(emissionPlayed, current, tag);
	}
	@Override
	public String getTitle(@NonNull StateMachine machine) {
		return getProgramElement().getBroadcastTitle();
	}

	@Override
	Boolean isLive() {
		return false;
	}

	/**
	 * Undoes the volume drop made on a transient focus loss; the state itself does not change.
	 */
	@Override
	protected AbstractPlayerServiceState onAudioFocusGained(@NonNull StateMachine machine) {
		debug("Audiofocus gained, restore volume.");
		PlayerActionVolumeNormal.volumeNormal(TeltetroApplication.getInstance());
		return this;
	}

	/**
	 * A permanent loss pauses audio and moves to StatePodcastPausedByFocus, which resumes on focus
	 * gain, with a GUI refresh posted after the new state is built; a transient loss only calls
	 * volumeDown and keeps this state.
	 */
	@Override
	protected AbstractPlayerServiceState onAudioFocusLost(@NonNull StateMachine machine, boolean permanentLoss) {
		if (permanentLoss) {
			debug("Audiofocus lost, playback should be paused.");
			PlayerActionPause.pauseAudio(machine.service);
			try {
				return new StatePodcastPausedByFocus(getProgramElement());
			} finally {
				machine.postUpdateGui();
			}
		}
		debug("Audiofocus lost, but no need to stop playback. Decreasing volume.");
		PlayerActionVolumeDown.volumeDown(TeltetroApplication.getInstance());
		return this;
	}

	/**
	 * With canAccess false the machine stops audio and this returns STATE_STOPPED; otherwise
	 * playback continues.
	 */
	@Override
	AbstractPlayerServiceState onAuthenticationChange(@NonNull StateMachine machine, @NonNull RemoteConfig config,
	                                                  AuthData authData, boolean canAccess) {
		if (!canAccess) {
			return machine.stopPlayback();
		}
		return this;
	}

	/**
	 * The int percent is widened to long before the multiplication, so for example 50 percent of a
	 * duration of 600000 gives 50 * 600000 / 100 = 300000 without int overflow. The result is then
	 * narrowed with intValue and published at once.
	 */
	@Override
	public void onBufferingUpdate(@NonNull StateMachine machine, int bufferProgress) {
		long duration = getProgramElement().getDuration().longValue();
		bufferPosition = Long.valueOf(bufferProgress * duration / 100L).intValue();
		publishState(machine);
	}

	/**
	 * Pauses the audio and returns a paused state for the same element; the finally block posts
	 * the GUI refresh after that state is created.
	 */
	@Override
	public AbstractPlayerServiceState onButtonOnUI(@NonNull StateMachine machine) {
		debug("Pausing podcast playback...");
		PlayerActionPause.pauseAudio(machine.service);
        try {
			return new StatePodcastPlaybackPaused(element);
		} finally {
        	machine.postUpdateGui();
		}
	}

	/**
	 * Synchronized on this state object, not on the machine; it records the title through the base
	 * class and then publishes progress straight away.
	 */
	@Override
	public synchronized void onIcecastMetadata(@NonNull StateMachine machine, String title) {
		super.onIcecastMetadata(machine, title);
		publishState(machine);
	}

	/**
	 * A failure to show the end-of-podcast dialog is logged and does not prevent the return to
	 * STATE_INIT.
	 */
	@Override
	public AbstractPlayerServiceState onPlaybackCompletedOnUI(@NonNull StateMachine machine) {
		debug("Podcast playback completed. showing end of playback dialog");
		try {
			EndOfPodcastDialog.show(TeltetroApplication.getInstance().getCurrentActivity());
		} catch (Exception ex) {
			Ln.e(ex, "Error showing podcast dialog:");
		}
		return StateMachine.STATE_INIT;
	}

	@Override
	public AbstractPlayerServiceState onPreparationCompletedOnUI(@NonNull StateMachine machine) {
		warn("'onPreparationCompleted' event ignored");
		return this;
	}

	/**
	 * Without an activity it only logs and returns; otherwise the dialog is opened for the played
	 * element and refreshes the given view.
	 */
	@Override
	public void popUpCommentDialog(@NonNull StateMachine machine, FragmentActivity activity,
	                               AbstractCommentView<?> commentViewToRefresh) {
		if (activity == null) {
			Ln.w("Unable to post comment : no activity");
			return;
		}
		Ln.v("Poping up podcast %d comment dialog", element.getPodcastId());
		PostBroadcastCommentDialog.show(activity, element, commentViewToRefresh);
	}

	/**
	 * Refreshes elapsed from the media player on every publish; StateMachine.postComment sends
	 * this value, so it is only as fresh as the last publish.
	 */
	@Override
	void publishState(@NonNull StateMachine machine) {
		elapsed = TeltetroApplication.getMediaPlayerPosition();
		int duration = getProgramElement().getDuration().intValue();
		boolean isPlaying = TeltetroApplication.isMediaPlayerPlaying();
		Listeners.instance().notifyOnMediaProgress(
				duration, elapsed, bufferPosition,isPlaying, getTitle(machine), getProgramElement().getPodcastId());
	}

	@Override
	void seekTo(@NonNull StateMachine machine, int position) {
		PlayerActionSeek.seekTo(machine.service, position);
	}

	/**
	 * Goes back through machine.seekTo, which calls seekTo below and posts a GUI refresh, so the
	 * seek reaches the player while the state stays the same.
	 */
	@Override
	protected AbstractPlayerServiceState seekToOnUI(@NonNull StateMachine machine, int position) {
		debug("seeking to position " + position);
		machine.seekTo(position);
		return this;
	}

	@Override
	protected AbstractPlayerServiceState onActiveBroadcast(@NonNull StateMachine machine, ProgramElement emission) {
		// we have a podcast playing, nothing changes on active emission
		return this;
	}

	@Override
	protected AbstractPlayerServiceState onNoChannelOnUI(@NonNull StateMachine machine) {
		return this;
	}

}
