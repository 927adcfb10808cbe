/*
 * Runs audio playback as an Android service. A start intent carrying a serialized AudioContent
 * under DATA sets up a media session, a new MediaPlayer prepared asynchronously, and the session
 * metadata. Intents that carry an action, sent by the notification buttons, are passed to the
 * application's onButton instead. MediaPlayer callbacks are forwarded to the application's
 * machine, and every access to the player is guarded by the sync lock. The shared content object
 * holds the URL, the title and the PLAYING/PAUSED status that the notification and the session
 * metadata read; title updates arriving through Listeners rebuild the notification after a remote
 * config fetch.
 */
package com.teltetro.android.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.actions.PlayerAction;
import com.teltetro.android.player.actions.PlayerActionPause;
import com.teltetro.android.player.actions.PlayerActionPlay;
import com.teltetro.android.player.actions.PlayerActionResume;
import com.teltetro.android.player.actions.PlayerActionSeek;
import com.teltetro.android.player.actions.PlayerActionStop;
import com.teltetro.android.player.actions.PlayerActionVolumeDown;
import com.teltetro.android.player.actions.PlayerActionVolumeNormal;

import java.util.Map;

/**
 * The type parameter T appears only in the return type of LocalBinder.getService.
 */
public class PlayerService<T extends TeltetroActivity> extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * buildNotification also handles a status that is neither value, such as null, by showing a
     * pause icon with no action attached.
     */
    public enum PlaybackStatus {PLAYING, PAUSED}

    /**
     * Both notify and cancel use this one id, so each build replaces the previous notification and
     * removeNotification clears it.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String NOTIFICATION_CHANNEL = "default";

    /**
     * These action strings go on the notification PendingIntents; onStartCommand sends any intent
     * with an action to handleIncomingActions, which compares it ignoring case.
     */
    public static final String ACTION_PLAY = "com.teltetro.audioplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.teltetro.audioplayer.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.teltetro.audioplayer.ACTION_STOP";
    public static final String MEDIA_SESSION = "MEDIA_SESSION";
    /**
     * Extra key under which a data start command carries the serialized AudioContent.
     */
    public static final String DATA = "data";

    /**
     * Built in a field initializer, so each action receives this service before onCreate has run;
     * all are registered in onCreate and unregistered in onDestroy.
     */
    private final PlayerAction[] actions = new PlayerAction[]{
            new PlayerActionPlay(this),
            new PlayerActionStop(this),
            new PlayerActionResume(this),
            new PlayerActionPause(this),
            new PlayerActionVolumeDown(this),
            new PlayerActionVolumeNormal(this),
            new PlayerActionSeek(this)
    };

    /**
     * Focus is requested after preparation starts in initMediaPlayer, and abandoned in resetPlayer
     * and in onDestroy.
     */
    private final AudioFocus audioFocus = new AudioFocus();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread, so the runnable posted by buildNotification runs there.
     */
    private final Handler handler = new Handler();
    private final IBinder iBinder = new LocalBinder();
    /**
     * Lock that guards mMediaPlayer, preparing and resumePosition; Java monitors are reentrant, so
     * a guarded method can call another guarded one.
     */
    private final Object sync = new Object();
    private final Telephony telephony = new Telephony();

    /**
     * Null until initMediaPlayer runs and again after resetPlayer; most player methods become
     * no-ops while it is null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Replaced by each data start command; before the first one it is a default instance.
     */
    private AudioContent content = new AudioContent();
    private String appName;

    /**
     * Saved by pauseMedia only when the player was actually playing, and read by resumeMedia right
     * after start.
     */
    private int resumePosition;

    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * True from initMediaPlayer until onPrepared or stopMedia; isPlaying and the notification both
     * treat this period as playing.
     */
    private boolean preparing = false;

    public AudioContent getContent() {
        return content;
    }

    public void setContent(AudioContent content) {
        this.content = content;
    }

    /**
     * @return Position in milliseconds or -1 if the MediaPlayer is not playing
     */
    public int getMediaPlayerPosition() {
        // Reading the position only while playing means a paused or preparing player also gives
        // -1.
        synchronized (sync) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return mMediaPlayer.getCurrentPosition();
            }
        }
        return -1;
    }

    /**
     * Bound clients in the same process get the service instance directly through this binder.
     */
    public class LocalBinder extends Binder {
        public PlayerService<T> getService() {
            return PlayerService.this;
        }
    }

    /**
     * Live titles are always shown as PLAYING. On-demand progress maps isPlaying true to PLAYING
     * and false to PAUSED.
     */
    private final PlayerServiceListener activeProgramListener = new BasePlayerServiceListener() {


        @Override
        public void onLiveProgress(int bufferPercent, boolean isPlaying, String title) {
            // Each callback is filtered by the content type: live progress counts only for live
            // content and media progress only for on-demand content, so the two cannot overwrite
            // each other's status.
            if (content.live) {
                PlayerService.this.onNewTitle(title, PlaybackStatus.PLAYING);
            }
        }

        @Override
        public void onMediaProgress(int duration, int currentMs, int buffering, boolean isPlaying, String title, Long playlistId) {
            if (!content.live) {
                PlayerService.this.onNewTitle(title, isPlaying ? PlaybackStatus.PLAYING : PlaybackStatus.PAUSED);
            }
        }

        @Override
        public void onNoMusic(String title) {
            // No music always sets PAUSED, whether or not the content is live; if the player was
            // already reset, the notification build returns without showing anything.
            PlayerService.this.onNewTitle(title, PlaybackStatus.PAUSED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // The buffering percent is passed to the machine unchanged.
        TeltetroApplication.getInstance().getMachine().onBufferingUpdate(player, percent);
    }

    /**
     * The player is stopped, then the machine is told, then the notification is cancelled. The
     * player is not released; that waits for resetPlayer or onDestroy. The media session's onStop
     * also calls this.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        stopMedia();
        TeltetroApplication.getInstance().getMachine().onPlaybackCompletedOnUI();
        removeNotification();
    }

    @Override
    public void onCreate() throws RuntimeException {
        super.onCreate();
        Ln.v("PLAYBACK: service onCreate()");

        Listeners.instance().addPlayerServiceListener(activeProgramListener);
        // Android sends this broadcast when output is about to become noisy, such as when
        // headphones are unplugged; the receiver pauses playback.
        IntentFilter audioIntent = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, audioIntent);
        for (PlayerAction action : actions) {
            action.register();
        }

        telephony.onCreate(this);
        Ln.d("PlayerService created.");
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate. The player is stopped and then released under the lock, and a
        // released player must not be used again. Focus is abandoned and the notification is
        // cancelled before the receiver and the actions are unregistered.
        super.onDestroy();

        Listeners.instance().removePlayerServiceListener(activeProgramListener);
        synchronized (sync) {
            if (mMediaPlayer != null) {
                stopMedia();
                mMediaPlayer.release();
            }
        }
        audioFocus.abandon(this);
        removeNotification();

        // unregisterReceiver throws if the receiver was never registered; the registration in
        // onCreate is what makes this call valid.
        unregisterReceiver(becomingNoisyReceiver);

        for (PlayerAction action : actions) {
            action.unregister();
        }

        telephony.onDestroy(this);

        Ln.v("Player service destroyed.");
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion, which stops the media and removes the notification.
        Ln.v("MediaPlayer error %d/%d", what, extra);
        // The call from initMediaPlayer passes MEDIA_ERROR_UNKNOWN (1) and 0, so the message ends
        // in ": 1-0".
        String error = "Error playing media at " + content.url + ": " + what + "-" + extra;
        Ln.e(error);
        TeltetroApplication.getInstance().getMachine().onErrorOnUI(error);
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Ln.v("MediaPlayer info %d/%d", what, extra);
        TeltetroApplication.getInstance().getMachine().onInfo(mediaPlayer, what, extra);
        // Returning false marks the info as not handled; it has no other effect.
        return false;
    }

    /**
     * Called once the player has finished preparing
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // preparing is cleared before playMedia, so from here isPlaying depends only on the
        // player's own state.
        preparing = false;
        Ln.v("Media '%s' prepared.", content.url);
        playMedia();
        TeltetroApplication.getInstance().getMachine().onPreparationCompleted();
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
    }

    /**
     * Service command processing
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent; the default value from super is
        // returned without touching the player.
        if (intent == null) {
            Ln.w("Null intent for PlayerService !");
            return super.onStartCommand(intent, flags, startId);
        }
        Ln.v("Start command received: %s", intent);
        // Action intents never change content or the player here; they only reach onButton.
        if (intent.getAction() != null) {
            handleIncomingActions(intent);
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            // content is overwritten before it is checked, so a rejected command leaves content
            // null or without a URL; isAlreadyPlaying checks for null content. A wrong extra type
            // fails the cast and lands in the catch.
            content = (AudioContent) intent.getSerializableExtra(DATA);
            if (content == null || content.url == null || content.url.isEmpty()) {
                Ln.e("Unable to playback null url !");
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        } catch (Exception e) {
            Ln.e(e, "Unable to start playback !");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Once a media session exists, later data commands only replace content. Below API 21
        // mediaSession stays null, so every data command releases the player and builds a new one.
        if (mediaSession == null) {
            // The session must exist before updateMetaData runs, because that method returns early
            // without one. resetPlayer abandons focus and releases any old player before
            // initMediaPlayer builds a new one and requests focus again.
            try {
                initMediaSession();
                resetPlayer();
                initMediaPlayer();
                updateMetaData();
            } catch (Exception e) {
                Ln.e(e, "Error initializing callback !");
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Defer functionality from MediaPlayer
     */
    public void pauseMedia() {
        // The position is saved only if a pause really happened, but the status is set to PAUSED
        // in every case, including while the player is still preparing. The notification is
        // rebuilt outside the lock because the build waits on a config fetch.
        synchronized (sync) {
            if (mMediaPlayer == null) {
                Ln.w("Unable to pause: null media player !");
                return;
            }
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                resumePosition = mMediaPlayer.getCurrentPosition();
            }
            content.status = PlaybackStatus.PAUSED;
        }
        buildNotification();
    }

    /**
     * Volume goes back to full, undoing volumeDown's 0.1, and start is skipped if the player is
     * already playing, so a repeated onPrepared call does not restart the stream.
     */
    private void playMedia() {
        if (mMediaPlayer == null) {
            Ln.w("Unable to play: null media player !");
            return;
        }
        synchronized (sync) {
            mMediaPlayer.setVolume(1, 1);
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }
    }

    public void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Setting the field to null makes the other player methods no-ops and stops buildNotification
     * from showing anything until a new player exists.
     */
    public void resetPlayer() {
        synchronized (sync) {
            if (mMediaPlayer != null) {
                audioFocus.abandon(this);
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Example: a pause at 42000 ms stores 42000, and a later resume starts the player and then
     * seeks back to 42000.
     */
    public void resumeMedia() {
        synchronized (sync) {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(resumePosition);
            }
            content.status = PlaybackStatus.PLAYING;
        }
        buildNotification();
    }

    /**
     * The position is in milliseconds; nothing happens when there is no player.
     */
    public void seekTo(int position) {
        synchronized (sync) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * Configures the player and initializes it
     */
    public void initMediaPlayer() {
        // The listeners are attached before reset, and reset leaves the new player idle, ready for
        // setDataSource.
        synchronized (sync) {
            Ln.i("Starting playback of %s", content.url);
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnInfoListener(this);

            mMediaPlayer.reset();

            preparing = true;

            Uri uri = Uri.parse(content.url);
            // The cookie map is passed to setDataSource as request headers for the stream.
            Map<String, String> cookies = TeltetroApplication.getHttp().getCookies(uri);

            try {
                mMediaPlayer.setDataSource(this, uri, cookies);
            } catch (Exception e) {
                Ln.e("Error creating media player !");
                // Without a source the player cannot prepare: the machine gets the error instead.
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                // This return leaves the method entirely, so no audio focus is requested after a
                // failed source.
                return;
            }

            // Let's fetch the contents
            mMediaPlayer.prepareAsync();
            Ln.d("Media player initialized and preparing");
        }

        // Focus is requested outside the lock; if it is refused, the service stops itself even
        // though preparation has already begun.
        if (!audioFocus.request(this)) {
            Ln.e("Unable to start playback: Unable to gain focus");
            stopSelf();
        }

    }

    /**
     * The player is stopped but not released, and content is kept; clearing preparing makes
     * isPlaying report false even if an asynchronous preparation is still pending.
     */
    public void stopMedia() {
        synchronized (sync) {
            if (mMediaPlayer == null) {
                return;
            }
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            preparing = false;
        }
    }

    public void volumeDown() {
        synchronized (sync) {
            if (mMediaPlayer == null) {
                return;
            }
            // Both channels drop to 10 percent; volumeNormal and playMedia bring them back to 1.0.
            mMediaPlayer.setVolume(0.1f, 0.1f);
        }
    }

    public void volumeNormal() {
        synchronized (sync) {
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    /**
     * Get if MediaPlayer is playing.
     *
     * @return true if is playing
     */
    public boolean isMediaPlayerPlaying() {
        // Counts only actual playback; isPlaying also counts a player that is still preparing.
        synchronized (sync) {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        }
    }

    boolean isPlaying() {
        synchronized (sync) {
            // Package-private; it is called from isAlreadyPlaying while that method already holds
            // sync.
            return mMediaPlayer != null && (preparing || mMediaPlayer.isPlaying());
        }
    }

    /**
     * The intent targets this service, so a tap reaches onStartCommand with its action set; the
     * request codes used are pause 0, play 1 and stop 2.
     */
    private PendingIntent playbackAction(String action, int actionNumber) {
        Intent playbackAction = new Intent(this, PlayerService.class);
        playbackAction.setAction(action);
        return PendingIntent.getService(this, actionNumber, playbackAction, 0);
    }

    public boolean isAlreadyPlaying(String url) {
        synchronized (sync) {
            // url must be non-null because equals is called on it. Example: same URL with a
            // prepared player that is playing passes every check; onPrepared finds the player
            // already started and only notifies the machine, and the method returns true.
            if (content == null || !url.equals(content.url) || !isPlaying()) {
                return false;
            }
            // On a match with a prepared player, onPrepared runs again, so playMedia is retried and
            // the machine gets a preparation-completed event as if freshly started. A player still
            // preparing gets its own onPrepared later.
            if (!preparing)
                onPrepared(mMediaPlayer);
            Ln.v("Already playing '%s', nothing to do.", url);
            return true;
        }
    }

    /**
     * The title is kept as content.content. The notification is
     * rebuilt only when the status or title changes. A null status leaves the status as it is.
     */
    public void onNewTitle(String title, PlaybackStatus status) {
        // A null title is ignored. Example: with the status unchanged, a title going from "A" to
        // "B" triggers a rebuild, while the same status and the same title do not.
        if (title == null) {
            Ln.w("Notification %d : Not title!", NOTIFICATION_ID);
            return;
        }
        boolean refresh = false;
        if (status != null && status != this.content.status) {
            this.content.status = status;
            refresh = true;
        }
        if (this.content.content == null || !this.content.content.equals(title)) {
            this.content.content = title;
            refresh = true;
        }
        if (refresh) {
            buildNotification();
        }
    }

    public void buildNotification() {
        // The radio name from the remote config becomes the notification title. Its fetch may call
        // back later, and the build is posted to the handler so it runs on the main thread.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig config) {
                if (config == null || config.getRadio() == null) {
                    Ln.e("Unable to build notification : no config");
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlayerService.this.buildNotification(config.getRadio().getName());
                    }
                });
            }

            @Override
            public void onConfigError(String message) {
                Ln.e("Unable to build notification : no config !");
            }
        });
    }

    private void buildNotification(String title) {
        // A title that arrives after a stop (the "no music" one) must not bring back the notification
        // the stop removed: a reset player has none.
        if (mMediaPlayer == null)
            return;
        // The title parameter is the radio name, while content.content supplies the text line.
        int icon;
        PendingIntent action;
        String actionDescription;

        // Live content that is playing or preparing shows a stop icon with ACTION_STOP, on-demand
        // content shows pause with ACTION_PAUSE, and paused content shows play with ACTION_PLAY.
        if (this.content.status == PlaybackStatus.PLAYING || preparing) {
            icon = android.R.drawable.ic_media_pause;
            if (this.content.live) {
                icon = R.drawable.ic_notif_stop;
                actionDescription = "stop";
                action = playbackAction(ACTION_STOP, 2);
            } else {
                actionDescription = "pause";
                action = playbackAction(ACTION_PAUSE, 0);
            }
        } else if (this.content.status == PlaybackStatus.PAUSED) {
            icon = android.R.drawable.ic_media_play;
            actionDescription = "play";
            action = playbackAction(ACTION_PLAY, 1);
        } else {
            actionDescription = "pause";
            action = null;
            icon = android.R.drawable.ic_media_pause;
        }
        Bitmap bigIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Intent intent = new Intent(this, TeltetroApplication.clazz);
        // Tapping the notification body opens the activity class supplied by the application.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Android 8.0 and later need a channel before posting; a null sound keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Channel name";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        // setOnlyAlertOnce stops each re-notify under the same id from alerting the user again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setShowWhen(false)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setLargeIcon(bigIcon)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(this.content.content)
                .setSubText(this.content.extra)
                .setContentIntent(contentIntent);

        // The button and MediaStyle are added only when a session exists, so below API 21 the
        // notification has no action. setShowActionsInCompactView(0) shows that single action in
        // the compact view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null) {
            notificationBuilder.addAction(icon, actionDescription, action)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0));
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * All three actions call the same onButton, so which of them arrived is not passed on; unknown
     * actions are ignored.
     */
    private void handleIncomingActions(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String actionString = intent.getAction();
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            TeltetroApplication.getInstance().onButton();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            TeltetroApplication.getInstance().onButton();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            TeltetroApplication.getInstance().onButton();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; every noisy broadcast pauses playback.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
        }
    };

    private void initMediaSession() {
        // The session is created once; below API 21 none is created and mediaSession stays null.
        if (mediaSession != null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION);
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        // Transport commands from media buttons and controllers arrive in the callback set below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The metadata update is asynchronous and runs again from onStartCommand once the player
        // is set up.
        updateMetaData();
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            //Handle Media Callback
            @Override
            public void onPause() {
                super.onPause();
                // Session pause and play map to pauseMedia and resumeMedia, which also update the
                // status and the notification.
                pauseMedia();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                resumeMedia();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }

            @Override
            public void onStop() {
                // The notification is removed and the player stopped; onCompletion then repeats
                // the stop, which is a no-op once playback has stopped, and notifies the machine.
                super.onStop();
                removeNotification();
                stopMedia();
                onCompletion(mMediaPlayer);
            }
        });
    }

    public void updateMetaData() {
        // Nothing happens without a session. The album is the radio name, the art is the launcher
        // icon, and the title is content.content as it stands when the config arrives.
        if (mediaSession == null) {
            return;
        }
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                if (config.getRadio() == null) {
                    Ln.e("Unable to update metadata: no config");
                    return;
                }
                Bitmap albumArt = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, config.getRadio().getName())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, content.content)
                        .build());
            }

            @Override
            public void onConfigError(@NonNull String message) {
                Ln.e("Unable to update metadata: no config !");
            }
        });
    }
}
