package com.teltetro.android.player;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.AbstractCommentView;
import com.teltetro.android.ui.comment.PostBroadcastCommentDialog;
import com.teltetro.android.ui.comment.PostChannelCommentDialog;

import java.util.Collection;

/**
 * Base class for state-specific reaction
 */
public abstract class AbstractPlayerServiceState 
{
    /* elements */
    private final States    enumValue;
    /**
     * The tag prefixes every debug and warn line, to identify the state.
     */
    private final String  tag;
    /**
     * This is null for states built with the two-argument constructor.
     */
    protected final ProgramElement element;


    /**
     * This holds the last percent from onBufferingUpdate, and stays 0 until the first update.
     */
    protected int bufferPosition = 0;
    /**
     * null means the elapsed time is unknown.
     */
    protected Integer   elapsed = null;
    protected String    icecastMetadata;

    /**
     * Base constructor with enum and tag (for debug)
     */
    protected AbstractPlayerServiceState(States enumValue, String tag)
    {
        this(null, enumValue, tag);
    }


    /**
     * Base constructor with broadcast element, enum and tag (for debug)
     */
    protected AbstractPlayerServiceState(ProgramElement element, States enumValue, String tag)
    {
        this.tag = tag;
        this.enumValue = enumValue;
        this.element = element;
    }

    /**
     * Build a log using the given parameters
     */
    private String buildLog(@NonNull String pattern, Object... args)
    {
        // Formatting is skipped when there are no args, so a literal '%' is safe: debug("100%
        // done") logs "[SMP] 100% done" instead of throwing.
        return "[SMP] "+((null==args || 0==args.length) ? pattern : String.format(pattern, args));
    }


    /**
     * Log some debug information
     */
    protected final void debug(@NonNull String pattern, Object... args)
    {
        Ln.v("%s : %s", tag, buildLog(pattern, args));
    }

    /**
     * @return the enum type that identifies this state
     */
    protected States getEnumValue()
    {
        return enumValue;
    }

    /**
     * @return the current {@link ProgramElement}
     */
    public final ProgramElement getProgramElement()
    {
        return element;
    }

    /**
     * @param podcastId the element to test for currently playing status
     * @return true if given parameter is the podcast currently played
     */
    public final boolean isMediaPlayed(long podcastId)
    {
        // This is always false when no element is held, whatever the id.
        return (null != element) && element.getPodcastId() == podcastId;
    }

    /**
     * transition when an active broadcast is provided
     */
    protected abstract AbstractPlayerServiceState onActiveBroadcast(@NonNull StateMachine machine, ProgramElement element);

    /**
     * Gives the activity contract to the state machine.
     */
    public AbstractPlayerServiceState onActivityOnUi(@NonNull StateMachine machine)
    {
        // By default, stay in this state; subclasses override to switch.
        return this;
    }

    /**
     * @return the state to switch to in case of available audio focus
     */
    protected AbstractPlayerServiceState onAudioFocusGained(@NonNull StateMachine machine)
    {
        // By default, gaining focus changes nothing.
        return this;
    }

    /**
     * @return the state to switch to in case of audio focus loss
     */
    protected AbstractPlayerServiceState onAudioFocusLost(@NonNull StateMachine machine, boolean permanentLoss)
    {
        // By default, a focus loss of either kind changes nothing.
        return this;
    }

    /** reaction to a button click on UI */
    abstract AbstractPlayerServiceState onButtonOnUI(StateMachine machine);// action

    /**
     * Callback when a media passes to 'completed' state
     */
    abstract AbstractPlayerServiceState onPlaybackCompletedOnUI(@NonNull StateMachine machine);

    /**
     * @return the state to use after media preparation was completed
     */
    abstract AbstractPlayerServiceState onPreparationCompletedOnUI(@NonNull StateMachine machine);

    /**
     * @return next state
     */
    abstract AbstractPlayerServiceState onAuthenticationChange(StateMachine machine, RemoteConfig config, AuthData data, boolean success);

    /**
     * @return the state to use in case of unrelated channel
     */
    protected abstract AbstractPlayerServiceState onNoChannelOnUI(@NonNull StateMachine machine);

    /** publish ui state */
    abstract void publishState(@NonNull StateMachine machine);

    /** get title for status bar */
    abstract String getTitle(@NonNull StateMachine machine);

    /**
     * React accordingly when buffer percent has been updated
     */
    public void onBufferingUpdate(@NonNull StateMachine machine, int bufferPercent)
    {
        this.bufferPosition = bufferPercent;
        // The GUI refresh is posted to the machine rather than done here.
        machine.postUpdateGui();
    }


    /**
     * By default this is ignored. Unlike seekToOnUI, it returns no state.
     */
    void seekTo(StateMachine machine, int pos)
    {
        // Not accepted here
    }

    /**
     * Handle current error state...
     */
    protected final AbstractPlayerServiceState onErrorOnUI(StateMachine machine, String error)
    {
        // Whatever the current state, errors go in this order: listeners are notified, audio is
        // stopped, then the machine resets to STATE_INIT. The method is final, so no state can
        // alter this.
        Listeners.instance().notifyOnError(error);
        Ln.w("Error in state %s : %s", getClass().getSimpleName(), error);
        TeltetroApplication.getInstance().stopAudio();
        return StateMachine.STATE_INIT;
    }

    public void onIcecastMetadata(@NonNull StateMachine machine, String metadata)
    {
        this.icecastMetadata = metadata;
    }

    /**
     * Pop up the comment dialog, either for channel live mode or for current broadcast
     * @param activity the calling activity
     */
    public void popUpCommentDialog(@NonNull final StateMachine machine, final FragmentActivity activity, final AbstractCommentView<?> commentView)
    {
        if(null == activity)
        {
            Ln.w("Unable to post comment : no activity");
            return;
        }
        // The choice of dialog waits for the channel lookup. With no active channel, nothing is
        // shown.
        TeltetroApplication.getInstance().getChannelManager().getChannels(activity, new IChannelsCallback()
        {
            public void onChannels(Collection<Channel> availableChannels, Channel activeChannel)
            {
                if(null == activeChannel)
                {
                    Ln.e("No current channel : unable to post comment!");
                    return;
                }
                // A current live broadcast takes precedence: its dialog replaces the channel-wide
                // one.
                final ProgramElement currentLive = machine.getCurrentLive();
                if(null == currentLive)
                {
                    Ln.v("Poping up current channel %d comment dialog", activeChannel.getChannelId());
                    PostChannelCommentDialog.show(activity, activeChannel, commentView);
                }
                else
                {
                    Ln.v("Poping up current live broadcast %d comment dialog", currentLive.getBroadcastId());
                    PostBroadcastCommentDialog.show(activity, currentLive, commentView);
                }
            }
            public void onError(String err)
            {
                Ln.e("Unable to post comment: "+ err);
            }
        });
    }

    /**
     * Seeking is ignored by default
     * @return this state
     */
    protected AbstractPlayerServiceState seekToOnUI(@NonNull StateMachine machine, int millis)
    {
        debug("'seekTo' ignored");
        // Returning this keeps the machine in the same state.
        return this;
    }

    /**
     * Format arguments with provided pattern *and* state tag, then log at WARNING level.
     */
    protected final void warn(String pattern, Object... args)
    {
        Ln.w("%s : %s", tag, buildLog(pattern, args));
    }


    boolean isPreparing()
    {
        return false;
    }
    /**
     * null means this state does not say whether it is live.
     */
    Boolean isLive()
    {
        return null;
    }
}
