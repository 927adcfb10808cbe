/*
 * Runs the radio app's main screen. A ViewSwitcher shows the content (child 0) only while two
 * flags both hold: contentAvailable, which authentication and the listener-limit state set, and
 * online, which connectivity checks set; otherwise it shows child 1. Incoming intents go first to
 * a message dialog, then through the remote config to channel playback or to https links on the
 * configured platform host. onResume registers the player, state and connectivity listeners and
 * checks authentication; onPause removes those registrations. onCreate stores the instance as the
 * static SINGLETON and handles the launch intent, and onDestroy clears SINGLETON only if it still
 * points to that instance.
 */
package com.teltetro.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.ChangeLostPasswordDialog;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.auth.LoginActivity;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.User;
import com.teltetro.android.channels.IChannelsListener;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.MuteTeltetroAsyncTask;
import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.navigation.Navigation;
import com.teltetro.android.player.BasePlayerServiceListener;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.player.StateMachine;
import com.teltetro.android.player.States;
import com.teltetro.android.subscriptions.AbstractSubscription;
import com.teltetro.android.subscriptions.SubscriptionsContext;
import com.teltetro.android.ui.dialog.LimitReachedDialog;
import com.teltetro.android.ui.dialog.MessageDialog;
import com.teltetro.android.ui.dialog.ParticipationDialog;
import com.teltetro.android.ui.dialog.QuitRadioDialog;
import com.teltetro.android.ui.playback.Player;
import com.teltetro.android.util.AndroidColors;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/** Main activity of the whole application.
 *
 */
public class AbstractRadioActivity extends AbstractSharableActivity implements AuthenticationChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Extra keys that addChannel and addPlatform write and handleIntent reads back. A Channel
     * under the channel key switches playback, and the platform string goes with it.
     */
    public static final String INTENT_EXTRA_CHANNEL   = "_EXTRA_CHANNEL";
    public static final String INTENT_EXTRA_PLATFORM   = "_EXTRA_PF";
    
    // Teltetro UI
    private boolean contentAvailable;
    // Set by the last authentication check and cleared when the live starts playing: the content shows again only without it.
    private boolean accessDenied;
    private Navigation navigation;
    protected ViewSwitcher switcher;
    protected Player player;
    
    /**
     * Shows player-service errors as short toasts. The error callback is not assumed to run on the
     * UI thread, so the toast is posted there.
     */
    private final BasePlayerServiceListener playerListener = new BasePlayerServiceListener() {
        @Override
        public void onError(final String errorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AbstractRadioActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }              
            });
        }
    }; 
    
    /**
     * Remembers the last channel and program it saw, so setSharedElement runs only when one of
     * them changes. It shares the program when there is one and falls back to the channel
     * otherwise. For example, a new program on the same channel shares the program, and a channel
     * with a null program shares the channel.
     */
    private final BasePlayerServiceListener sharingListener = new BasePlayerServiceListener() {
        Channel currentChannel = null;
        ProgramElement currentElement = null;
        @Override
        public void onLiveProgram (Channel channel, ProgramElement actualProgram, ProgramElement nextProgram) {
            // A change in either the channel or the program is enough to share again. Both checks
            // run so that both remembered values stay current.
            boolean setNew = false;
            if ((currentChannel==null) || (!currentChannel.equals(channel))) {
                currentChannel = channel;
                setNew = true;
            }
            if ((currentElement==null) || (!currentElement.equals(actualProgram))) {
                currentElement = actualProgram;
                setNew = true;
            }
            if (setNew) {
                if (currentElement!=null) {
                    setSharedElement(currentElement);
                } else {
                    setSharedElement(currentChannel);
                }
            }
        }
    };

    /**
     * Starts false, so the content stays hidden until the connectivity broadcast or
     * checkNetworkState reports a network.
     */
    private boolean online = false ;
	private static AbstractRadioActivity SINGLETON;
	/** Handle connectivity changes.
     *  
     */ 
    private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.v("Connexion change intent received");
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
    			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
    			Ln.w("No network available : %s", reason);
    		
    			online = false;
    			setContentAvailable();
            } else {
        		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        		NetworkInfo result = cm.getActiveNetworkInfo();
        		Ln.d("Connected on %s", result);
        		
        		online = true;
        		setContentAvailable();
            }
        }

    };
    
    /**
     * Ignores updates with no current channel. Otherwise it updates the switcher and the
     * navigation menu on the UI thread, because the callback may come from another thread.
     */
    private final IChannelsListener channelListener = new IChannelsListener() {
        @Override
        public void onChannels(final Collection<Channel> channels, final Channel current) {
            if(current == null) return;
            
            // Update menu : use UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setContentAvailable();
                    navigation.onChannels(channels, current);
                }                
            });
        }
    };
    
    private final StateMachine.StateChangeListener stateChangeListener = new StateMachine.StateChangeListener() {

        // The state seen on the previous call. It is null before the first call, so the first
        // MAX_HEARING received shows the limit.
        private States last;

        @Override
        public void stateChangedOnUi(States newState) {
            // Every state other than MAX_HEARING restores the content (unless the authentication
            // check denied access), so leaving the limit state hides the limit again. The machine
            // publishes its state again on each event (the error and the authentication change of
            // one 509, the replay on resume), so the limit shows only when the state enters MAX_HEARING.
            if(States.MAX_HEARING.equals(newState)) {
            	if(!newState.equals(last)) showHearingLimitReached();
            } else {
            	// A live starts playing only past the authentication check, so a denial is over then,
            	// though nothing notifies the end of the listener limit's (a 509).
            	if(States.PLAYING_LIVE.equals(newState) && !newState.equals(last)) accessDenied = false;
            	unshowHearingLimitReached();
            }
            // Updated after the comparisons above, so they compare against the previous state. For
            // example, PLAYING_LIVE followed by MAX_HEARING shows the limit, and a second
            // MAX_HEARING does not.
            last = newState;
            // Forwarded on every call, repeats included, so the player always sees the latest
            // published state.
            player.stateChangedOnUi(newState);
        }

    };
    
    /**
     * Compared in onCreate to decide whether to apply the overflow-menu reflection.
     */
    public static final int DEVICE_VERSION = Build.VERSION.SDK_INT;
    public static final int DEVICE_HONEYCOMB = Build.VERSION_CODES.HONEYCOMB;   //Api 11

    
    /**
     * A null channel leaves the intent unchanged, so handleIntent then falls through to the
     * intent's data URI.
     */
    public static void addChannel(Intent intent, Channel channel) {
        if(channel == null) return;
        
        intent.putExtra(INTENT_EXTRA_CHANNEL, channel);
    }
    
    /**
     * A null platform adds no extra. handleIntent then reads a null platform and passes it on to
     * handleIntentNewChannel.
     */
    public static void addPlatform(Intent intent, String platform) {
        if(platform == null) return;
        
        intent.putExtra(INTENT_EXTRA_PLATFORM, platform);
    }
    
/**
 * Request code passed to the Play Services error dialog. Nothing in this class reads it back.
 */
private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    // Google play

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity context) {
        // Returns true only when Play Services report SUCCESS. A user-resolvable error shows the
        // resolution dialog. Any other error finishes the given activity. Both failure paths
        // return false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                Dialog resolver = googleAPI.getErrorDialog(context, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                resolver.show();
            } else {
                Ln.e("This device is not supported.");
                context.finish();
            }
            return false;
        }
        return true;
    }
    
    
  //Singleton
    public static final AbstractRadioActivity instance() {
    	// Returns the most recently created instance, or null before any onCreate and after that
    	// instance's onDestroy.
    	return AbstractRadioActivity.SINGLETON;
    }
	
	/**
     * Checks if network is available and updates the displayed content.
     */
    protected void checkNetworkState() {
    	// Posts to the UI thread, so any thread can call this. The network query runs in
    	// doInBackground, and the result is applied in onPostExecute. A missing active network
    	// counts as offline.
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				new MuteTeltetroAsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			    		NetworkInfo result = cm.getActiveNetworkInfo();
			    		return (result != null) && result.isConnectedOrConnecting();
					}
					
					@Override
		        	public void onPostExecute(final Boolean isOnline){
		            	online = isOnline;
		            	setContentAvailable();
		            }
					
				}.execute();
	        }});
    }
    
    public Navigation getNavigation(){
    	return navigation;
    }

    /**
     * Always returns true, so onBackPressed here always shows the quit dialog instead of the
     * default back behavior. Subclasses can override this and return false to get the default back
     * behavior.
     */
    protected boolean handleBackPressed() {
    	QuitRadioDialog.showDialog(this);
		return true;
    }
    
    public void handleIntent(final Intent received) {
        // The config is fetched first because link routing compares the URI host with
        // config.getPlatform(). The null-intent check also runs inside the callback, after the
        // config has arrived.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig config) {
            	if (received == null) {
                    Ln.w("Unable to handle null intent !");
                    return;
                }
                
                // Channel extras take precedence over the data URI. When a channel is present, the
                // URI is never examined.
                if ((received.getExtras() != null) && (received.getExtras().getSerializable(INTENT_EXTRA_CHANNEL) != null)) {
                    Channel targetChannel = (Channel) received.getExtras().getSerializable(INTENT_EXTRA_CHANNEL);
                    if (targetChannel != null) {
                        String platform = received.getExtras().getString(INTENT_EXTRA_PLATFORM);
                        handleIntentNewChannel(targetChannel, platform);
                        return;
                    }
                }
                
                Uri uri = received.getData();
                
                if (uri == null) {
                    Ln.v("Unable to handle: No data: %s", received.getData());
                    
                } else {
                    String scheme = uri.getScheme();
                    if ("https".equals(scheme)) {
                        String host = uri.getHost();
                        if (host.equals(config.getPlatform())) {
                            // Routes on the path segments. A first segment "broadcast" opens a
                            // program element, "validateMail" validates a registration, and any
                            // other first segment with "passwordChange" as the second opens the
                            // password dialog. A path too short for the segment being read throws,
                            // and the exception is logged below.
                            try {
                                List<String> paths = uri.getPathSegments();
                                String firstPath = paths.get(0);
                                if ("broadcast".equals(firstPath)) {
                                    handleIntentBroadcast(config, uri);
                                } 
                                else if ("validateMail".equals(firstPath)) {
                                    handleIntentRegistered(config, uri);
                                }
                                else {
                                    String secondPath = paths.get(1);
                                    if ("passwordChange".equals(secondPath)) {
                                        handleIntentPasswordChange(uri);
                                        
                                    } else {
                                        Ln.v("Wrong path %s", secondPath);
                                    }
                                }
                                
                            }catch(Exception e) {
                                Ln.w(e, "intent not well handled:");
                            }
                            
                        } else {
                            Ln.v("Unable to handle: Wrong host %s", host);
                        }
                    } else {
                        Ln.w("Unable to handle " + uri.toString() + ": Wrong scheme '" + scheme + "'");
                    }
                }
            }

            @Override
            public void onConfigError(String error) {
                String msg = "Unable to handle intent: " + error;
                DialogHelper.showError(AbstractRadioActivity.this, msg);
            }
        });
    }
    
    public boolean handleIntentBroadcast(final RemoteConfig config, final Uri uri) {
        Ln.d("Handling broadcast intent: %s", uri);
        
        // The second path segment holds the broadcast id. If it is missing, get(1) throws, and the
        // exception reaches the catch in handleIntent.
        String bid = uri.getPathSegments().get(1);
        if(bid == null) {
            Ln.w("Unable to handle broadcast intent: No broadcastId ");
            return false;
        }
        
        try {
            // Only the text before the first '-' is parsed. For example, "123-morning-show" gives
            // id 123. A non-numeric first token throws NumberFormatException, so the method
            // returns false.
            final long id = Long.parseLong(new StringTokenizer(bid,"-").nextToken()); 
            DaoFactory.instance().getDao().loadProgramElement(AbstractRadioActivity.this, config, id, new VolleyListener<ProgramElement>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                	Toast.makeText(getApplication(), R.string.err_show_broadcast, Toast.LENGTH_SHORT).show();
        			Ln.e(error.getCause(), "Unable to get element " + id + ": ");
                }
                
                @Override
                public void onResponse(ProgramElement result) {
                    // A null result counts as an unknown broadcast, and a private element is
                    // refused with its own message.
                    if (result == null) {
                        Ln.w("Error handling broadcast intent: unknown broadcast %d", id);
                        Toast.makeText(getApplication(), R.string.err_show_broadcast, Toast.LENGTH_SHORT).show();
                        
                    } else if (result.isPrivate()) {
                        Ln.w("Broadcast %d is private : no access !", id);
                        Toast.makeText(getApplication(), R.string.broadcast_not_available, Toast.LENGTH_SHORT).show();
                        
                    } else {
                        final Long podcastId = result.getPodcastId();
                        // Opens the podcast screen only for a positive podcast id with state
                        // "VISIBLE_AND_DOWNLOADABLE". For example, podcastId 42 with any other
                        // state, or a null or zero podcastId, opens the broadcast detail instead.
                        if ( (podcastId != null) && (podcastId > 0) && "VISIBLE_AND_DOWNLOADABLE".equals(result.getPodcastState()) ) { 
                            Ln.d("Displaying past broadcast %d", id);
                            PodcastActivity.showPodcastDetail(AbstractRadioActivity.this, result);
                            
                        } else {
                            Ln.d("Displaying future broadcast %d", id);
                            BroadcastActivity.showBroadcastDetail(AbstractRadioActivity.this, result);
                        }
                    }
                }
            });
            
            // True means only that the request was started. The outcome arrives later through the
            // listener.
            return true;
            
        }catch(Exception e) {
            Ln.w(e, "Error handling broadcast intent: ");
            return false;
        }
    }
    
    /**
     * Returns true only when a dialog was shown, which needs a "CONTENT" extra. A missing "TITLE"
     * falls back to the app name. onNewIntent uses the false result to pass the intent on to
     * handleIntent.
     */
    private boolean handleIntentMessage(Intent intent) {
        if (intent == null) {
            Ln.w("No intent provided: unable to extract message!");
            return false;
        }
        
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Ln.d("No bundle: unable to extract message!");
            return false;
        }
        
        String content = extras.getString("CONTENT");
        if (content == null) {
            Ln.d("No message content in intent !");
            return false;
        }
        
        String title = extras.getString("TITLE");
        if (title == null) {
            title = getResources().getString(R.string.app_name);
            Ln.w("No message title in intent !");
        }
        
        MessageDialog.showDialog(this, title, content);
        return true;
    }
    
    private boolean handleIntentNewChannel(Channel result, String platform) {
        if (result ==  null) {
            Ln.w("Error handling channel intent: No channel !");
            Toast.makeText(this, R.string.error_no_playback, Toast.LENGTH_LONG).show();
            return false;
        }
        
        TeltetroApplication application = getSApplication();
        if (application ==  null) {
        	Toast.makeText(this, R.string.error_no_playback, Toast.LENGTH_LONG).show();
            Ln.w("Unable to handle channel in intent : no Application");
            return false;
        }
        // When the channel manager's isSameAndSet returns true, playback is left as it is.
        // Otherwise live playback is restarted.
        if (application.getChannelManager().isSameAndSet(result, platform)) {
            Ln.d("Audio playback not changed.");
        } else {
        	Ln.i("Starting Listening on '%s' to channel %s...", platform,result);
        	
        	application.startLivePlayback();
        }

        return true;
    }

    
    /**
     * The last path segment is passed to the dialog as the tag. The activity's intent is then
     * replaced, so later getIntent() calls no longer see the link.
     */
    private boolean handleIntentPasswordChange(Uri uri) {
        try {
            String tag = uri.getLastPathSegment();
            Ln.i("Changing password....");
            ChangeLostPasswordDialog.show(this, null, tag);
            
            // Set a blank intent to the activity
            setIntent(new Intent());
            return true;
            
        }catch (Exception e) {
            Ln.w(e, "Password change intent not well handled: ");
            return false;
        }
    }
    
    private void handleIntentRegistered(final RemoteConfig config, Uri uri) {
        if (uri == null) {
            Toast.makeText(this, "Unable to handle registration intent : no tag", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The tag is the last path segment. The server validates it, and on success it returns the
        // user whose e-mail pre-fills the login screen.
        String tag = uri.getLastPathSegment();
        Ln.i("Handling registration intent. Let's validate tag %s", tag);
        try {
            DaoFactory.instance().getDao().validate(config, tag, new VolleyListener<User>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogHelper.showError(AbstractRadioActivity.this, R.string.error_user_validate);
                }
                
                @Override
                public void onResponse(User result) {
                    if (result == null) {
                        DialogHelper.showError(AbstractRadioActivity.this, R.string.error_user_validate);
                        return;
                    }
                    
                    // Remove the handled intent
                    setIntent(new Intent());

                    String eMail = result.getEmail();
                    Ln.v("Validation performed. Trying to sign in as %s...", result.getEmail());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { }
                    });

                    LoginActivity.show(eMail);

                }
            });
        
        } catch (Exception e) {
            Ln.w(e, "Unable to handle validation:");
            Toast.makeText(this, "Unable to handle registration intent.", Toast.LENGTH_SHORT).show();
        }
        
    }
    
    @Override
    public void onAuthenticationChange(RemoteConfig config, AuthData data, boolean authenticated) {
        // Always records the denial and always forwards to navigation. The switcher changes only
        // when the result differs from contentAvailable. For example, contentAvailable false and
        // authenticated true sets the content visible and triggers a refresh.
        accessDenied = !authenticated;
        if(authenticated != contentAvailable)  {
    		if (authenticated) {
				contentAvailable = true;
                setContentAvailable();
                this.onRefresh();
            } else {
            	contentAvailable = false;
            	setContentAvailable();
            }
        }
        
        navigation.onAuthenticationChange(config, data, authenticated);
	}
	
	@Override
    public final void onBackPressed() {
        // Final, so back-press handling can only be changed through handleBackPressed.
        if(!handleBackPressed()) {
        	super.onBackPressed();
        }
    }
    
    @Override
    @UiThread()
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and before the authentication listener registers, so
		// instance() and the listener are live from the start of creation.
		AbstractRadioActivity.SINGLETON = this;
        TeltetroApplication.debugEllapsedTime("Radio activity onCreate beginning");
		AuthSchemeFactory.instance().addAuthenticationListener(this);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
        initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            Ln.w("No action bar !!!");

        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }

        // The switcher and player must be found before navigation is built and intents are
        // handled, because setContentAvailable and the state listener use them.
        switcher = (ViewSwitcher) findViewById(R.id.main_flipper);
        player = (Player) findViewById(R.id.ui_player);
        player.setAlecouteListener(alecouteListener);
        player.onCreate();
        navigation = new Navigation(this);

        // Pretend there is no hardware menu key so the overflow menu is always shown
        if(DEVICE_VERSION >= DEVICE_HONEYCOMB) {
            // Forces ViewConfiguration's private sHasPermanentMenuKey flag to false through
            // reflection. Any failure, such as the field not existing, is ignored and the default
            // menu behavior stays.
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) { // Ignore
            }
        }
        // Without an application, or without a channel manager, channel updates never reach the
        // navigation menu.
        if (getSApplication() != null) {
	        if (getSApplication().getChannelManager()==null) {
	        	Ln.w("Unable to add channel listener : no channel manager !");
	        } else {
	        	getSApplication().getChannelManager().addListener(channelListener);
	        }
        }
        
        // Handle incoming intent
        onNewIntent(getIntent());
        
        // Remove handled intent
        setIntent(new Intent());
        
        // Refresh Firebase Token
        refreshFirebaseToken();
        
        TeltetroApplication.debugEllapsedTime("Radio activity onCreate end");
        
    }
	
	@Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        super.onCustomColors(colors);
        if(navigation != null) {
            navigation.onCustomColors(colors);
        }
        if(player != null) {
            player.onCustomColors(colors);
        }
    }
    
	@Override public void onDestroy() {
		super.onDestroy();
		navigation.onDestroy();
		getSApplication().getChannelManager().removeListener(channelListener);
		AuthSchemeFactory.instance().removeAuthenticationListener(this);
		if(player != null) {
            player.onDestroy();
        }
		// The check keeps a newer instance's registration intact when an older instance is
		// destroyed.
		if (SINGLETON == this) {
			SINGLETON = null;
		}
    }
	
	
    @Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A shown message stops handling here. Only intents without a message are routed by
        // handleIntent.
        if (handleIntentMessage(intent)) {
            Ln.v("Intent did not contain a message");
        } else {
        	handleIntent(intent);
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			navigation.onHomePressed();
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    }
	
    @Override
	public void onPause() {
        // Undoes the registrations made in onResume, so the receiver and the player listeners are
        // only active while this activity is in the foreground.
        unregisterReceiver(mConnReceiver);
        // Must mirror onResume exactly. An unmatched unregisterReceiver throws
        // IllegalArgumentException.
        Listeners.instance().removePlayerServiceListener(sharingListener);
        Listeners.instance().removePlayerServiceListener(playerListener);
        getSApplication().removeStateChangeListener(stateChangeListener);
        super.onPause();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Navigation prepares the menu items before the superclass applies its own changes.
    	navigation.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRefresh() {
    	// Invoke on UI thread
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	supportInvalidateOptionsMenu();
            	navigation.onRefresh();
            	player.onRefresh();
            }           
        });
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Handles only the participation call request. Each returned permission is checked in
        // turn: a granted CALL_PHONE starts participation, and a refused one shows an error.
        if(ParticipationDialog.CALL_PHONE_REQUEST_CODE == requestCode) {
            for(int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.CALL_PHONE:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Ln.i("PERMISSIONS: Permission %s granted !", Manifest.permission.CALL_PHONE);
                            ParticipationDialog.participate(this);
                        } else {
                            Ln.w("PERMISSIONS: %s NOT granted !", Manifest.permission.CALL_PHONE);
                            DialogHelper.showError(this, R.string.not_allowed);
                        }
                        break;
                    default:
                        Ln.d("PERMISSIONS: Don't know how to handle permissions %s requests result %d", permissions[i], grantResults[i]);
                        break;
                }
            }
        } else {
            Ln.d("PERMISSIONS: Don't know how to handle permissions requests result...");
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        // Registration order matters: the listeners and receiver are in place before the current
        // state is replayed and the network and authentication checks start, so none of their
        // results are missed.
        Listeners.instance().addPlayerServiceListener(sharingListener);
        Listeners.instance().addPlayerServiceListener(playerListener);
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the current state to stateChangeListener, then every change while resumed, so
        // the limit dialog and player reflect it.
        getSApplication().addStateChangeListener(stateChangeListener);
        // Replays the current state to the listener, so stateChangedOnUi runs even when nothing
        // changes while the activity is resumed.
        getSApplication().getCurrentState(stateChangeListener);
        // Display values from app state
        navigation.onRefresh();
        checkNetworkState();
        
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull final RemoteConfig config) {
            	// Loaded before the check starts, so a denial passes on the cached data rather
            	// than nothing.
            	final AuthData curData = AuthData.load(AbstractRadioActivity.this);
                // Check Auth with cached data from last login
                TeltetroApplication.getInstance().getLoginContext().check(AbstractRadioActivity.this, config, new IAuthListener2() {
                    
                    @Override
                    public void accessAllowed(AuthData data) {
                        onAuthenticationChange(config, data, true);
                    }
                    
                    @Override
                    public void accessDenied(String errorMessage) {
                        onAuthenticationChange(config, curData, false);
                    }
                });
            }
            
            @Override
            public void onConfigError(String error) {
                // The error text is appended directly after "Internal error" with no separator.
                String msg = "Internal error" + error;
                DialogHelper.showError(AbstractRadioActivity.this, msg);
            }
        });
	}

    @Override
	public void onStart() {
		super.onStart();

        // Runs on every start: the config callback updates the time through the DAO and then asks
        // the application to display an ad.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

            @Override
            public void onConfig(RemoteConfig config) {
                DaoFactory.instance().getDao().updateTime(config);

                // Pub
                getSApplication().displayAdd(AbstractRadioActivity.this, config);

            }

            @Override
            public void onConfigError(String error) {
                Ln.e("Error while starting: %s", error);
            }
        });

        TeltetroApplication.debugEllapsedTime("Radio activity onStart");
    }
    
    /**
     *  Registers the Firebase token on the Teltetro server.
     */
    private void refreshFirebaseToken() {
    	// A failed check only logs a warning, and token retrieval still runs. An unsupported
    	// device may already have been finished by checkPlayServices.
    	if (!checkPlayServices(this)) {
			Ln.w("Wrong version of google play service. Trying anyway to use Firebase...");
		}
    	
    	final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    	Ln.v("Fcm: Firebase token is " + refreshedToken);
    	// A null token means nothing is registered on the server until a later call gets one.
    	if (refreshedToken != null) {
    		SubscriptionsContext.instance().registerOnTeltetroServer(this, refreshedToken, new VolleyListener<List<AbstractSubscription>>() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Ln.e(error.getCause(), "Fcm: Unable to register with Firebase token '%s': ", refreshedToken);
					
				}

				@Override
				public void onResponse(List<AbstractSubscription> objects) {
					Ln.v("Fcm: Registered with Firebase token '%s'", refreshedToken);
				}
				
			});
    	}

    }
    
    /**
     * Returns whether the displayed child changed. For example, contentAvailable true and online
     * false selects child 1 and returns false if child 1 was already shown. It returns false
     * before onCreate has found the switcher.
     */
    public boolean setContentAvailable() {
    	if(switcher == null) { // Not yet loaded
    		return false;
    	}
    	
    	int displayedChildId = switcher.getDisplayedChild();
		boolean changed = true;
    	if (contentAvailable && online) {
			changed = (displayedChildId != 0);
    		switcher.setDisplayedChild(0);
    	} else {
			changed = (displayedChildId != 1);
    		switcher.setDisplayedChild(1);
    	}
		return changed;
	}
    
    /**
     * Shows the currently played element (live or podcast) when touched.
     */
    private final View.OnTouchListener alecouteListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            // Acts only on ACTION_DOWN, yet returns true for every event, so the player view
            // consumes all touches. A null played element means live playback and moves the pager
            // to the live page. A non-null element opens its podcast detail.
            if ((event != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                
                // Get current playback (podcast or live)
                new TeltetroAsyncTask<ProgramElement>() {
                    
                    @Override
                    protected ProgramElement doInBackground(Void... params) {
                        return getSApplication().getPlayedElement();
                    }

                    @Override
                    public void postExecute(ProgramElement result) {

                        if(result == null) {
                            Ln.v("A l'écoute: current playback is live !");
                            if(navigation != null) {
                            	Toast.makeText(AbstractRadioActivity.this, R.string.listening_live, Toast.LENGTH_SHORT).show();
                                navigation.setPagerPosition(RadioPagerAdapter.LIVE);
                            }
                            
                        } else {
                        	Toast.makeText(AbstractRadioActivity.this, AbstractRadioActivity.this.getResources().getString(R.string.listening_podcast, result.getBroadcastTitle()), Toast.LENGTH_SHORT).show();
                            Ln.v("A l'écoute: current playback is %s !", result);
                            PodcastActivity.showPodcastDetail(AbstractRadioActivity.this, result);
                        }                        
                    }}.execute();
                
            }
            return true;
        }

    };
    
    /**
     * Hides the content and displays the limit reached dialog.
     */
	public void showHearingLimitReached(){
		// Posted to the UI thread, so the state listener can call it. It hides the content,
		// rebuilds the menu and shows the limit dialog every time it runs.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Ln.w("Max Channel Hearing reached !");
                contentAvailable = false;
                setContentAvailable();
                supportInvalidateOptionsMenu();
                LimitReachedDialog.showDialog(AbstractRadioActivity.this);
            }
        });
	}

	public void unshowHearingLimitReached(){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restores the content only if the last authentication check did not deny access.
                // The menu is rebuilt only when the switcher actually changed.
                contentAvailable = !accessDenied;
                boolean changed = setContentAvailable();
                if (changed) {
                    supportInvalidateOptionsMenu();
                }
            }
        });
	}
}
