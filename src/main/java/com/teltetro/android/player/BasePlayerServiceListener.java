/*
 * Implements the player callbacks with empty bodies, so a listener can extend it and override only
 * the events it needs.
 */
package com.teltetro.android.player;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;

/**
 * Not abstract, so it can also be registered as is, giving a listener whose callbacks shown here
 * do nothing.
 */
public class BasePlayerServiceListener implements PlayerServiceListener {
	@Override
	public void onMediaProgress(int duration, int currentMs, int buffering,
			boolean isPlaying, String text, Long idMedia) {
	}

	@Override
	public void onPlaybackCompleted() {
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onPreparing() {
	}

	@Override
	public void onPreparationCompleted(boolean started) {
	}

	@Override
	public void onLiveProgram(Channel channel, ProgramElement program, ProgramElement nextProgram){
	}

	@Override
	public void onLiveProgress(int bufferPercent, boolean isPlaying,
			String text) {
	}

	@Override
	public void onNoMusic(String message) {

	}
}
