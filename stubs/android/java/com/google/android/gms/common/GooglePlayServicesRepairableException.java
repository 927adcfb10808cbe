/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException
 * (play-services-basement). ProviderInstaller declares it; this stand-in never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	private final int connectionStatusCode;

	public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
		super(message);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
