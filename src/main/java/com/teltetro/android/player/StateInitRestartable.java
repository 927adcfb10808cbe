package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.R;
import com.teltetro.android.dao.util.Ln;

/**
 * Idle state entered when losing audio focus stopped live playback. Unlike StateInit, which does
 * not override it, regaining focus restarts live playback on the current channel.
 */
public class StateInitRestartable extends StateInit {

    StateInitRestartable(){
        super();
    }
    StateInitRestartable(States state, String clazz){
        super(state, clazz);
    }

    @Override
    public String getTitle(@NonNull StateMachine stateMachine) {
        return stateMachine.service.getResources().getString(R.string.no_music);
    }

    @Override
    protected AbstractPlayerServiceState onAudioFocusGained(@NonNull StateMachine context){
        Ln.i("Audiofocus gained, resuming audio.");
        return context.prepareLivePlaybackOnCurrentChannelUI(false);
    }

}
