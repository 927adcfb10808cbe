package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.actions.PlayerActionVolumeDown;
import com.teltetro.android.player.actions.PlayerActionVolumeNormal;

/**
 * State while the live stream is playing.
 */
class StateLivePlayback extends AbstractPlayerServiceState {
    /**
     * Last active broadcast element, kept so the listen analytics event is sent only when the
     * element changes.
     */
    private ProgramElement active=null;
    StateLivePlayback(){
        super(States.PLAYING_LIVE, StateLivePlayback.class.getName());
    }
    @Override
    public String getTitle(final StateMachine context) {
        ProgramElement playedElement = context.getPlayedElement();
        // Falls back to the inherited icecastMetadata when no program element is known.
        if (playedElement == null)
            return icecastMetadata;
        return playedElement.getBroadcastTitle();
    }

    @Override
    Boolean isLive() {
        return true;
    }

    @Override
    protected AbstractPlayerServiceState onActiveBroadcast(final StateMachine context, final ProgramElement element) {
        if (element != null && element.isPrivate()) {
            Ln.v("onActiveBroadcast : current active element is private");
            TeltetroApplication.getInstance().stopAudio();
            return StateMachine.STATE_NOT_ALLOWED;
        }
        // A listen event is sent once per distinct element. A null element clears active without
        // an event, so the next non-null element counts as new.
        boolean newActive = (active == null || !active.equals(element));
        active = element;
        //Listen broadcast !
        if(newActive && active != null)
            AnalyticHelper.instance().sendListenBroadcast(TeltetroApplication.getInstance(), active);
        return this;
    }

    @Override
    protected AbstractPlayerServiceState onAudioFocusGained(@NonNull StateMachine context) {
        Ln.i("Audiofocus gained, restore volume.");
        PlayerActionVolumeNormal.volumeNormal(TeltetroApplication.getInstance());
        return this;
    }

    @Override
    protected AbstractPlayerServiceState onAudioFocusLost(@NonNull StateMachine context, boolean shouldStop) {
        if (shouldStop) {
            Ln.i("Audiofocus lost, playback should be stop.");
            context.stopIcecastRetrieval();
            context.stopPlayback();
            // Returns the restartable idle state rather than STATE_INIT, so that regaining audio
            // focus resumes live playback.
            return new StateInitRestartable();
        } else {
            Ln.d("Audiofocus lost, but no need to stop playback. Decreasing volume.");
            PlayerActionVolumeDown.volumeDown(TeltetroApplication.getInstance());
            return this;
        }
    }
    @Override
    AbstractPlayerServiceState onAuthenticationChange(final StateMachine context, @NonNull RemoteConfig config, AuthData authData, boolean isAuthenticated) {
        // Gaining authentication, as in StateLivePreparing, and losing it both force a restart of
        // live playback: after a loss, its channel request meets the listener limit
        // (STATE_MAX_HEARING) or a mandatory sign-in.
        Ln.v("FORCING PLAYBACK RESTART !");
        context.stopIcecastRetrieval();
        return context.prepareLivePlaybackOnCurrentChannelUI(true);
    }

    @Override
    public AbstractPlayerServiceState onButtonOnUI(final StateMachine context) {
        debug("stopping live playback...");
        context.stopIcecastRetrieval();
        // The next state is whatever stopPlayback returns.
        return context.stopPlayback();
    }

    @Override
    public synchronized void onIcecastMetadata(final StateMachine context, final String metadata) {
        super.onIcecastMetadata(context, metadata);
        ProgramElement playedElement = context.getPlayedElement();
        if (playedElement == null)
            elapsed = null;
        else
            elapsed =  Long.valueOf(System.currentTimeMillis()-playedElement.getBroadcastBeginning().getTime()).intValue();
        publishState(context);
    }

    @Override
    public AbstractPlayerServiceState onPlaybackCompletedOnUI(final StateMachine context) {
        debug("Playback completed.");
        context.stopIcecastRetrieval();
        return StateMachine.STATE_INIT;
    }
    @Override
    public AbstractPlayerServiceState onPreparationCompletedOnUI(final StateMachine context) {
        warn("Unexpected event 'onPreparationCompleted' ignored");
        return this;
    }


    @Override
    void publishState(StateMachine context) {
        // Publishes the buffer position and the actual player state, which can differ from this
        // state while preparing or after a stall.
        Listeners.instance().notifyOnLiveProgress(bufferPosition, TeltetroApplication.isMediaPlayerPlaying(), getTitle(context));

    }

    @Override
    protected AbstractPlayerServiceState onNoChannelOnUI(StateMachine stateMachine) {
        return this;
    }
}
