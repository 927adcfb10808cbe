/*
 * Stopped variant of the init state that returns itself on authentication changes and on UI
 * activity events, in place of whatever StateInit does for those two events.
 */
package com.teltetro.android.player;

import android.support.annotation.NonNull;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.config.bo.RemoteConfig;

public class StateStopped extends StateInit {
	StateStopped() {
		super(States.STOPPED, StateStopped.class.getName());
	}

	@Override
	/*package local*/ AbstractPlayerServiceState onAuthenticationChange(@NonNull StateMachine machine, @NonNull RemoteConfig conf, AuthData auth, boolean authenticated) {
		return this;
	}

	@Override
	public AbstractPlayerServiceState onActivityOnUi(StateMachine machine) {
		return this;
	}


}
