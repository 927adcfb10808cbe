/*
 * Full-screen activity that plays one video whose URI string comes in the launching intent's
 * URI_PARAM extra, with standard media controls, and closes with a toast when playback completes.
 * Playback starts in onStart once audio focus is arranged: from API 26 the VideoView is given the
 * focus type to request itself, below that focus is requested from AudioManager and the activity
 * finishes if it is refused. The position is saved in onSaveInstanceState and, after recreation,
 * used by onStart to seek. onStop abandons focus and stops playback; without a URI, the focus and
 * playback calls are skipped.
 */
package com.teltetro.android.ui.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltetro.android.R;
import com.teltetro.android.TeltetroActivity;
import com.teltetro.android.dao.util.Ln;

public class InternalVideoActivity extends TeltetroActivity {


    public final static int REQUEST_CODE = 12321;
    /**
     * Intent extra key read in onCreate for the video URI string.
     */
    public static final String URI_PARAM = "URIPARAM";

    /**
     * Bundle key under which the playback position in milliseconds is saved and restored.
     */
    private static final String PLAYBACK_TIME = "play_time";
    private VideoView mContentView;
    private String uri;
    private AudioManager mAudioManager;
    /**
     * Ignores every focus change, so losing focus to another app neither pauses nor stops the
     * video.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Position in milliseconds restored from saved state; 0 means no saved position.
     */
    private int mCurrentPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.internal_activity_video);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(PLAYBACK_TIME);
        }

        mContentView = (VideoView) findViewById(R.id.video_view);

        final Bundle extras = getIntent().getExtras();
        if (extras!= null)
        {
            uri = extras.getString(URI_PARAM);
            // Without a URI the view gets no source and uri stays null, which makes onPause,
            // onStart and onStop skip their playback calls.
            if (uri != null)
            {
                mContentView.setVideoURI(Uri.parse(uri));
                Ln.i("Video URI found: %s", uri);
            }
        }

        mContentView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Toast.makeText(InternalVideoActivity.this, "Playback completed", Toast.LENGTH_SHORT).show();
                finish(); // exit current activity !
            }
        });
        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(mContentView);
        mContentView.setMediaController(mediaController);


    }

    @Override
    public void onPause() {
        super.onPause();
        // From API 24 (N) the video is not paused here and keeps running until onStop.
        if (uri != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            mContentView.pause();
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Reads the position while the view still holds its player, before onStop calls
        // stopPlayback.
        savedInstanceState.putInt(PLAYBACK_TIME, mContentView.getCurrentPosition());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (uri != null) {
            // Request audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Hands the focus type to the VideoView, which requests focus on its own when
                // started.
                mContentView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN);
                mContentView.start();
            } else {
                int result = mAudioManager.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                // Playback starts only when focus is granted; otherwise the activity closes.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    mContentView.start();
                else {
                    Ln.w("Unable to gain focus !");
                    finish(); // unable to focus ...
                }
            }
        }
        // Runs after start; for example a restored position of 45000 ms resumes at 0:45, while 0
        // seeks to 1 ms.
        if (mCurrentPosition > 0) {
            mContentView.seekTo(mCurrentPosition);
        } else {
            // Skipping to 1 shows the first frame of the video.
            mContentView.seekTo(1);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (uri!=null)
        {
            // Releases the focus requested with afChangeListener and stops playback.
            mAudioManager.abandonAudioFocus(afChangeListener);
            mContentView.stopPlayback();
        }
    }
}
