/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (play-services-basement): the one
 * constant the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
