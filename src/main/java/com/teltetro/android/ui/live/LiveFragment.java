/*
 * Drives the live tab. It tracks the current channel, the element on air and the next element, and
 * renders one of four states (not available, live, upcoming, no content) into a view switcher and
 * a LiveElement. State arrives from two callbacks, the channel listener registered with the
 * channel manager and the player service listener. Both write under the fragment's lock and then
 * call triggerGuiUpdate, which coalesces requests into one delayed updateGui on the handler's
 * thread. onRefresh clears the elements and flags a refresh so the next live-program callback
 * redraws even when nothing changed, and ready gates updates between onCreate and onDestroy.
 */
package com.teltetro.android.ui.live;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.ProgressIndicator;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.navigation.FloatingButtons;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.ui.IPlayPodcastListener;
import com.teltetro.android.ui.MusicListener;
import com.teltetro.android.ui.PlayButton;
import com.teltetro.android.ui.dialog.ElementSubscriptionDialog;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;

public class LiveFragment extends AbstractTeltetroFragment
    implements SwipeRefreshLayout.OnRefreshListener, AuthenticationChangeListener, IPlayPodcastListener {

    /**
     * Null-aware inequality: two nulls are equal, null and a value differ, otherwise equals
     * decides; for example isDiff(null, x) is true and isDiff(a, a) is false.
     */
    static boolean isDiff(final Object left, final Object right) {
        return (left == null) ? (right != null) : !left.equals(right);
    }

    protected final Handler        handler       = new Handler();
    /**
     * Set true in onCreate and by onRefresh without network, cleared in onDestroy; updateGui does
     * nothing while it is false.
     */
    boolean                        ready         = false;
    /**
     * True while a GUI update is posted but not yet started; set under the fragment's lock in
     * triggerGuiUpdate.
     */
    private boolean                dirty         = false;
    /**
     * Set by onRefresh so the next live-program callback counts as a change and redraws even when
     * channel and elements are unchanged; cleared once that callback applies.
     */
    private boolean                refresshRequest = false;
    /** Player service tracking of live program changes.
     */
    private final MusicListener serviceListener = new MusicListener() {

        @Override public void onLiveProgram(final Channel channel, final ProgramElement active, final ProgramElement next) {
            // Starting from the refresh flag means a requested refresh always redraws; the three
            // isDiff checks add any real change of channel, live or next element.
            boolean changed = refresshRequest;
            synchronized (LiveFragment.this) {
                changed |= isDiff(currentChannel, channel);
                changed |= isDiff(activeElement, active);
                changed |= isDiff(nextElement, next);
                if (changed) {

                    Ln.v("Current channel: %d, live element: <%s>, next: <%s>", channel.getChannelId()
                        , (active == null) ? "none" : Long.toString(active.getBroadcastId())
                        , (next == null) ? "none" : Long.toString(next.getBroadcastId()));

                    // Fields are replaced only on a change, and all three together under the lock,
                    // so a reader never sees a mix of old and new values.
                    activeElement = active;
                    currentChannel = channel;
                    nextElement = next;
                    refresshRequest = false;
                }
                if (changed) {
                    triggerGuiUpdate();
                } else {
                    if (Ln.isVerboseEnabled()) {
                        Ln.v("No change :%s, live: %s, next:%s", channel, active, next);
                    }
                }
            }
        }

        // A music change leaves channel and elements alone but changes the playing state that the
        // play and back-to-live buttons show, so only a redraw is asked.
        @Override public void onMusicChanged() {
            super.onMusicChanged();
            Ln.v("Music changed, trigerring gui update !");
            // refresh back to live button...
            triggerGuiUpdate();
        }
    };
    protected ProgramElement activeElement;
    private PlayButton           backToLiveButton;
    private FloatingButtons floatingButtons;
    private LiveElement liveElement;
    private TextView header;
    private ProgressIndicator indicator;
    private ViewSwitcher switcher;
    protected NestedScrollView scrollview;
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Child indexes of the view switcher: the no-content page and the page holding the
     * LiveElement.
     */
    private static final int VIEW_NO_CONTENT = 0;
    private static final int VIEW_LIVE       = 1;

    protected Channel currentChannel;
    protected ProgramElement nextElement;

    private IChannelsCallback channelListener = new IChannelsCallback() {
        // Whatever channel the manager names becomes current, and the previous channel's elements
        // are dropped so nothing from the old channel is shown until new live data arrives.
        @Override
        public void onChannels(final Collection<Channel> channels, final Channel current) {
            synchronized (LiveFragment.this) {
                Ln.i("Current Channel changed: %s",current);
                // copy current local copy...
                currentChannel = current;
                // reset active element
                activeElement = null;
                nextElement = null;
                // Ask refresh of active element on other components...
                handler.postAtFrontOfQueue(new Runnable() {
                    // Runs at the front of the handler queue, ahead of the GUI update that
                    // triggerGuiUpdate posts with a 100 ms delay; skipped when there is no
                    // application.
                    @Override public void run() {
                        TeltetroApplication app = getSApplication();
                        if (app != null) {
                            app.refreshActiveElementOnUI();
                        }
                    }
                });
                triggerGuiUpdate();
            }
        }

        @Override
        public void onError(String error) {
            Ln.e("Error displaying live content: %S", error);
            // A channel error leaves the stored state untouched and only switches to the
            // not-available view.
            updateGuiNotAvailable();
        }
    };

    public LiveFragment() {
        super(
            "Live fragment",
            0,
            R.drawable.ic_tab_live, R.string.tab_live);
    }

    /**
     * Takes the lock so this write does not interleave with the listeners that update the channel
     * and elements together.
     */
    public void setCurrentChannel(final Channel channel) {
        synchronized (this) {
            this.currentChannel = channel;
        }
    }

    @Override
    public void onAuthenticationChange(final RemoteConfig config, final AuthData info, boolean auth) {
        // translate to network available on an authentication change.
        if (auth) {
            // Only a gain of authentication refreshes; losing it leaves the current display as it
            // is.
            onRefresh();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Marked ready before any listener is registered, so an update triggered by the first
        // callback is not skipped for that reason.
        ready = true;
        Listeners.instance().addPlayerServiceListener(serviceListener);
        // Each missing piece is logged and skipped rather than failing, which leaves the fragment
        // without channel callbacks in that case.
        if (getSApplication() == null) {
            Ln.w("Error creating LiveFragment : no application !");
        } else if (getSApplication().getChannelManager() == null) {
            Ln.w("Unable to register to channel manegr : null value! ");
        } else {
            getSApplication().getChannelManager().addListener(channelListener);
        }
        AuthSchemeFactory.instance().addAuthenticationListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_fragment3, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.live_swipe_container);

        // create new progress indicator
        indicator = new ProgressIndicator(swipeLayout, this);

        liveElement = (LiveElement) view.findViewById(R.id.live_fragment_content);
        switcher = (ViewSwitcher) view.findViewById(R.id.element_switcher);
        header = (TextView) view.findViewById(R.id.element_header);
        backToLiveButton = (PlayButton) view.findViewById(R.id.element_back_to_live);
        backToLiveButton.setListener(new IPlayPodcastListener() {
            @Override public void onPlayPodcast() {
                getSApplication().startLivePlayback();
            }
        });

        scrollview = (NestedScrollView) view.findViewById(R.id.live_swipe_scrollview);
        // Swipe-to-refresh is enabled only at the top of the scroll or on the no-content page, so
        // a downward drag in the middle of a long element scrolls instead of refreshing.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                if ((scrollview.getScrollY() == 0) || (switcher.getDisplayedChild() == VIEW_NO_CONTENT)) {
                    swipeLayout.setEnabled(true);
                }else {
                    swipeLayout.setEnabled(false);
                }
        }
});

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Listeners.instance().removePlayerServiceListener(serviceListener);
        if (this.getSApplication().getChannelManager() != null) {
            this.getSApplication().getChannelManager().removeListener(channelListener);
        }
        AuthSchemeFactory.instance().removeAuthenticationListener(this);
        // Cleared so any GUI update still queued on the handler is skipped once the fragment is
        // destroyed.
        ready = false;
        if (indicator != null) {
            indicator.onDestroy();
            indicator = null;
        }
    }

    private  static boolean videoAvailable(final ProgramElement element) {
        // True only for a non-null element whose video is present and enabled.
        return (element != null) && (element.video != null)
            && element.video.enabled;
    }

    @Override
    public void onFloatingButtonClicked(@NonNull final Object source) {

        // The source is matched by string tag. The live element takes precedence; the upcoming one
        // is used only when nothing is on air, and the final flag is true only in that case.
        if ("GENERIC".equals(source)) {
            Ln.v("Click on generic FloatingActionButton");
            // display subscription dialog to upcoming / live broadcast

            if (activeElement != null) {
                ElementSubscriptionDialog.show(getActivity(), activeElement, false);
                return;
            }
            if (nextElement != null) {
                ElementSubscriptionDialog.show(getActivity(), nextElement,true);
                return;
            }
        }  else if ("VIDEO".equals(source)) {
            // start video playback...
            onVideoClicked();
        }
        Ln.v("Floating button: don't know how to react on click...");
    }

    @Override public void onNetworkUpdate(boolean available) {
        onRefresh();
    }

    @Override
    public void onPlayPodcast() {
        Ln.d("Start playback button pressed !");
        getSApplication().startLivePlayback();
    }

    @Override @UiThread
    public void onRefresh() {

        // Without network the state is wiped and the not-available view shown right away, with
        // ready set so later updates are not skipped.
        if (!isNetworkAvailable()) {
            Ln.i("Unable to show live element : No network available");
            ready = true;
            currentChannel = null;
            activeElement  = null;
            nextElement    = null;
            updateGuiNotAvailable();
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            Ln.w("Unable to refresh live fragment : no activity)");
            return;
        }
        // reset dao cache.
        DaoFactory.instance().reset();

        TeltetroApplication app = (TeltetroApplication) activity.getApplication();

        if (app == null) {
            Ln.w("No application : live refresh !");
            return;
        }

        // Dropping the elements and setting the refresh flag makes the next live-program callback
        // redraw with fresh data, even if it matches what was shown.
        activeElement = null;
        nextElement = null;
        refresshRequest = true;
        Ln.v("Requesting refresh...");

        // Channels are fetched again through channelListener; the hosting activity, which must be
        // an AbstractRadioActivity for the cast below, is then asked to refresh as well.
        if (TeltetroApplication.getInstance() == null || TeltetroApplication.getInstance().getChannelManager() == null) {
            Ln.w("Unable to refresh: No channel manager");
        } else {
            TeltetroApplication.getInstance().getChannelManager().getChannels(getContext(), channelListener);
        }
        ((AbstractRadioActivity) activity).onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // force a local channel invalidation
        currentChannel = null;

        // Until the channel manager answers through onChannels, currentChannel stays null, so any
        // update in between shows the not-available view.
        TeltetroApplication app = (TeltetroApplication) getActivity().getApplication();
        if (app.getChannelManager() == null) {
            Ln.w("Unable to refresh : no channel manager !");
        } else {
            app.getChannelManager().getChannels(getActivity(), channelListener);
        }
    }

    @Override @UiThread public void refreshOnChannel(final RemoteConfig config, final Channel channel) {
        // The channel is stored first; onRefresh then clears it again when there is no network,
        // and otherwise a new channel list may replace it through onChannels.
        setCurrentChannel(channel);
        onRefresh();
    }

    /**
     * Coalesces requests: while one update is posted, further calls return at once, so a burst
     * within the 100 ms delay yields one updateGui. The loop clears dirty before each pass and
     * repeats if a call during updateGui set it again; exceptions are logged so the work
     * indicator's start and stop stay paired.
     */
    synchronized void triggerGuiUpdate() {
        if (dirty) {
            Ln.v("Update live fragment already requested...");
            return;
        }
        Ln.v("Requesting live fragment ui update...");
        dirty = true;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                while (dirty) {
                    dirty = false;
                    WorkIndicator.instance().startWorking(LiveFragment.this);
                    try {
                        updateGui();
                    } catch (Exception e) {
                        Ln.w(e, "Error updating GUI:");
                    } finally {
                        WorkIndicator.instance().stopWorking(LiveFragment.this);
                    }
                }
            }
        }, 100);

    }
    private void onVideoClicked() {
        if (activeElement == null) {
            Ln.v("Can't play video on null element...");
            return;
        }
        // Kept at click time: a refresh may clear activeElement before the config comes.
        final ProgramElement element = activeElement;

        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override public void onConfig(@NonNull final RemoteConfig config) {
                // play the HLS stream in an external video player
                final String url = "https://video.streaming-platform.example/hls/"+config.getPlatform()+"."+element.getVideocastId() + "/index.m3u8";
                // The address above joins the config's platform and the element's videocast id
                // into an HLS playlist path, which is handed to an app that can view that MIME
                // type.
                Intent video = new Intent(Intent.ACTION_VIEW);
                video.setDataAndTypeAndNormalize(Uri.parse(url), "application/vnd.apple.mpegurl");
                video.putExtra("title", element.getBroadcastTitle());

                // resolveActivity is checked first so a phone with no matching player gets an
                // error dialog instead of a failing startActivity.
                if (video.resolveActivity(getActivity().getPackageManager()) != null) {
                    Ln.i("Starting video playback of '%s'...", url);
                    startActivity(video);
                } else {
                    Ln.w("Phone can't play video !");
                    DialogHelper.showError(getContext(), R.string.video_not_playable);
                }
            }

            @Override public void onConfigError(@NonNull final String error) {
                Ln.e("Unable to play video back: %s",error);
            }
        });
    }

    @UiThread
    private void updateFloating() {
        if (floatingButtons == null) {
            return;
        }
        // With no live or upcoming element the buttons are hidden and disabled.
        if ((activeElement == null) && (nextElement == null)){
            Ln.v("Nothing to do with Floating buton : gone !");
            floatingButtons.setVisibility(View.GONE);
            floatingButtons.setEnabled(false);
            return;
        }

        // From here at least one element exists, so the generic subscription button is always
        // offered; the video button depends only on the live element, so an upcoming element alone
        // never gets it.
        floatingButtons.generic.setEnabled(true);
        floatingButtons.generic.setVisibility(View.VISIBLE);

        Ln.v("Floating button setup to display alert on upcoming or live element");

        if (videoAvailable(activeElement)) {
            floatingButtons.video.setVisibility(View.VISIBLE);
            floatingButtons.video.setEnabled(true);
        } else {
            floatingButtons.video.setVisibility(View.GONE);
            floatingButtons.video.setEnabled(false);
        }

    }

    @Override
    public void updateFloatingButton(FloatingButtons floatingButtons, @NonNull final RemoteConfig config) {
        // The buttons are stored even when null, which makes updateFloating a no-op until a
        // non-null set is given.
        this.floatingButtons = floatingButtons;
        if (this.floatingButtons == null) {
            Ln.v("Setting floating button to null on live fragment !");
            return;
        }
        // configure alarm icon on generic button...

        this.floatingButtons.generic.setImageDrawable(ContextCompat.getDrawable(floatingButtons.generic.getContext(), R.drawable.ic_action_alarm));
        updateFloating();
    }


    @UiThread
    protected void updateGui() {

        // Both guards skip updates that arrive before the views exist or after the fragment is
        // destroyed.
        if (!ready) {
            Ln.w("GUI not ready, update skipped !");
            return;
        }
        if (liveElement == null) {
            return;
        }
        // Everything is hidden first so each state shows only its own sections. Order decides: no
        // channel means not available, then a live element, then an upcoming one, else no content;
        // for example a channel with only a next element shows the upcoming page.
        liveElement.hideAll();
        if (currentChannel == null) {
            updateGuiNotAvailable();
        } else if (activeElement != null ) {
            updateGuiLive(activeElement);
        } else if ( nextElement != null) {
            updateGuiUpcoming(nextElement);
        } else {
            updateGuiNoContent();
        }
        updateFloating();
    }

    @UiThread
    private void updateGuiLive(final ProgramElement element) {
        if (element == null) {
            updateGuiNoContent();
            return;
        }
        Ln.d("Showing live %s broadcast <%d> : %s", element.isPrivate() ? "private" : "public" , element.getBroadcastId(), element.getBroadcastTitle());

        switcher.setDisplayedChild(VIEW_LIVE);
        liveElement.setLive(element, currentChannel);


        // The play button shows whether the live stream is already playing, as read from the
        // service listener.
        liveElement.updatePlayButton(this, serviceListener.isLivePlayback());

        // Example: a private element reads on-air plus restricted; a public one in PENDING state
        // reads few-moments; any other public one reads on-air.
        if (element.isPrivate()) {
            header.setText(getString(R.string.live_on_air) + " "+ getString(R.string.restricted_content));
        } else {
            if ("PENDING".equals(element.getBroadcastState())) {
                header.setText(R.string.live_few_moment);
            } else {
                header.setText(R.string.live_on_air);
            }
        }
        backToLiveButton.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void updateGuiNoContent() {
        if (currentChannel == null) {
            Ln.v("No content on null channel !!!");
            updateGuiNotAvailable();
            return;
        }
        if (Ln.isDebugEnabled()) {
            Ln.d("There is no content on channel %s", currentChannel);
        }
        switcher.setDisplayedChild(VIEW_NO_CONTENT);

        header.setText(R.string.no_live_nor_upcoming);

        backToLiveButton.setPlayedBack(serviceListener.isLivePlayback());
        // Unlike the not-available view, the back-to-live button stays visible here, so live
        // playback can be started even with nothing scheduled.
        backToLiveButton.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void updateGuiNotAvailable() {
        Ln.i("Content is NOT AVAILABLE: %s ", currentChannel);
        switcher.setDisplayedChild(VIEW_NO_CONTENT);

        header.setText(R.string.err_limit_title);

        backToLiveButton.setPlayedBack(serviceListener.isLivePlayback());
        // INVISIBLE hides the button but keeps its space, so the layout does not shift between
        // states.
        backToLiveButton.setVisibility(View.INVISIBLE);
    }

    @UiThread
    private void updateGuiUpcoming(final ProgramElement element) {
        if (element == null) {
            updateGuiNoContent();
            return;
        }

        Ln.d("No live broadcast on channel %d, but next one is <%d> : %s"
            , currentChannel.getChannelId()
            , element.getBroadcastId(),
            element.isPrivate() ? "<private>" : element.getBroadcastTitle());

        switcher.setDisplayedChild(VIEW_LIVE);
        // setUpcoming also hides the participation button and shows the emission title.
        liveElement.setUpcoming(element, currentChannel);

        liveElement.updatePlayButton(this, serviceListener.isLivePlayback());

        header.setText(R.string.upcoming);
        backToLiveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Empty: colors are not applied by this fragment.
     */
    @Override public void onCustomColors(@NonNull final AndroidColors colors) {
    }
}
