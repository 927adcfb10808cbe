package com.teltetro.android.channels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.dao.util.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state is guarded by this instance's monitor, and ChannelManager synchronizes on it for
 * multi-step updates.
 */
class ChannelConfig {
	public static final String CANCELED = "Canceled !";
	
	/**
	 * The preference key for storing the selected channel id
	 */
	private static final String PREF_CHANNEL_ID = "PREF_CHANNELS";
	
	/**
	 * The id for signifying no channel selected
	 */
	private static final long NO_CHANNEL_ID = -1;
	
	/**
	 * The currently chosen channel. Is null if user selection has not been done.
	 */
	Channel currentChannel = null;
	
	/**
	 * The List of all available channels
	 */
	@SuppressLint("UseSparseArrays")
	final Map<Long, Channel> channels = new HashMap<>();
	
	/**
	 * The List of Channel change listeners waiting for the end of any request for channels 
	 */
	final List<IChannelsCallback> queue = new ArrayList<>();
	
	/**
	 * Is the dialog that allows user to select a channel currently displayed.
	 */
	boolean dialogDisplayed = false;


	/**
	 * Get the selected channel id
	 *
	 * @param context the application context
	 * @return the channel id
	 */
	private static long getSelectedChannelId(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns NO_CHANNEL_ID (-1) when nothing has been stored yet.
		final long channelId = prefs.getLong(PREF_CHANNEL_ID, NO_CHANNEL_ID);
		Ln.v("Stored channelId is %d", channelId);
		return channelId;
	}

	/**
	 * Stored the selected channel id
	 *
	 * @param context   the application context
	 * @param channelId the channel id
	 */
	private static void storeSelectedChannelId(Context context, long channelId) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_CHANNEL_ID, channelId);
		// apply() updates the in-memory preferences at once and writes to disk asynchronously.
		editor.apply();
	}

	/**
	 * Sets the current channel and stores its id (or no id if null).
	 *
	 * @param context the application context
	 * @param channel the channel to set as current
	 */
	synchronized void storeSelectedChannelId(Context context, Channel channel) {
		this.currentChannel = channel;
		if (null != channel)
			storeSelectedChannelId(context, channel.getChannelId());
		else
			storeSelectedChannelId(context, NO_CHANNEL_ID);
	}

	/**
	 * Is the channel the current configured and available one ?
	 *
	 * @param channel the channel to check for
	 * @return true if the channel is the current one
	 */
	synchronized boolean isCurrentChannel(final Channel channel) {
		// Compares by channel id, not by equals(). A null channel is never current.
		return null != channel
			&& isCurrentChannel(channel.getChannelId());
	}

	/**
	 * Is the channel the current configured and available one ?
	 *
	 * @param channelId the channel to check for
	 * @return true if the channelId is the current one
	 */
	synchronized boolean isCurrentChannel(final long channelId) {
		return (null != currentChannel
			&& channelId == currentChannel.getChannelId());
	}

	/**
	 * Cancels the waiting callbacks and empties the list of channels
	 */
	synchronized void clear() {
		// Each waiting callback gets onError(CANCELED) synchronously, with the lock held, and is
		// removed right after. If one throws, the rest stay queued.
		Iterator<IChannelsCallback> it = queue.listIterator();
		while (it.hasNext()) {
			IChannelsCallback l = it.next();
			l.onError(CANCELED);
			it.remove();
		}
		channels.clear();
		currentChannel = null;
		notifyAll();
	}

	/**
	 * Checks if a current channel is chosen among available channels
	 *
	 * @return true if the setting is available
	 */
	synchronized boolean isAvailable() {
		// Needs both a chosen channel and a non-empty channel map.
		return null != currentChannel
			&& !channels.isEmpty();
	}

	/**
	 * Selects the only available channel if there is exactly one.
	 *
	 * @param context the application context
	 * @return true if one has been set. False else.
	 */
	synchronized boolean checkAlone(Context context) {
		// With exactly one channel, it is selected and persisted, replacing any previously stored
		// id.
		if (1 == channels.size()) {
			storeSelectedChannelId(context, channels.values().iterator().next());
			Ln.v("Responding only available %s", currentChannel);
			return true;
		}
		return false;
	}

	/**
	 * Gets back the stored channel id if any.
	 *
	 * @param context the application context
	 * @return true if one has been set. False else.
	 */

	synchronized boolean checkAlreadySet(Context context) {
		final long channelId = getSelectedChannelId(context);
		if (NO_CHANNEL_ID != channelId) {
			// An existing currentChannel is kept even if the stored id differs. A stored id
			// missing from the map leaves it null, and the method returns false.
			if (null == currentChannel)
				currentChannel = channels.get(channelId);
			if (null != currentChannel) {
				Ln.v("Responding already chosen %s", currentChannel);
				return true;
			}
		}
		return false;
	}
}
