/*
 * Tracks what is playing live on the active channel and schedules when to look again. A refresh
 * cycle is a chain of asynchronous callbacks: refreshActiveElementOnUi gets the active channel,
 * and checkActive fetches the remote config and then the active program element. checkNext then
 * fetches the incoming element and passes both to Listeners.notifyLive, and scheduleNextCheck
 * queues the next refreshActiveElementOnUi. The refreshing flag is true while a cycle is in
 * flight. The pending task is held in nextTask under lock, so at most one is queued, and onStop
 * cancels it.
 */
package com.teltetro.android.player;

import com.android.volley.VolleyError;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ActiveProgramChecker 
{
    // Delay (ms) added after a broadcast boundary before checking again
    private static final int BUFFERED_SECOND_DELTA = 5000;
    private final TeltetroApplication<?> application;
    /**
     * Guards nextTask, which scheduleNextCheck replaces and onStop cancels.
     */
    private final Object lock = new Object();
    /**
     * Set true when a cycle starts and back to false on each path that ends it, error paths
     * included.
     */
    boolean refreshing = false;
    private ScheduledFuture<?> nextTask = null;

    public ActiveProgramChecker(TeltetroApplication<?> application)
    {
        this.application = application;
    }

    private void checkActive(final Channel channel)
    {
        TeltetroApplication.getInstance().getConfigProvider().getConfig(
                new IConfigReceiver() 
        {
                    public void onConfig(RemoteConfig config)
                    {
                        checkActive(channel, config);
                    }

                    // A config failure skips both lookups and schedules a retry with no program
                    // known, so the check falls back to the one-minute delay.
                    public void onConfigError(String err)
                    {
                        Ln.e("Unable to get check active broadcast (no config): " + err);
                        refreshing = false;
                        scheduleNextCheck(null, null);
                    }
                });
    }

    private void checkActive(final Channel channel, final RemoteConfig config)
    {
        // This path schedules no further check, so polling stops until refreshActiveElementOnUi is
        // called again.
        if(null == channel)
        {
            Ln.e("Unable to get active broadcast on null channel !");
            refreshing = false;
            return;
        }
        Ln.v("Getting active element on channel %s", channel);

        DaoFactory.instance().getDao().getActiveProgramElement(application, config, channel.getChannelId(), new VolleyListener<ProgramElement>()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed active lookup still goes on to the incoming lookup, with no active
                // element.
                Ln.e(error.getCause(), "Unable to get active element: ");
                checkNext(config, channel, null);
            }

            @Override
            public void onResponse(final ProgramElement activeElement)
            {
                if(Ln.isDebugEnabled())
                    Ln.d("Active element is %s", activeElement);
                checkNext(config, channel, activeElement);
            }
        });
    }

    private void checkNext(final RemoteConfig config, final Channel channel, final ProgramElement activeElement)
    {
        if(null == channel)
        {
            Ln.e("Unable to get incoming broadcast on null channel");
            refreshing = false;
            scheduleNextCheck(activeElement, null);
            return;
        }
        Ln.v("Checking next element on %s", channel);
        DaoFactory.instance().getDao().getNextProgramElementNoAuth(application, config, channel.getChannelId(), new VolleyListener<ProgramElement>()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Listeners are still told about the active element, with a null incoming one;
                    // if notifying throws, the message is passed on through notifyOnError.
                    try
                    {
                        Ln.e(error.getCause(), "Error getting incoming element: "+error.getMessage());
                        Listeners.instance().notifyLive(channel, activeElement, null);
                    }
                    catch(Exception e)
                    {
                        Ln.e(e, "Error getting next program element: ");
                        Listeners.instance().notifyOnError(e.getMessage());
                    }
                    finally
                    {
                        // Whatever happened above, the cycle ends here and the next check is timed
                        // from the active element alone.
                        refreshing = false;
                        scheduleNextCheck(activeElement, null);
                    }
                }

                @Override
                public void onResponse(final ProgramElement incomingElement)
                {
                	try
                	{
                        if(Ln.isDebugEnabled())
                            Ln.d("Incoming element is %s", incomingElement);
                        Listeners.instance().notifyLive(channel, activeElement, incomingElement);
                	}
                	catch(Exception e)
                	{
                		Ln.e(e, "Error getting next program element: ");
                	}
                	finally
                	{
                        // The finally block keeps a listener exception from stopping the polling
                        // loop.
                        refreshing = false;
                        scheduleNextCheck(activeElement, incomingElement);
                	}
                }
            });
    }

    public void onStop()
    {
        synchronized(lock)
        {
            if(null != nextTask)
            {
                // cancel(false) lets a check that is already running finish; that cycle still ends
                // in scheduleNextCheck and stores a new task after this.
                nextTask.cancel(false);
                nextTask = null;
            }
        }
    }

    public void refreshActiveElementOnUi()
    {
        refreshing = true;
        Ln.v("Refreshing current element on current channel...");
        application.getChannelManager().getChannels(application, new IChannelsCallback()
        {
            public void onChannels(Collection<Channel> availableChannels, Channel activeChannel)
            {
                Ln.v("Refreshing current element on channel %s", activeChannel);
                checkActive(activeChannel);
            }

            public void onError(String err)
            {
                refreshing = false;
                Ln.w("Error getting active broadcast: %s", err);
                scheduleNextCheck(null, null);
            }
        });
    }

    /**
     * Picks the earliest of several moments in server time, then converts the result to local
     * time. With no programs known, the check runs one minute from now. With an active program, it
     * runs five seconds after that program ends; with only an incoming program, five seconds after
     * it begins. Each case is capped at one minute. For example, at server time 10:00:00 an active
     * program ending at 10:00:20 gives 10:00:25, while one ending at 10:30 gives 10:01:00.
     */
    private void scheduleNextCheck(ProgramElement activeProgram, ProgramElement incomingProgram)
    {
        // wake up in one minute at longest
        long scheduledTime = DaoFactory.instance().getServerClock().getServerTime() + (1000 * 60);

        // The incoming program only counts when no program is active; once an active program is
        // known, the incoming one is ignored.
        if(null == activeProgram)
        {
            if(null != incomingProgram)
            {
                // schedule on the incomingProgram.BroadcastBeginning (server time, made local below)
                scheduledTime = Math.min(scheduledTime
                    ,incomingProgram.getBroadcastBeginning().getTime() + BUFFERED_SECOND_DELTA);
            }
        }
        else
        {
            Date activeEndDate = activeProgram.getBroadcastEnding();
            // Without an ending, the active program leaves the one-minute default in place.
            if(null == activeEndDate)
            {
                Ln.w("No broadcast ending : %s", activeProgram);
            }
            else
            {
                // schedule on the activeEndDate (server time, made local below) !
                scheduledTime = Math.min(scheduledTime
                    ,activeEndDate.getTime() + BUFFERED_SECOND_DELTA);
            }
        }
        synchronized(lock)
        {
            // Cancelling the previous task keeps a single pending check even when cycles overlap.
            if(null != nextTask)
                nextTask.cancel(false);
            Date nowDate = Calendar.getInstance().getTime();
            Date date = DaoFactory.instance().getServerClock().toLocalDate(scheduledTime);
            // A time already in the past is replaced by five seconds from now, so the delay
            // computed below comes out at about five seconds.
            if(date.before(nowDate))
            {
                Ln.w("local next Date is %tT, and 'now' is %tT !", date, nowDate);
                date = new Date(System.currentTimeMillis() + 5000L);
            }
            Ln.v("Next check will occur at : %tT (localTime) - %tT (serverTime)", date, new Date(scheduledTime));
            // The delay is measured in local milliseconds, matching the local date just computed.
            long schedule = date.getTime() - System.currentTimeMillis();
            nextTask = TeltetroAsyncTask.schedule(new Runnable()
            {
                public void run()
                {
                    refreshActiveElementOnUi();
                }
            }, schedule, TimeUnit.MILLISECONDS);
        }
    }
}
