/*
 * Single no-argument callback signalling that the configuration was updated.
 */
package com.teltetro.android.config;

public interface IConfigUpdateListener {
	void onConfigUpdated();
}
