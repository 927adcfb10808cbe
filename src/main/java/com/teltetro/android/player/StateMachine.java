/*
 * Drives the player through a current state object, an AbstractPlayerServiceState that starts as
 * STATE_INIT. Each event method below gets the current state's next state under the machine's
 * monitor, stores it, and passes its States value to service.notifyStateChanged. A live start runs
 * in asynchronous steps: channel lookup, then remote config, then the active program element
 * request; only the last step starts audio, and only if the machine is still in
 * STATE_LIVE_PREPARING. onCreate registers the machine with the program, authentication, icecast
 * and channel sources, and onDestroy unregisters it and stops the periodic icecast polling.
 * currentState, currentLive and checkIcecastTask are shared between these callbacks and are
 * guarded by the machine instance.
 */
package com.teltetro.android.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.IcecastMetadataGetter;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.LoginContext;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.AbstractStubbornChannelListener;
import com.teltetro.android.channels.IChannelsListener;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.UrlBuilder;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.MuteTeltetroAsyncTask;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.AbstractCommentView;

import java.util.Collection;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Player state machine: forwards player, audio focus, authentication and
 * channel events to the current state and publishes the resulting state.
 *
 * @see TeltetroApplication
 * @see States
 * @see AbstractPlayerServiceState
 */
public class StateMachine implements IcecastMetadataListener, AuthenticationChangeListener, IChannelsListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    @UiThread
    public interface StateChangeListener {
        void stateChangedOnUi(States state);
    }

    /**
     * These states are static instances shared by every machine, so code can check them by
     * identity, as the response callback does with currentState != STATE_LIVE_PREPARING; podcast
     * states are instead built per element because they carry it.
     */
    protected static final StateInit STATE_INIT = new StateInit();
    protected static final StateInit STATE_STOPPED = new StateStopped();
    protected static final StateLivePreparing STATE_LIVE_PREPARING = new StateLivePreparing();
    protected static final StateLivePlayback STATE_LIVE_PLAYBACK = new StateLivePlayback();
    protected static final StateNotAllowed STATE_NOT_ALLOWED = new StateNotAllowed();
    protected static final StateNoChannel STATE_NO_CHANNEL = new StateNoChannel();
    protected static final StateMaxHearingReached STATE_MAX_HEARING=new StateMaxHearingReached();

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that constructs the machine, and postUpdateGui work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while icecast polling is scheduled: startIcecastRetrival uses it to refuse a
     * second schedule, and stopIcecastRetrieval cancels it and sets it back to null.
     */
    private ScheduledFuture<?> checkIcecastTask = null;
    /**
     * Last active element pushed by programListener; it can differ from getPlayedElement, which
     * asks the current state, for example while a podcast plays during a live broadcast.
     */
    private ProgramElement currentLive = null;
    private AbstractPlayerServiceState currentState = STATE_INIT;

    /**
     * 5 * 1000 gives a 5000 ms polling period; startIcecastRetrival schedules the first poll with
     * no delay.
     */
    private static final long ICECAST_PERIOD_MS = 5 * 1000;

    /**
     * Takes the machine lock so that storing currentLive and the state change made by
     * onActiveBroadcast happen as one step for other synchronized readers.
     */
    private final PlayerServiceListener programListener = new BasePlayerServiceListener() {
        @Override
        public void onLiveProgram(Channel channel, ProgramElement active, ProgramElement next) {
            synchronized (StateMachine.this) {
                currentLive = active;
                onActiveBroadcast(active);
            }
        }
    };

    /**
     * Serves both as the periodic task scheduled by startIcecastRetrival and as the source of
     * onIcecastMetadata; a live start sets its channel id before audio starts.
     */
    private final IcecastMetadataGetter icecast;

    protected final TeltetroApplication service;

    /**
     * Registers nothing; onCreate must run before any channel, authentication, program or icecast
     * events reach the machine.
     */
    StateMachine(TeltetroApplication service) {
        this.service = service;
        icecast = new IcecastMetadataGetter(service);
    }

    public synchronized ProgramElement getCurrentLive() {
        return currentLive;
    }

    synchronized AbstractPlayerServiceState getCurrentState() {
        return currentState;
    }

    public synchronized ProgramElement getPlayedElement() {
        return currentState.getProgramElement();
    }

    public synchronized States getState() {
        return currentState.getEnumValue();
    }

    public synchronized String getTitle() {
        return currentState.getTitle(this);
    }

    public synchronized Boolean isLive() {
        return currentState.isLive();
    }

    public synchronized boolean isMediaPlayed(long emissionId) {
        return currentState.isMediaPlayed(emissionId);
    }

    public synchronized boolean isPreparing() {
        return currentState.isPreparing();
    }

    /**
     * Same steps as the other event methods: the current state returns its successor (often
     * itself), the field is replaced, and the value returned by service.notifyStateChanged is
     * handed back to the caller.
     */
    @UiThread
    public synchronized States onActiveBroadcast(ProgramElement currentActive) {
        Ln.v("Machine (%s): active broadcast %s", currentState, currentActive);
        this.currentState = currentState.onActiveBroadcast(this, currentActive);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    public synchronized States onActivityOnUi() {
        Ln.v("Machine (%s): activity on ui", currentState);
        this.currentState = currentState.onActivityOnUi(this);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    public synchronized States onAudioFocusGained() {
        Ln.v("Machine (%s): Audio focus gained", currentState);
        this.currentState = currentState.onAudioFocusGained(this);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * permanentLoss goes to the state unchanged; StatePodcastPlayback pauses on a permanent loss
     * and only lowers the volume on a transient one.
     */
    public synchronized States onAudioFocusLost(boolean permanentLoss) {
        Ln.v("Machine (%s): Audio focus lost", currentState);
        this.currentState = currentState.onAudioFocusLost(this, permanentLoss);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * Unlike the UI event methods, the result of notifyStateChanged is dropped because the
     * listener interface returns void.
     */
    @Override
    public synchronized void onAuthenticationChange(@NonNull RemoteConfig config, @NonNull AuthData authData,
                                                    boolean newAccess) {
        Ln.v("Machine (%s): authentication changed", currentState);
        this.currentState = currentState.onAuthenticationChange(this, config, authData, newAccess);
        service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * Forwards the percentage without changing state; podcast states turn it into a buffer
     * position and publish it.
     */
    @Override
    public synchronized void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        currentState.onBufferingUpdate(this, percent);
    }

    @UiThread
    public synchronized States onButtonOnUI() {
        Ln.v("Machine (%s): button on UI", currentState);
        this.currentState = currentState.onButtonOnUI(this);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * A null current channel is logged and leaves both the state and the icecast channel
     * unchanged; otherwise a live start is launched on that channel, which returns
     * STATE_LIVE_PREPARING at once.
     */
    @Override
    @UiThread
    public synchronized void onChannels(Collection<Channel> channels, Channel current) {
        if (current == null) {
            Ln.w("Machine (%s): Unable to switch to null channel", currentState);
            return;
        }
        if (Ln.isVerboseEnabled()) {
            Ln.v("Machine (%s): Changing to channel %s...", currentState, current);
        }
        this.currentState = prepareLivePlaybackOnCurrentChannelUI(current, true);
        icecast.setChannelId(current.getChannelId());
        service.notifyStateChanged(currentState.getEnumValue());
    }

    public void onCreate(){
        Listeners.instance().addPlayerServiceListener(programListener);
        AuthSchemeFactory.instance().addAuthenticationListener(this);
        icecast.addIcecastMetadataListener(this);
        TeltetroApplication.getInstance().getChannelManager().addListener(this);
    }

    void onDestroy() {
        TeltetroApplication.getInstance().getChannelManager().removeListener(this);
        Listeners.instance().removePlayerServiceListener(programListener);
        AuthSchemeFactory.instance().removeAuthenticationListener(this);
        service.getChannelManager().removeListener(this);
        icecast.removeIcecastMetadataListener(this);
        // Stopping polling here also tells listeners there is no music, but only if a polling task
        // was running.
        stopIcecastRetrieval();
    }

    /**
     * The current state always reacts first; the override below then applies only when the error
     * equals the max-hearing constant, and a null error never matches because equals(null) is
     * false.
     */
    public synchronized States onErrorOnUI(String error) {
        Ln.w("Machine (%s): Error '%s'", currentState, error);
        this.currentState = currentState.onErrorOnUI(this, error);
        // A 509 from the login (LoginContext.MAX_HEARING_REACHED) reaches the machine as the
        // error of its channel request: it enters the listener-limit state instead of STATE_INIT.
        if (LoginContext.MAX_HEARING_REACHED.equals(error))
            this.currentState = STATE_MAX_HEARING;
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    @Override
    @UiThread
    public synchronized void onIcecastMetadata(String title) {
        currentState.onIcecastMetadata(this, title);
        postUpdateGui();
    }

    /**
     * Only logs buffering start, buffering end and the raw codes; returning false tells
     * MediaPlayer the info was not handled here.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Ln.v("Starting buffering...");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Ln.v("Media buffer ends");
                break;
        }
        Ln.v("Info: what=%d, extra=%d", what, extra);
        return false;
    }

    @UiThread
    public synchronized States onNoChannelOnUI() {
        this.currentState = currentState.onNoChannelOnUI(this);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * Analytics are sent before the transition. The try/finally evaluates notifyStateChanged first
     * and then runs notifyOnPlaybackCompleted, so completion listeners run even if that call
     * throws and see the new state already stored.
     */
    @UiThread
    public synchronized States onPlaybackCompletedOnUI() {
        Ln.v("Playback completed");
        AnalyticHelper.instance().sendUpdate(service);
        this.currentState = currentState.onPlaybackCompletedOnUI(this);
        try {
            return service.notifyStateChanged(currentState.getEnumValue());
        } finally {
            Listeners.instance().notifyOnPlaybackCompleted();
        }
    }

    /**
     * Same finally ordering as playback completion: preparation listeners are notified and a GUI
     * refresh is posted after the new state is stored and reported.
     */
    public synchronized States onPreparationCompleted() {
        Ln.v("PLAYBACK: Preparation completed in %s", currentState);
        this.currentState = currentState.onPreparationCompletedOnUI(this);
        try {
            return service.notifyStateChanged(currentState.getEnumValue());
        } finally {
            Listeners.instance().notifyOnPreparationCompleted(true);
            postUpdateGui();
        }
    }

    /**
     * Returns as soon as the channel lookup is requested, with STATE_LIVE_PREPARING; audio starts
     * later from the nested callbacks, and false skips the channel update flag.
     */
    public synchronized States onStartLiveOnUI() {
        Ln.v("Machine (%s): on start live", currentState);
        currentState = prepareLivePlaybackOnCurrentChannelUI(false);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * Audio is started synchronously inside preparePodcastPlayback, and the returned
     * StatePodcastPreparing holds the emission.
     */
    public synchronized States onStartPodcast(@NonNull RemoteConfig config,  ProgramElement emission,
                                                     long podcastDuration, String title) {
        Ln.v("Machine (%s): on start podcast playback : %s", currentState, emission);
        currentState = preparePodcastPlayback(config, emission, podcastDuration, title);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    public synchronized void popUpCommentDialog(FragmentActivity activity, AbstractCommentView<?> commentViewToRefresh) {
        currentState.popUpCommentDialog(this, activity, commentViewToRefresh);
    }

    /**
     * Not synchronized: it reads the elapsed value of whichever state is current, which podcast
     * publishState refreshes from the media player, and sends it with the comment; element must
     * have a channel to supply the channel id.
     */
    public Request<?> postComment(RemoteConfig config, ProgramElement element, String userName, String commentText,
                                  VolleyListener<Comment> listener) {
        return DaoFactory.instance().getDao().postComment(config, element.getChannel().getChannelId(), element.getBroadcastId(),
                currentState.elapsed, userName, commentText, listener);
    }

    /**
     * The runnable takes the machine lock only when it runs, so it publishes whatever state is
     * current then, which can differ from the state at the time of posting.
     */
    @UiThread
    public void postUpdateGui() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StateMachine.this) {
                    StateMachine.this.currentState.publishState(StateMachine.this);
                }
            }
        });
    }

    /**
     * Order: icecast channel and analytics come first, then audio start, then preparing listeners,
     * once.
     */
    private synchronized AbstractPlayerServiceState prepareLivePlaybackInternal(String playUrl, Channel channel) {
        icecast.setChannelId(channel.getChannelId());
        AnalyticHelper.instance().sendListenChannel(service, channel);
        service.playAudio(playUrl, null, true);
        try {
            return STATE_LIVE_PREPARING;
        } finally {
            Listeners.instance().notifyOnPreparing();
        }
    }

    /**
     * The machine stays in STATE_LIVE_PREPARING until a callback acts: a null current channel
     * moves it to the no-channel path, an error goes through onErrorOnUI, and a channel continues
     * with the Channel overload. That overload's returned state is not stored here.
     */
    protected AbstractPlayerServiceState prepareLivePlaybackOnCurrentChannelUI(boolean withChannelUpdate) {
        service.getChannelManager().getChannels(service, new AbstractStubbornChannelListener() {
            @Override
            @UiThread
            public void onChannels(Collection<Channel> channels, Channel current) {
                if (current == null) {
                    StateMachine.this.onNoChannelOnUI();
                    return;
                }
                StateMachine.this.prepareLivePlaybackOnCurrentChannelUI(current, withChannelUpdate);
            }

            @Override
            @UiThread
            public void onError(String message) {
                Ln.w("Preparation of media canceled: %s", message);
                StateMachine.this.onErrorOnUI(message);
                super.onError(message);
            }

            // Repeats the whole lookup under the machine lock and reports STATE_LIVE_PREPARING
            // again.
            @Override
            public void retry() {
                synchronized (StateMachine.this) {
                    currentState = StateMachine.this.prepareLivePlaybackOnCurrentChannelUI(withChannelUpdate);
                    service.notifyStateChanged(currentState.getEnumValue());
                }
            }
        });

        return STATE_LIVE_PREPARING;
    }

    /**
     * Points icecast at the channel at once, then fetches the config, builds the music URL from
     * the channel's mount, and requests the active element. A request failure reports the
     * localized error_live_no_start text through onErrorOnUI, and a config failure reports the
     * config error text through onErrorOnUI.
     */
    protected AbstractPlayerServiceState prepareLivePlaybackOnCurrentChannelUI(final Channel channel, final boolean
            withChannelUpdate) {
        icecast.setChannelId(channel.getChannelId());
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(RemoteConfig config) {
                final String url = new UrlBuilder(config).buildMusicUrl(channel.getMount());
                DaoFactory.instance().getDao().getActiveProgramElement(service, config, channel.getChannelId(),
                        new VolleyListener<ProgramElement>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Ln.e(volleyError.getCause(), "Unable to start live : unable to get active element: "+ volleyError.getMessage());
                        StateMachine.this.onErrorOnUI(service.getResources().getString(R.string.error_live_no_start));
                    }

                    // && binds tighter than ||, so the return fires when the result is non-null
                    // and private, or when the state is no longer STATE_LIVE_PREPARING. A null
                    // result while still preparing therefore goes on to play. The state is read
                    // after onActiveBroadcast has let it react, so a transition made there also
                    // cancels the start.
                    @Override
                    public void onResponse(ProgramElement result) {
                        // as soon as we have result, publish it to listeners
                        StateMachine.this.onActiveBroadcast(result);
                        // A private element, or a start cancelled before this answer, plays nothing.
                        if (result != null && result.isPrivate() || currentState != STATE_LIVE_PREPARING) {
                            return;
                        }
                        // The returned STATE_LIVE_PREPARING is not stored; the check above has
                        // already confirmed the machine is in that state.
                        prepareLivePlaybackInternal(url, channel);
                    }
                });
            }

            @Override
            public void onConfigError(String error) {
                StateMachine.this.onErrorOnUI(error);
            }
        });
        return STATE_LIVE_PREPARING;
    }

    /**
     * A failure to mark the podcast as listened is logged and does not block playback. Audio
     * starts from the download URL built from the podcast id, and preparing listeners are notified
     * after the new state has been built.
     */
    private synchronized AbstractPlayerServiceState preparePodcastPlayback(@NonNull RemoteConfig config,
                        ProgramElement emission, long podcastDuration, String title) {
        try {
            LocalPodcastInfo.instance().setPodcastAlreadyListen(service, emission.getBroadcastId(), true);
        } catch (Exception e) {
            Ln.e(e, "Error setting podcast read");
        }
        String url = new UrlBuilder(config).buildMediaDownloadUrl(emission.getPodcastId());
        AnalyticHelper.instance().sendListenPodcast(service, emission);
        service.playAudio(url, emission.getEmissionName(), false);
        try {
            return new StatePodcastPreparing(emission);
        } finally {
            Listeners.instance().notifyOnPreparing();
        }
    }

    synchronized void seekTo(int position) {
        Ln.v("Machine (%s): seek to %d", currentState, position);
        currentState.seekTo(this, position);
        postUpdateGui();
    }

    public synchronized States seekToOnUI(int position) {
        Ln.v("Machine (%s): seek to on ui %d", currentState, position);
        this.currentState = currentState.seekToOnUI(this, position);
        return service.notifyStateChanged(currentState.getEnumValue());
    }

    /**
     * Calling this again while a task is scheduled only logs, so at most one polling task exists
     * per machine.
     */
    protected synchronized void startIcecastRetrival() {
        if (checkIcecastTask != null) {
            Ln.v("Icecast task already started");
            return;
        }
        checkIcecastTask = MuteTeltetroAsyncTask.scheduleAtFixedRate(icecast,
                0, ICECAST_PERIOD_MS,TimeUnit.MILLISECONDS);
        Ln.d("Icecast periodic mount retrieval started");
    }

    /**
     * cancel(true) also interrupts a poll that is already running; the no-music notice and the
     * null reset only happen when a task existed.
     */
    public synchronized void stopIcecastRetrieval() {
        if (checkIcecastTask != null) {
            checkIcecastTask.cancel(true);
            checkIcecastTask = null;
            Listeners.instance().notifyNoMusic(service.getResources().getString(R.string.no_music));
            Ln.d("Icecast periodic mount retrieval stopped and title updated");
        }
    }

    /**
     * Not synchronized: it writes STATE_STOPPED directly and returns it. States such as
     * StatePodcastPlayback return this value, which the calling event method stores again.
     * Completion listeners are notified after the return value is set.
     */
    public AbstractPlayerServiceState stopPlayback() {
        TeltetroApplication.getInstance().stopAudio();
        AnalyticHelper.instance().sendUpdate(TeltetroApplication.getInstance());
        try {
            currentState=STATE_STOPPED;
            return STATE_STOPPED;
        } finally {
            Listeners.instance().notifyOnPlaybackCompleted();
        }
    }

}
