package com.teltetro.android.channels;

import android.support.annotation.UiThread;

import com.teltetro.android.bo.Channel;

import java.util.Collection;

/**
 * Broadcast listener for channel changes. ChannelManager posts these calls through its handler.
 */
public interface IChannelsListener {
	/**
	 * Called when channels config has changed.
	 * @param channels the available channels
	 * @param current the currently chosen channel
	 */
	@UiThread
	void onChannels(Collection<Channel> channels, Channel current);
}
