/*
 * Timer task that, on each run, looks up the current song of one channel and hands it to
 * registered listeners. run fetches the remote config, loads the channel's Mount through the DAO,
 * and forwards Mount.getSong() through onIcecastMetadata, which passes it to every listener in the
 * set. The channel can be changed between runs with setChannelId, and a run with no channel or no
 * context does nothing.
 */
package com.teltetro.android;

import android.content.Context;

import com.android.volley.VolleyError;
import com.teltetro.android.bo.Mount;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.IcecastMetadataListener;
import com.teltetro.android.player.TeltetroApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

public class IcecastMetadataGetter extends TimerTask implements IcecastMetadataListener {

    /**
     * Guarded by synchronizing on the set itself in add, remove and dispatch, so the timer thread
     * and other callers can register listeners concurrently.
     */
    private final Set<IcecastMetadataListener> listeners = new HashSet<>();
    private Long channelId = null;
    private String previous = null;
    private final Context context;

    public IcecastMetadataGetter(Context context, Long channelId) {
        this.channelId = channelId;
        this.context = context;
    }

    public IcecastMetadataGetter(Context context) {
        this(context, null);
    }

    /**
     * Returns false when the listener was already registered, since the set keeps one entry per
     * listener.
     */
    public boolean addIcecastMetadataListener(IcecastMetadataListener listener) {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    /**
     * Listeners are called while the set's lock is held, so a registration from another thread
     * waits until dispatch finishes.
     */
    @Override
    public void onIcecastMetadata(String metadata) {
        synchronized (listeners) {
            for (IcecastMetadataListener listener : listeners) {
                listener.onIcecastMetadata(metadata);
            }
        }
    }

    public boolean removeIcecastMetadataListener(IcecastMetadataListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    @Override
    public void run() {
        // A null channel makes each tick a no-op, so the task can be scheduled before a channel is
        // chosen.
        if (null == channelId) {
            Ln.v("No channelId: Icecast metadata NOT retrieved");
            return;
        }
        if (null == context) {
            Ln.w("No context: Icecast metadata NOT retrieved");
            return;
        }
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(RemoteConfig config) {
                DaoFactory.instance().getDao().loadMount(context, config, channelId, new VolleyListener<Mount>() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Ln.e(e, "Unable to get Mount values on channel " + channelId + ": " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Mount value) {
                        // A null Mount is logged and skipped, so listeners receive nothing for
                        // this run.
                        if (null == value) {
                            Ln.w("Null Mount found on channel %d", channelId);
                            return;
                        }

                        Ln.v("Mount received: %s", value);
                        String current = value.getSong();

                        // Exceptions thrown by listeners are caught here and logged instead of
                        // propagating out of the response callback.
                        try {
                            onIcecastMetadata(current);
                        } catch (Exception e) {
                            Ln.e(e, "Error handling icecast mount " + value);
                        }
                    }
                });
            }

            @Override
            public void onConfigError(String message) {
                Ln.e("Unable to update icecast date: %s", message);
            }
        });
    }
}
