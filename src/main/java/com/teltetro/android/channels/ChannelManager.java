/*
 * Fetches the channel list for the current remote configuration, filters it, and settles on one
 * current channel: the only one, the one whose id was saved in preferences, or one the user picks
 * in a dialog. Concurrent requests share a single fetch. The first caller queues itself and starts
 * the fetch, later callers join the queue held in ChannelConfig, and the whole queue is answered
 * with the channels or with an error once the fetch ends. The ChannelConfig instance is also the
 * lock for this state. An authentication change or reset() clears the state and fetches again,
 * while onStop unregisters the manager and cancels waiting callers.
 */
package com.teltetro.android.channels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChannelManager extends AbstractChannelManager implements AuthenticationChangeListener {
    /**
     * Holds the channel map, the current channel, the waiting callbacks and the dialog flag;
     * multi-step updates synchronize on this object.
     */
    private final ChannelConfig config = new ChannelConfig();

    public ChannelManager() {
        super();
        // Registers for authentication changes for the manager's lifetime; onStop removes the
        // registration.
        AuthSchemeFactory.instance().addAuthenticationListener(this);
    }

    /**
     * Gets the collection of filtered channels.
     * Ignored channels are :
     * - "comment thread" channels ;
     * - "gfu" channels if user cannot listens to them.
     *
     * @param context  the application context
     * @param user     the user
     * @param config   the remote configuration
     * @param listener the callback for returning channels to
     */
    public static void getFilteredChannels(final Context context, final User user, final RemoteConfig config, final VolleyListener<Collection<Channel>> listener) {
        Ln.v("Requesting channels on Default group of %s...", config.getPlatform());
        Ln.v("Default group of %s is %d. Requesting channels...", config.getPlatform(), config.getGroup().getGroupId());
        // The DAO call is asynchronous. The filter below runs in its response callback, and errors
        // pass straight to the caller's listener.
        DaoFactory.instance().getDao().getChannels(config, new VolleyListener<List<Channel>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }

            @Override
            public void onResponse(List<Channel> channels) {
                Ln.v("Filtering among %d channels of group %d on %s...", channels.size(), config.getGroup().getGroupId(), config.getPlatform());
                Iterator<Channel> itc = channels.iterator();
                while (itc.hasNext()) {
                    Channel c = itc.next();
                    // Rules are checked in order: comment-thread channels are always dropped, and
                    // gfu channels are dropped when there is no user or the user has no gfus.
                    // Removal goes through the iterator so the list can be changed in place while
                    // it is walked.
                    if ("commentThread".equals(c.getNature())) {
                        Ln.v("* comment thread channel ignored");
                        itc.remove();
                    } else if ("gfu".equals(c.getNature())
                        && (null == user || user.getGfus().isEmpty())) {
                        Ln.v("* GFU channel ignored.");
                        itc.remove();
                    } else
                        Ln.d("* Available channel : %s", c);
                }
                // Sorted in the natural order of Channel, so the chooser dialog lists channels in
                // that same order.
                Collections.sort(channels);
                listener.onResponse(channels);
            }

        }, config.getGroup().getGroupId());
    }

    /**
     * Prompt user for choosing one of the channels in the collection.
     *
     * @param context  the application context
     * @param channels the channels among which to choose
     * @param listener the callback to call back when choice has been done
     */
    private void chooseChannel(final Context context, final Collection<Channel> channels, final IChannelChoosen listener) {
        // Names are gathered now, on the calling thread; the dialog itself is built later, in the
        // task run by the Handler.
        final List<String> channelNames = new ArrayList<>(channels.size());
        for (Channel c : channels)
            channelNames.add(c.getName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Ln.v("Showing channel chooser dialog...");
                    // A dialog needs an activity's window: the reset after an authentication change passes the application.
                    new MaterialDialog.Builder(context instanceof android.app.Activity ? context : TeltetroApplication.getInstance().getCurrentActivity())
                        .title(R.string.choose_channel)
                        .cancelable(false)
                        .items(channelNames)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Maps the tapped label back to a channel by name. If two channels
                                // share a name, the first in the list wins, and a label with no
                                // match reports null.
                                for (Channel channel : channels)
                                    if (channel.getName().equals(text)) {
                                        listener.onChannel(channel);
                                        return;
                                    }
                                listener.onChannel(null);
                            }
                        }).show();
                } catch (Exception e) {
                    // Any failure building or showing the dialog is passed to onError, so the
                    // waiting callers are released instead of staying queued.
                    Ln.e(e, "Unable to show channel chooser dialog: ");
                    listener.onError(e.getMessage());
                }
            }
        });
    }

    @Override
    @UiThread
    public void getChannels(final Context context, final IChannelsCallback listener) {
        // Three asynchronous steps: fetch the remote configuration, check access for it, then
        // fetch and choose channels. A failure at any step ends in listener.onError with its own
        // message.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig config) {
                AuthSchemeFactory.isAccessAllowed(context, config, new IAuthListener2() {
                    @Override
                    public void accessAllowed(AuthData authData) {
                        // A null authData means access without a user, which later makes the
                        // filter drop gfu channels.
                        getChannelsAndChoose(context, config, listener, null == authData ? null : authData.user);
                    }

                    @Override
                    public void accessDenied(String reason) {
                        listener.onError(reason);
                    }
                });
            }

            @Override
            public void onConfigError(String msg) {
                listener.onError("Unable to get channels :" + msg);
            }
        });
    }

    /**
     * Get the channels and prompt for the selection of one of them if more than one choice.
     *
     * @param context  the application context
     * @param listener the callback to call back when channel is chosen
     */
    private void getChannelsAndChoose(final Context context, final RemoteConfig rc, final IChannelsCallback listener, final User user) {
        // Decides under the lock whether to answer from the cached state, start a fetch, or join a
        // fetch already running.
        synchronized (config) {
            if (!config.isAvailable()) {
                // An empty queue means no fetch is running, so this caller becomes the first
                // waiter and starts the fetch.
                if (config.queue.isEmpty()) {
                    Ln.v("Channel config is NOT available, no request pending. Infering current channel...");
                    config.queue.add(listener);
                    // The fetch is posted, so it starts only after the lock is released and this
                    // call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFilteredChannels(context, user, rc, new VolleyListener<Collection<Channel>>() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Ln.v(error.getCause(), "Error getting channels: " + error.getMessage());
                                    // Every queued caller, the owner included, is told of the failure.
                                    failQueue(error.getMessage());
                                }

                                @Override
                                public void onResponse(Collection<Channel> channels) {
                                    // Fills the map keyed by channel id; when an id is repeated,
                                    // the last channel with that id is kept.
                                    synchronized (config) {
                                        for (Channel channel : channels)
                                            config.channels.put(channel.getChannelId(), channel);

                                        // Both checks run, in this order. With a single channel,
                                        // checkAlone saves it as current and checkAlreadySet then
                                        // finds it. Otherwise the saved preference id is looked up
                                        // in the new map, and an id no longer listed leaves
                                        // currentChannel null, so the code falls through to the
                                        // dialog.
                                        boolean alone = config.checkAlone(context);
                                        boolean alreadySet = config.checkAlreadySet(context);

                                        if (alone || alreadySet) {
                                            Ln.i("Current channel has not changed: %s", config.currentChannel);
                                            notifyQueue();
                                            return;
                                        }

                                        // Only one chooser is shown at a time. If a dialog is
                                        // already up, the waiters stay queued until that dialog's
                                        // choice settles them.
                                        if (!config.dialogDisplayed) {
                                            config.dialogDisplayed = true;
                                            /* Otherwise : let's ask o choose among the channels. */
                                            chooseChannel(context, channels, new IChannelChoosen() {

                                                @Override
                                                public void onChannel(final Channel channel) {
                                                    // The flag is reset so a later request can show the
                                                    // chooser again, and the queue is emptied.
                                                    if (null == channel) {
                                                        // A null choice comes only from a label with no
                                                        // matching channel, and every waiter receives the
                                                        // error.
                                                        synchronized (config) {
                                                            config.dialogDisplayed = false;
                                                            failQueue("No channel selected !");
                                                        }
                                                    } else
                                                        synchronized (config) {
                                                            Ln.i("Current channel is now %s", channel);
                                                            config.dialogDisplayed = false;
                                                            // Saves the id in preferences so that the next
                                                            // fetch's checkAlreadySet picks this channel without
                                                            // asking.
                                                            config.storeSelectedChannelId(context, channel);
                                                            notifyQueue();
                                                            // Unlike the single-channel and saved-id paths, a
                                                            // user choice also tells the registered listeners.
                                                            notifyCurrentChannelChanged(config.channels.values(), config.currentChannel);
                                                        }
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    /* failure on dialog display */
                                                    Ln.v("Error getting channels: " + message);
                                                    synchronized (config) {
                                                        config.dialogDisplayed = false;
                                                        failQueue(message);
                                                    }
                                                }

                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // A fetch is already running, so this caller waits and is answered together
                    // with the others.
                    config.queue.add(listener);
                    Ln.v("Channel config is NOT available, but already a request pending (%d waiters)", config.queue.size());
                }
                // Returns without calling the listener now; it is answered later through the
                // queue.
                return;
            }
        }
        if (Ln.isVerboseEnabled())
            Ln.v("Config available: current=%s, available=%s", config.currentChannel, Arrays.toString(config.channels.values().toArray()));
        // Cached path: the listener is called directly on the calling thread, outside the lock,
        // with the HashMap's live values view rather than a copy.
        listener.onChannels(config.channels.values(), config.currentChannel);
    }

    private void notifyQueue() {
        synchronized (config) {
            /* If there's others, as config is available, let's notify them */
            Ln.v("Notifying %d waiters...", config.queue.size());
            // Each waiter is posted so it runs on the Handler thread. The tasks read the map and
            // the current channel when they run, not at the moment of posting.
            for (final IChannelsCallback l : config.queue) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onChannels(config.channels.values(), config.currentChannel);
                    }
                });
            }
            // Cleared while still holding the lock, so a request arriving afterwards sees an
            // available config and is answered from the cache.
            config.queue.clear();
        }
    }

    private void failQueue(String message) {
        synchronized (config) {
            // Emptied before the callbacks, so a caller retrying from one starts a new request.
            List<IChannelsCallback> waiters = new ArrayList<>(config.queue);
            config.queue.clear();
            // Unlike notifyQueue, errors are delivered synchronously, on the current thread, while
            // the lock is held.
            for (IChannelsCallback l : waiters)
                l.onError(message);
        }
    }

    @Override
    public void onAuthenticationChange(@NonNull RemoteConfig config, final AuthData newAuth, final boolean failure) {
        Ln.v("Authentication changed ! Reseting...");
        // The new auth data and the failure flag are not used; any change triggers a full refetch.
        reset(config);
    }

    @Override
    public void onStop() {
        // Stops resets on authentication changes, then cancels all waiters with ChannelConfig's
        // cancel message, which AbstractStubbornChannelListener answers by retrying.
        AuthSchemeFactory.instance().removeAuthenticationListener(this);
        config.clear();
    }

    /**
     * Runs on the Handler: clears the state, so waiters get the cancel message, and starts a fresh
     * fetch under the same lock with a callback that only logs. Because the queue and current
     * channel were just cleared, this call always starts a new fetch.
     */
    protected void reset(final RemoteConfig remoteConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final TeltetroApplication ctx = TeltetroApplication.getInstance();
                // The user is read from stored auth data at reset time, so gfu filtering follows
                // the new login.
                final User user = AuthData.getUser(ctx);
                Ln.v("Resetting channel list...");
                synchronized (config) {
                    config.clear();
                    getChannelsAndChoose(ctx, remoteConfig, new IChannelsCallback() {
                        @Override
                        public void onChannels(Collection<Channel> channels, Channel current) {
                            Ln.v("Channels have been reset : ");
                        }

                        @Override
                        public void onError(String msg) {
                            Ln.e("Error resetting channels: %s", msg);
                        }
                    }, user);
                }
                Ln.d("Channel list reset.");
            }
        });
    }

    @Override
    public void reset() {
        // The configuration is fetched first because the refetch needs it; a config error only
        // logs and leaves the current state untouched.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                reset(config);
            }

            @Override
            public void onConfigError(@NonNull String msg) {
                Ln.e("Unable to reset channels: %s", msg);
            }
        });
    }

    @Override
    @UiThread
    public void setCurrentChannel(Context context, Channel channel, IChannelsCallback callback) {
        // A null channel is ignored without calling the callback.
        if (null == channel) {
            Ln.w("No channel provided!");
            return;
        }
        synchronized (config) {
            // Selecting the current channel again returns without notifying anyone or calling the
            // callback.
            if (config.isCurrentChannel(channel))
                return;
            config.storeSelectedChannelId(context, channel);
        }

        // Listeners are notified through posted tasks, while the callback is called immediately on
        // this thread.
        notifyCurrentChannelChanged(config.channels.values(), config.currentChannel);
        callback.onChannels(config.channels.values(), config.currentChannel);
    }

    /***************************************************************************
     * SUBLCASSES
     **************************************************************************/

    /**
     * Callback when a channel has been chosen.
     */
    interface IChannelChoosen {
        /**
         * Called when channel is chosen.
         *
         * @param channel the Channel currently chosen
         */
        void onChannel(Channel channel);

        /**
         * Called in case on error when choosing channel.
         *
         * @param message the error message
         */
        void onError(String message);
    }
}
