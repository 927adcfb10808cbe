package com.teltetro.android.player;

/**
 * This state is created when the player UI is used whereas there is no channel
 * available.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 * @see StateMachine
 */
public class StateNoChannel extends StateInit {

	/**
	 * Behaves as StateInit, but publishes States.NO_CHANNEL.
	 */
	StateNoChannel(){
		super(States.NO_CHANNEL, StateNoChannel.class.getName());
	}
}
