/*
 * Stand-in for com.google.android.gms.security.ProviderInstaller (play-services-basement): the
 * device's security provider is taken as current, so there is nothing to install.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
	public static void installIfNeeded(Context context) throws GooglePlayServicesRepairableException {
	}
}
