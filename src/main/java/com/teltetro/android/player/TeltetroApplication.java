package com.teltetro.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.AdvertisementActivity;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.Downloads;
import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.auth.KeyAuthContext;
import com.teltetro.android.auth.LoginContext;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.AbstractChannelManager;
import com.teltetro.android.config.HttpConfigProvider;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.Ad;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.CommentHelper;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.player.actions.PlayerActionPlay;
import com.teltetro.android.player.actions.PlayerActionStop;
import com.teltetro.android.ui.AbstractCommentView;
import com.teltetro.android.util.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide application object. It holds the singleton, the playback state machine, the shared
 * HTTP client, the player service binding, the analytics trackers and the current activity.
 */
public class TeltetroApplication<T extends TeltetroActivity> extends Application {
    /**
     * Generated once when the class is loaded. It is not stored anywhere, so every process start
     * gets a new value.
     */
    public static final String UNIQUE_APP_ID = UUID.randomUUID().toString();
    private final static Listeners ___listeners = Listeners.instance();

    /**
     * Captured when the class is loaded, so elapsed times are measured from class loading rather
     * than from onCreate.
     */
    private static final long creationTime = System.currentTimeMillis();

    /**
     * Logs the time elapsed since the application class was loaded.
     */
    public static void debugEllapsedTime(String label) {
        Ln.v("ELAPSED : %dms - %s", System.currentTimeMillis() - creationTime, label);
    }
    /**
     * Default Activity class to use for intents.
     */
    public static Class<?> clazz = AbstractRadioActivity.class;
    /**
     * Assigned in the constructor. The static accessors below check for null because they can run
     * before any instance exists.
     */
    private static TeltetroApplication<?> SINGLETON = null;
    public static final int NO_VALUE = -1;
    public static final int USER_INITIATED = 4096;

    public static Http getHttp() {
        return getInstance().http;
    }

    /**
     * Singleton instance accessor.
     *
     * @return Current instance of application state, maybe <code>null</code>.
     */
    public static TeltetroApplication<?> getInstance() {
        return SINGLETON;
    }


    /**
     * @return Current media player playback position or <code>-1 ({@link #NO_VALUE})</code>.
     */
    public static int getMediaPlayerPosition() {
        // bindService is asynchronous, so this returns NO_VALUE until onServiceConnected has set
        // both serviceBound and playerService, even right after playAudio.
        if (SINGLETON == null)
            return NO_VALUE;
        if (!SINGLETON.serviceBound)
            return NO_VALUE;
        if (SINGLETON.playerService == null)
            return NO_VALUE;
        return SINGLETON.playerService.getMediaPlayerPosition();
    }

    public static boolean isMediaPlayerPlaying() {
        if ((SINGLETON == null) || !SINGLETON.serviceBound)
            return false;
        return SINGLETON.playerService != null && SINGLETON.playerService.isMediaPlayerPlaying();
    }

    private static boolean notEmpty(String txt) {
        return ((txt != null) && (txt.length() > 0));
    }
    /**
     * Field initializers run before the constructor body. StateMachine therefore receives this
     * application while handler, keyAuthContext, loginContext and commentHelper are still null.
     */
    protected final StateMachine machine = new StateMachine(this);
    private final Http http = new Http();
    private final ActivityLivecycleCallback lifecycleCallback = new ActivityLivecycleCallback(this);
    /**
     * Every read and write of this list synchronizes on the list itself, including the UI-thread
     * notification loop.
     */
    private final List<StateMachine.StateChangeListener> stateListeners = new ArrayList<>();
    /**
     * Cache of one Tracker per analytics tracking id, guarded by synchronizing on the map.
     */
    private final Map<String, Tracker> trackers = new HashMap<>();
    protected AbstractChannelManager channelManager;
    protected ActiveProgramChecker checker;
    public String filter;
    private boolean addShown = false;
    private Downloads downloads = new Downloads();
    private PlayerService playerService ;
    private boolean serviceBound = false;
    /**
     * The bound state is known only through these callbacks. playAudio and finish rely on
     * serviceBound and playerService to choose their path.
     */
    private final ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // We've bound to LocalService, cast the IBinder and get LocalService instance
                    PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
                    playerService = binder.getService();
                    serviceBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    playerService = null;
                    serviceBound = false;
                    Ln.v("PLAYBACK PlayerService disconnected");
                    // A lost service connection also resets the shared HTTP client and its
                    // cookies.
                    http.resetHttp();
                    http.resetCookies(TeltetroApplication.this);
                }
            };
    private final Handler handler ;
    private final CommentHelper commentHelper ;
    private HttpConfigProvider configProvider;
    private TeltetroActivity currentActivity;
    private final KeyAuthContext keyAuthContext ;
    private final LoginContext loginContext ;

    public TeltetroApplication() throws RuntimeException {
        // A Handler built without a Looper binds to the constructing thread. Android constructs
        // the Application on the main thread, so every post below runs on the UI thread.
        handler= new Handler();
        // The handler must exist before the helpers and contexts that receive it.
        DialogHelper.init(handler);
        keyAuthContext = new KeyAuthContext(handler);
        loginContext = new LoginContext(handler);
        commentHelper = new CommentHelper(handler);
        SINGLETON = this;
        debugEllapsedTime("Application creation");
        registerActivityLifecycleCallbacks(lifecycleCallback);
    }



    public <V> Request<V> add(Request<V> request){
        return http.add(request);
    }

    public boolean addStateChangeListener(StateMachine.StateChangeListener listener) {
        synchronized (stateListeners) {
            return stateListeners.add(listener);
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Starts the advertisement activity once, if ads are enabled in the configuration.
     */
    public void displayAdd(Activity activity, RemoteConfig config) {
        // The ad is shown at most once per process. addShown is set only after startActivity, so a
        // missing config or a disabled ad leaves it false, and a later call can still show the ad.
        if (addShown) {
            Ln.d("Ad popup already shown.");
            return;
        }
        if (config == null) {
            Ln.w("No advertisement shown: No configuration !");
            return;
        }
        Ad ad = config.getAd();
        if (ad == null) {
            Ln.w("No advertisement shown: No advertisement configuration !");
            return;
        }
        if (ad.isEnabled()) {
            Ln.i("Starting ad activity !");
            Intent i = new Intent(activity, AdvertisementActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(i);
            addShown = true;
        } else
            Ln.i("No advertisement shown.");
    }
    public void finish() {
        finish(getCurrentActivity());
    }
    /**
     * Stops Icecast retrieval and playback in the state machine first. The service stop is sent
     * only when the service is bound, and a null activity is allowed.
     */
    public void finish(Activity activity) {
        machine.stopIcecastRetrieval();
        machine.stopPlayback();
        if (activity != null) {
            activity.finish();
        }
        if (serviceBound && (playerService != null))
            PlayerActionStop.stopAudio(this);
        if (channelManager != null)
            channelManager.onStop();

    }
    /**
     * @return the channelManager
     */
    public AbstractChannelManager getChannelManager() {
        return channelManager;
    }

    /**
     * @param channelManager the channelManager to set
     */
    public void setChannelManager(final AbstractChannelManager channelManager) {
        // Moves the state machine listener from the old manager to the new one. Passing null
        // detaches it from the old manager and attaches nothing.
        if (this.channelManager != null)
            this.channelManager.removeListener(machine);
        this.channelManager = channelManager;
        if (this.channelManager != null)
            this.channelManager.addListener(machine);
    }
    public CommentHelper getCommentHelper() {
        return commentHelper;
    }
    public HttpConfigProvider getConfigProvider() {
        return configProvider;
    }
    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(TeltetroActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * The state is read when the posted runnable runs, not when this is called, and the listener
     * is always invoked on the UI thread.
     */
    public void getCurrentState(final StateMachine.StateChangeListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.stateChangedOnUi(machine.getState());
            }
        });
    }
    public Downloads getDownloads() {
        return downloads;
    }

    public void setDownloads(Downloads downloads) {
        this.downloads = downloads;
    }

    public KeyAuthContext getKeyAuthContext() {
        return keyAuthContext;
    }
    public LoginContext getLoginContext() {
        return loginContext;
    }

    public StateMachine getMachine(){
        return machine;
    }

    public ProgramElement getPlayedElement() {
        return machine.getPlayedElement();
    }

    /**
     * Returns null when the config, its analytics section or the tracking id is missing. The app
     * name and hostname come from the first config seen for a tracking id, and later calls with
     * the same id return the cached tracker unchanged.
     */
    public Tracker getTracker(RemoteConfig config) {
        if (config == null) {
            Ln.w("Unable to get Tracker : no config.");
            return null;
        }
        if (config.getAnalytics() == null) {
            Ln.w("Unable to get Tracker : no analytics config.");
            return null;
        }
        final String trackingId = config.getAnalytics().getGa();
        if (trackingId == null) {
            Ln.w("Unable to get Tracker : no analytics tracking Id.");
            return null;
        }
        synchronized (trackers) {
            Tracker tracker = trackers.get(trackingId);
            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                tracker = analytics.newTracker(trackingId);
                tracker.setAppName(config.getRadio().getName());
                tracker.setHostname(config.getPlatform());
                trackers.put(trackingId, tracker);
                Ln.d("New Google Analytic Tracker '%s' created: %s", trackingId, tracker);
            }
            return tracker;
        }
    }

    public boolean isKeyAuthenticationNeeded() {
        return false;
    }

    /**
     * @see StateMachine#isMediaPlayed(long)
     */
    public boolean isMediaPlayed(long programId) {
        return machine.isMediaPlayed(programId);
    }

    public boolean isPreparing() {
        return machine.isPreparing();
    }

    /**
     * Returns immediately, and the listeners run later on the UI thread. An exception from one
     * listener is logged and the remaining listeners are still notified.
     */
    public States notifyStateChanged(final States state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    for (StateMachine.StateChangeListener listener : stateListeners) {
                        try {
                            listener.stateChangedOnUi(state);
                        } catch (Exception e) {
                            Ln.w(e, "Error notifying change:");
                        }
                    }
                }
            }
        });
        return state;
    }

    public void onButton() {
        machine.onButtonOnUI();
    }
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() throws RuntimeException {
        debugEllapsedTime("Application onCreate start");
        try {
            // The manager class is named by a string resource and created through its no-argument
            // constructor. Any failure aborts startup with a RuntimeExecutionException. The field
            // is assigned directly, not through setChannelManager, so no state machine listener is
            // attached here.
            Class<?> channelClass = Class.forName(getString(R.string.channel_manager));
            Ln.v("Instanciating '%s'...", channelClass);
            channelManager = (AbstractChannelManager) channelClass.newInstance();
        } catch (Exception e) {
            Ln.e("Unable to instanciate application: %s", e.getMessage());
            throw new RuntimeExecutionException(e);
        }
        super.onCreate();
        Freemium.registerCookie( this, http);
        WorkIndicator.instance();
        Dao.initAsyncTasks();
        loginContext.init(this);
        Ln.setConfig(new Ln.BaseConfig(this));
        http.onCreate(this);
        // configProvider is null until this point, and startMediaPlayback dereferences it.
        configProvider= new HttpConfigProvider(getResources().getString(R.string.app_url));
        try {
            // If construction throws, checker stays null and the dialog, shown on the first activity
            // resumed (the application has no window), calls finish() from its OK button, which
            // stops playback and finishes the current activity.
            checker = new ActiveProgramChecker(this);
        }
        catch (Exception e){
            Ln.e(e, "Error :");
            registerActivityLifecycleCallbacks(new ActivityLivecycleCallback(this) {
                @Override
                public void onActivityResumed(Activity activity) {
                    unregisterActivityLifecycleCallbacks(this);
                    new MaterialDialog.Builder(activity)
                            .icon(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                            .title(R.string.error_default_title)
                            .cancelable(true)
                            .content("Impossible de lancer l'application !")
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .show();
                }
            });
        }
        downloads.onCreate(this);
        machine.onCreate();
        debugEllapsedTime("Application onCreate stop");
    }

    public void onDestroy(){
        machine.onDestroy();
    }
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        http.resetHttp();
    }
    /**
     * The first call starts and binds the service and passes the content in the "data" extra.
     * Until onServiceConnected runs, serviceBound is still false, so repeated calls start the
     * service again with a new intent. Once bound, calls go through PlayerActionPlay.
     */
    public void playAudio(String url, String title, boolean live) {
        if (!serviceBound) {
            Ln.v("Strting new PlayerService for '%s'...", url);
            Intent intent = new Intent(this, PlayerService.class);
            intent.putExtra("data", new AudioContent(url, title, live));
            startService(intent);
            bindService(intent,  serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            PlayerActionPlay.playAudio(this, url, title, live);
    }
    public void popUpCommentDialog(FragmentActivity context,  AbstractCommentView<?> commentView){
       machine.popUpCommentDialog(context,commentView);
    }

    public void popupCommentDialog(FragmentActivity context,  AbstractCommentView<?> commentView){
        machine.popUpCommentDialog(context,commentView);
    }

    public Request<?> postComment(RemoteConfig config, ProgramElement element, String userName, String commentText, VolleyListener<Comment> volleyListener) {
        return machine.postComment(config, element, userName, commentText, volleyListener);
    }

    public void refreshActiveElementOnUI() {
        Ln.v("Refresh active element runnable posted...");
        handler.post(new Runnable() {
            @Override
            public void run() {
                checker.refreshActiveElementOnUi();
            }
        });
    }
    public boolean removeStateChangeListener(StateMachine.StateChangeListener listener) {
        synchronized (stateListeners) {
            return stateListeners.remove(listener);
        }
    }

    /**
     * Displays a short toast message to the user.
     *
     * @param warningMessage Message to be displayed to the user.
     */
    @UiThread
    public void showInfo(@StringRes final int warningMessage) {
        // Posting puts the toast on the main thread whatever thread the caller is on.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(TeltetroApplication.this, warningMessage, Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }
    public void startLivePlayback() {
        machine.onStartLiveOnUI();
    }
    /**
     * The config is fetched asynchronously. Freemium configs take a separate start path that gets
     * the current activity, which may be null. A config error goes to the machine as a playback
     * error, so listeners are told and the state goes idle.
     */
    public void startMediaPlayback(final ProgramElement element, final long position, final String streamUrl) {
        configProvider.getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                if (Freemium.isFreemium(config)) {
                    Freemium.startMediaPlaybackFreemium(config, element, position, streamUrl, getCurrentActivity());
                }
                else{
                    machine.onStartPodcast(config, element, position, streamUrl);
                }
            }

            @Override
            public void onConfigError(@NonNull String error) {
                machine.onErrorOnUI(error);
            }
        });
    }
    public void stopAudio() {
        PlayerActionStop.stopAudio(this);
    }
}
