package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;

/**
 * Idle state with nothing playing. A private broadcast moves to STATE_NOT_ALLOWED. An activity
 * start, a button press or a successful authentication prepares live playback on the current
 * channel.
 */
public class StateInit extends AbstractPlayerServiceState {

    StateInit(){
        super(States.INIT, StateInit.class.getName());
    }
    StateInit(States state, String clazz){
        super(state, clazz);
    }

    @Override
    public String getTitle(@NonNull StateMachine stateMachine) {
        return stateMachine.service.getResources().getString(R.string.no_music);
    }

    @Override
    protected AbstractPlayerServiceState onActiveBroadcast(@NonNull StateMachine stateMachine, final ProgramElement element) {
        if (element != null && element.isPrivate()) {
            return StateMachine.STATE_NOT_ALLOWED;
        }
        return this;
    }

    @Override
    public AbstractPlayerServiceState onActivityOnUi(final StateMachine context) {
        Ln.i("Starting audio playback !");
        return context.prepareLivePlaybackOnCurrentChannelUI(true);
    }

    @Override
    AbstractPlayerServiceState onAuthenticationChange(@NonNull StateMachine stateMachine, @NonNull RemoteConfig config, AuthData authData, boolean isAuthenticated) {
        if(isAuthenticated)
            return stateMachine.prepareLivePlaybackOnCurrentChannelUI(false);
        return this;
    }



    @Override
    public AbstractPlayerServiceState onButtonOnUI(@NonNull StateMachine context) {
        debug("Action button pressed");
        return context.prepareLivePlaybackOnCurrentChannelUI(false);
    }

    @Override
    public AbstractPlayerServiceState onPlaybackCompletedOnUI(@NonNull StateMachine context) {
        warn("'onPlaybackCompleted' event ignored");
        return this;
    }

    @Override
    public AbstractPlayerServiceState onPreparationCompletedOnUI(@NonNull StateMachine context) {
        warn("'onPreparationCompleted' event ignored");
        return this;
    }
    @Override
    void publishState(@NonNull StateMachine stateMachine) {
        // Publishes the no-music title to the shared listeners.
        Listeners.instance().notifyNoMusic(getTitle(stateMachine));
    }

    @Override
    protected AbstractPlayerServiceState onNoChannelOnUI(@NonNull StateMachine stateMachine) {
        return this;
    }
}
