package com.teltetro.android.player;

/**
 * This state is created when the maximum number of listening has been reached on blocked content.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 */
public class StateMaxHearingReached extends StateInit {

	/**
	 * Behaves as StateInit, but publishes States.MAX_HEARING.
	 */
	StateMaxHearingReached(){
		super(States.MAX_HEARING,StateMaxHearingReached.class.getName());
	}
}
