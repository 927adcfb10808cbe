package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;

/**
 * This state is created when a private live program is playing
 * but the user does not have the rights to access.
 *
 * While in this state, the button does not start a live playback.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 */
public class StateNotAllowed extends StateInit {
	StateNotAllowed() {
		super(States.NOT_ALLOWED, StateNotAllowed.class.getName());
	}

	@Override 
	public String getTitle(@NonNull StateMachine machine) {
		RemoteConfig config = TeltetroApplication.getInstance().getConfigProvider().getNullableConfig();
		TeltetroApplication context = TeltetroApplication.getInstance();

		return AuthSchemeFactory.getBroadcastAccessNotAllowedMessage(context, config, AuthData.load(context));
	}

	@Override
	protected AbstractPlayerServiceState onActiveBroadcast(@NonNull StateMachine machine, ProgramElement emission) {
		// stay blocked while the active broadcast is private
		if (emission != null && emission.isPrivate()) {
			return this;
		}
		// A null or public active element releases the block and returns to STATE_INIT.
		return StateMachine.STATE_INIT;
	}
	
	@Override
	public AbstractPlayerServiceState onButtonOnUI(@NonNull StateMachine machine) {
		Ln.d("Content not allowed : unable to start live playback");
		return this;
	}
	
	@Override
	public AbstractPlayerServiceState onPreparationCompletedOnUI(@NonNull StateMachine machine) {
		// we should not have been prepared, stop all playback
		return machine.stopPlayback();
 	}

}
