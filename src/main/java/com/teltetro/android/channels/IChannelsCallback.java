package com.teltetro.android.channels;

import android.support.annotation.UiThread;

/**
 * Adds the failure path. The message ChannelConfig.CANCELED means a pending request was dropped by
 * clear().
 */
public interface IChannelsCallback extends IChannelsListener {
	/**
	 * Called in case on error when getting channels.
	 * @param message the error message
	 */
	@UiThread
	void onError(String message);
}
