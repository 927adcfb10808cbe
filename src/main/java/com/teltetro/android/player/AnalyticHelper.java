package com.teltetro.android.player;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;

/**
 * Helper for sending data to GoogleAnalytics
 */
public final class AnalyticHelper
{
    /* static elements */
    private static final AnalyticHelper SINGLETON = new AnalyticHelper();
    /**
     * These strings are sent as event actions; renaming them changes the reported data.
     */
    private static final String ACTION_COMMENT_BROADCAST = "Comment Broadcast";
    private static final String ACTION_COMMENT_CHANNEL = "Comment Channel";
    private static final String ACTION_LISTEN_BROADCAST = "Listen Broadcast";
    private static final String ACTION_LISTEN_CHANNEL = "Listen Channel";
    private static final String ACTION_LISTEN_PODCAST = "Listen Podcast";
    private static final String CATEGORY_PLAYER = "Player";
    private static final String ACTION_UPDATE = "Update";


    /**
     * @return the only instance
     */
    public static AnalyticHelper instance()
    {
        return SINGLETON;
    }

    /**
     * Helper to replace slash (which can modify the reported data by google analytics)
     * @param text the text to transform
     * @return the transformed/sanitized text
     */
    private static String replaceSlash(String text)
    {
        // null passes through, and String.format then prints "null".
        if(text == null) 
        	return null;
        // '/' separates label fields, so a name like "Rock/Pop" becomes "Rock_Pop".
        return text.replace('/', '_');
    }

    /**
     * Send an action to Google Analytics with optional label
     */
    private static void sendGAEvent(final TeltetroApplication context, final String action, final String label)
    {
    	// The tracker depends on the remote config, so the event waits for it; if config fails,
    	// the event is dropped with a warning.
    	context.getConfigProvider().getConfig(new IConfigReceiver()
    	{

			public void onConfig(RemoteConfig config)
			{
				// Tracker failures are logged here, not thrown back into the config callback.
				try	
				{
					Tracker tracker = context.getTracker(config);
					final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
					eventBuilder.setCategory(CATEGORY_PLAYER);
					eventBuilder.setAction(action);
					// The value 0 is attached only with a label; label-less events (sendUpdate)
					// carry neither.
					if(null != label)
					{
						eventBuilder.setLabel(label).setValue(0);	
					}
					tracker.send(eventBuilder.build());
					Ln.d("Sent (%s) '%s' %s", tracker, action, label);
				}
				catch(Exception e)
				{
					Ln.w(e, "Error sending GA event: ");
				}
			}

			public void onConfigError(String err)
			{
				Ln.w("Error sending google analytics event: %s", err);
			}
    	});
    }

    /**
     * Send events concerning broadcasts
     * @param application calling context
     * @param action the action to report
     * @param broadcast the broadcast to analyse
     */
    private void sendBroadcastAction(TeltetroApplication application, final String action, final ProgramElement broadcast)
    {
        // A null broadcast sends nothing.
        if(null == broadcast)
        {
            Ln.w("No Broadcast provided !");
            return;
        }
        // A positive source broadcast id marks a rebroadcast: the label gets an extra id field and
        // "(r)"; otherwise it ends in "(o)".
        final Long syndicateId = broadcast.getSourceBroadcastId();
        final String label;
        
        // A null or zero id counts as original. For example, emission 12, source 34, broadcast 56,
        // title "Morning", name "Show" gives "12/34/56//Morning/Show/(r)". Without a source id it
        // gives "12/56//Morning/Show/(o)".
        if(null != syndicateId && syndicateId > 0L)
        {
            // The title and emission name go through replaceSlash, as channel names do.
            label = String.format("%d/%d/%d//%s/%s/(r)", broadcast.getEmissionId(),
                syndicateId, broadcast.getBroadcastId(),
                replaceSlash(broadcast.getBroadcastTitle()),
                replaceSlash(broadcast.getEmissionName()));
        }
        else
        {
            label = String.format("%d/%d//%s/%s/(o)", broadcast.getEmissionId(),
                broadcast.getBroadcastId(),
                replaceSlash(broadcast.getBroadcastTitle()),
                replaceSlash(broadcast.getEmissionName()));
        }

        sendGAEvent(application, action, label);
    }

    /**
     * Send events concerning channels
     * @param application calling context
     * @param action the action to report
     * @param channel the channel to analyse
     */
    private void sendChannelAction(TeltetroApplication application, final String action, final Channel channel)
    {
        if(null == channel)
        {
            Ln.w("No Channel provided !");
            return;
        }

        // For example, channel 7 named "Rock/Pop" gives the label "7//Rock_Pop".
        final String label = String.format("%d//%s", channel.getChannelId(),
            replaceSlash(channel.getName()));
        sendGAEvent(application, action, label);
    }

    /**
     * Register a comment in the provided broadcast in google analytics
     * @param application used context
     * @param broadcast the commented broadcast
     */
    public final void sendCommentBroadcast(TeltetroApplication application, final ProgramElement broadcast)
    {
        sendBroadcastAction(application, ACTION_COMMENT_BROADCAST, broadcast);
    }

    /**
     * Register a comment in the provided channel in google analytics
     * @param application used context
     * @param channel the commented channel
     */
    public final void sendCommentChannel(TeltetroApplication application, final Channel channel)
    {
        sendChannelAction(application, ACTION_COMMENT_CHANNEL, channel);
    }

    /**
     * Register a listen of the provided broadcast in google analytics
     * @param application used context
     * @param broadcast the listened broadcast
     */
    public final void sendListenBroadcast(TeltetroApplication application, final ProgramElement broadcast)
    {
    	if(Ln.isVerboseEnabled())
    		Ln.v("Sending listenBroadcast of %s", broadcast);
        sendBroadcastAction(application, ACTION_LISTEN_BROADCAST, broadcast);
    }

    /**
     * Register a listen of the provided channel in google analytics
     * @param application used context
     * @param channel the channel to listen
     */
    public final void sendListenChannel(TeltetroApplication application, final Channel channel)
    {
        sendChannelAction(application, ACTION_LISTEN_CHANNEL, channel);
    }

    /**
     * Register a listen of the provided podcast in google analytics
     * @param application used context
     * @param broadcast the listened podcast
     */
    public final void sendListenPodcast(TeltetroApplication application, final ProgramElement broadcast)
    {
        sendBroadcastAction(application, ACTION_LISTEN_PODCAST, broadcast);
    }


    public final void sendUpdate(TeltetroApplication application)
    {
        sendGAEvent(application, ACTION_UPDATE, null);
    }

}
