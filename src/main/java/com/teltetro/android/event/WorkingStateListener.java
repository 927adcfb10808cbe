/*
 * Receives WorkIndicator's state: true when work starts, false after it stops.
 */
package com.teltetro.android.event;

public interface WorkingStateListener {
	void onEvent(boolean working);
}
