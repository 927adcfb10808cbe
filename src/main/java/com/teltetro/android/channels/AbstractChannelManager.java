/*
 * Base for channel managers: keeps a lock-guarded list of IChannelsListener subscribers and sends
 * a channel change to each of them through a Handler. Each callback therefore runs on the looper
 * of the thread that built the manager. It also remembers the last channel and platform pair so
 * callers can skip work when nothing changed. Subclasses supply fetching, selection, reset and
 * stop.
 */
package com.teltetro.android.channels;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.UiThread;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.dao.util.Ln;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractChannelManager {
	private final List<IChannelsListener> listeners = new LinkedList<>();
	/**
	 * Created on the constructing thread, so that thread needs a Looper, and tasks posted from any
	 * thread run there.
	 */
	protected final Handler handler = new Handler();
	
	private Channel currentChannel = null;
	private String currentPlateform = null;

	public AbstractChannelManager() {
		super();
	}

	public boolean addListener(IChannelsListener listener){
		synchronized (listeners) {
			return listeners.add(listener);
		}
	}
	
	/**
	 * Compares the arguments with the stored pair and overwrites the pair only when they differ.
	 * For example, two calls with the same channel and platform return false, then true. A null
	 * stored value always counts as different.
	 */
	public boolean isSameAndSet(Channel currentChannel, String currentPlateform) {
		if(this.currentPlateform!=null
			&&this.currentPlateform.equals(currentPlateform)
			&&this.currentChannel!=null
			&&this.currentChannel.equals(currentChannel))
			return true;
		
		this.currentPlateform = currentPlateform;
		this.currentChannel = currentChannel;
		return false;
	}
	
	public void notifyCurrentChannelChanged(final Collection<Channel> channels, final Channel current){
		synchronized (listeners) {
			// Each listener gets its own posted task, so a listener added twice is called twice.
			// An exception from one listener is logged and does not stop the others.
			for(final IChannelsListener listener:listeners){
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onChannels(channels,current);
						} catch(Exception e) {
							Ln.e(e, "Error handling channels: ");
						}
					}
				});
			}
		}
	}
	
	public boolean removeListener(IChannelsListener listener){
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}
	
	@UiThread
	public abstract void getChannels(Context context,final IChannelsCallback listener);

	public abstract void setCurrentChannel(Context context, Channel channel, IChannelsCallback callback);

	public abstract void reset();
	public abstract void onStop();
}
