package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;

/**
 * State while the live stream is buffering. isPreparing reports true.
 */
class StateLivePreparing extends AbstractPlayerServiceState {
    StateLivePreparing(){
        super(States.PREPARING_LIVE, StateLivePreparing.class.getName());
    }
    @Override
    public String getTitle(final StateMachine context) {
        return TeltetroApplication.getInstance().getString(R.string.buffering, "Live");
    }

    @Override
    Boolean isLive() {
        return true;
    }

    @Override
    protected AbstractPlayerServiceState onActiveBroadcast(final StateMachine context, final ProgramElement element) {

        if (element != null && element.isPrivate()) {
            debug("onActiveBroadcast : current active element is private");
            TeltetroApplication.getInstance().stopAudio();
            return StateMachine.STATE_NOT_ALLOWED;
        }
        return this;
    }

    @Override
    AbstractPlayerServiceState onAuthenticationChange(final StateMachine context, @NonNull RemoteConfig config, AuthData authData, boolean isAuthenticated) {
        // Losing authentication stops audio and goes idle. Gaining it prepares live playback
        // again.
        if (!isAuthenticated){
            TeltetroApplication.getInstance().stopAudio();
            return StateMachine.STATE_INIT;
        }
        else
            return context.prepareLivePlaybackOnCurrentChannelUI(true);
    }

    @Override
    public AbstractPlayerServiceState onButtonOnUI(final StateMachine context) {
        debug("Button pressed while preparing live : reinitializing");
        TeltetroApplication.getInstance().stopAudio();
        // The finally block runs before the caller receives STATE_INIT, so the music-changed
        // notification is sent while the machine still holds this state.
        try{
            return StateMachine.STATE_INIT;
        }
        finally{
            Listeners.instance().notifyMusicChanged();
        }
    }

    @Override
    protected AbstractPlayerServiceState onNoChannelOnUI(StateMachine stateMachine) {
        // Only the preparing state reacts to a missing channel. The idle and playing states stay
        // where they are.
        return StateMachine.STATE_NO_CHANNEL;
    }

    @Override
    public AbstractPlayerServiceState onPlaybackCompletedOnUI(final StateMachine context) {
        warn("Unexpected event 'playback completed', reinitializing");
        return StateMachine.STATE_INIT;
    }
    @Override
    public AbstractPlayerServiceState onPreparationCompletedOnUI(final StateMachine context) {
        debug("Live preparation completed");
        // A refresh failure is only logged, so Icecast retrieval still starts and the state still
        // advances.
        try{
            TeltetroApplication.getInstance().refreshActiveElementOnUI();
        }
        catch (Exception e){
            warn("Unable to refresh active element !", e.getMessage());
        }
        // Icecast metadata retrieval starts only once live preparation has completed.
        context.startIcecastRetrival();
        return StateMachine.STATE_LIVE_PLAYBACK;
    }

    @Override
    void publishState(final StateMachine context) {
        Listeners.instance().notifyNoMusic(getTitle(context));
    }

    @Override
    boolean isPreparing() {
        return true;
    }
}
