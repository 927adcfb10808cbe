/*
 * Callback that takes Icecast stream metadata as a single string.
 */
package com.teltetro.android.player;

public interface IcecastMetadataListener {
	void onIcecastMetadata(String icecastMetadata);
}
