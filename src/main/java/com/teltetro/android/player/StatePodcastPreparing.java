/*
 * Player state held while a podcast is being prepared. It reports itself as preparing and not
 * live, and it publishes a buffering title with no music. When preparation completes, it moves to
 * a new StatePodcastPlayback for the same element. A lost authentication or a UI button press
 * stops audio through the application and falls back to StateMachine.STATE_INIT; an early playback
 * completion falls back to it too, without stopping audio. Active-broadcast and no-channel events
 * leave the state unchanged.
 */
package com.teltetro.android.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.AbstractCommentView;
import com.teltetro.android.ui.comment.PostBroadcastCommentDialog;

/*package local*/ class StatePodcastPreparing extends AbstractPlayerServiceState {
	StatePodcastPreparing(@NonNull ProgramElement element) {
		super(element, States.PREPARING_PODCAST, StatePodcastPreparing.class.getName());
	}

	@Override
	public String getTitle(StateMachine machine) {
		// The title comes from the application context, so the machine argument plays no part in
		// it; the broadcast title fills the buffering string's format argument.
		Context context = TeltetroApplication.getInstance();
		return context.getString(R.string.buffering, getProgramElement().getBroadcastTitle());
	}

	@Override
	/*package local*/ Boolean isLive() {
		return false;
	}

	@Override
	/*package local*/ AbstractPlayerServiceState onAuthenticationChange(@NonNull StateMachine machine, @NonNull RemoteConfig conf, AuthData auth, boolean authenticated) {
		if (authenticated)
			return this;
		else {
			TeltetroApplication.getInstance().stopAudio();
			return StateMachine.STATE_INIT;
		}
	}

	@Override
	public AbstractPlayerServiceState onButtonOnUI(StateMachine machine) {
		debug("Canceling podcast %s preparation...", element);
		TeltetroApplication.getInstance().stopAudio();
		// The finally block runs after STATE_INIT has been read but before the value reaches the
		// caller, so listeners hear of the change first.
		try {
			return StateMachine.STATE_INIT;
		} finally {
			Listeners.instance().notifyMusicChanged();
		}
	}

	@Override
	protected AbstractPlayerServiceState onActiveBroadcast(StateMachine machine, ProgramElement broadcast) {
		return this;
	}

	@Override
	public AbstractPlayerServiceState onPlaybackCompletedOnUI(StateMachine machine) {
		warn("'onPlaybackCompleted' playback %s completed while preparing !!!", element);
		return StateMachine.STATE_INIT;
	}

	@Override
	public AbstractPlayerServiceState onPreparationCompletedOnUI(StateMachine machine) {
		debug("Podcast %s  preparation completed", element);
		return new StatePodcastPlayback(element);
	}

	@Override
	protected AbstractPlayerServiceState onNoChannelOnUI(StateMachine machine) {
		return this;
	}

	@Override
	public void popUpCommentDialog(StateMachine machine, FragmentActivity activity, AbstractCommentView<?> commentView) {
		if (activity == null) {
			Ln.w("Unable to post comment : no activity");
			return;
		}
		PostBroadcastCommentDialog.show(activity, element, commentView);
	}

	@Override
	/*package local*/ void publishState(StateMachine machine) {
		Listeners.instance().notifyNoMusic(getTitle(machine));
	}

	@Override
	/*package local*/ boolean isPreparing() {
		return true;
	}


}
