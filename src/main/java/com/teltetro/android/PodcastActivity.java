/*
 * Detail screen for one podcast that shows a comment button only when the remote config allows
 * comments and this podcast is the one playing. showPodcastDetail starts it with the element as an
 * extra. onCreate wires the PodcastLayout, registers a player listener and checks the played
 * element in the background. Two flags, commentsEnabled from onConfig and podcastCommentVisible
 * from playback, are combined in updateCommentButtonVisibility whenever either changes.
 * startPlayback launches an internal video activity with request code 12321, which
 * onActivityResult recognises.
 */
package com.teltetro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.teltetro.android.auth.AuthData;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.MusicListener;
import com.teltetro.android.ui.comment.PostBroadcastCommentDialog;
import com.teltetro.android.ui.dialog.ElementSubscriptionDialog;
import com.teltetro.android.ui.element.PodcastLayout;
import com.teltetro.android.ui.playback.InternalVideoActivity;
import com.teltetro.android.util.AndroidColors;

public class PodcastActivity<T extends PodcastActivity<T>> extends BroadcastActivity {

    /**
     * Created with the activity, so posted runnables run on the thread that built it, where views
     * may be changed.
     */
    private final Handler handler = new Handler();
    private PodcastLayout layout; // Assigned in onCreate

    /**
     * Set from the config's comment status; both this flag and podcastCommentVisible must be true
     * for the button to show.
     */
    private boolean commentsEnabled = false;
    private boolean podcastCommentVisible = false;

    /**
     * Null until onCreate looks it up; updateCommentButtonVisibility tolerates that.
     */
    protected FloatingActionButton postComment;

    public PodcastActivity() {
        super("Podcast activity", R.layout.podcast_activity);
        element = null;
    }

    public static void showPodcastDetail(Activity from, ProgramElement podcast) {
        Intent intent = new Intent(from, PodcastActivity.class);
        // The podcast travels in the intent under the key ELEMENT, so ProgramElement must be
        // storable as an intent extra.
        intent.putExtra("ELEMENT", podcast);
        from.startActivity(intent);
    }

    private final MusicListener mListener = new MusicListener() {
        @Override
        public void onMusicChanged() {
            super.onMusicChanged();
            // View updates are posted to the handler so layout and button changes run on the
            // activity's thread, whichever thread reports the music change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    layout.updatePlayStatus(element);

                    Long current = getCurrentMediaId();
                    // Whether this podcast's id equals the current media id decides whether the
                    // comment button may appear; a null current id gives false.
                    boolean podcastVisible = element.getPodcastId().equals(current);
                    Ln.v("current=%s, me=%s", current, element);
                    showCommentButton(podcastVisible);
                }
            });
        }
    };

    @Override
    public void onAuthenticationChange(RemoteConfig config, AuthData auth, boolean authenticated) {
        // The element is reloaded only when authenticated is true.
        if (authenticated) {
            refreshElement();
        } else {
            Ln.w("Unable to refresh element: not allowed");
        }
    }

    @Override
    public void onClick(View view) {
        ElementSubscriptionDialog.show(this, element, false);
    }

    @Override
    @CallSuper
    public void onConfig(@NonNull RemoteConfig config) {
        super.onConfig(config);
        // PostAuth and PostAll enable commenting; any other status hides the button regardless of
        // playback.
        switch (config.getCommentStatus()) {
            case PostAuth:
            case PostAll:
                commentsEnabled = true;
                break;

            default:
                commentsEnabled = false;
                break;
        }
        updateCommentButtonVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12321 is the request code used by startPlayback; other results are ignored.
        if (12321 == requestCode) {
            Ln.d("Resuming audio playback after end of video.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // elementFragment comes from the superclass and must be a PodcastLayout on this screen, or
        // the cast fails.
        layout = (PodcastLayout) elementFragment;
        layout.setPodcastActivity(this);
        // Registered on the shared Listeners instance; onDestroy removes it so the activity is not
        // called once it is gone.
        Listeners.instance().addPlayerServiceListener(mListener);

        postComment = (FloatingActionButton) findViewById(R.id.button_comment);
        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.v("Showing podcast comment dialog of %s", element);
                PostBroadcastCommentDialog.show(PodcastActivity.this, element, null);
            }
        });
        // Reads the played element off the main thread, then sets the initial button state in
        // postExecute.
        new TeltetroAsyncTask<ProgramElement>() {
            @Override
            protected ProgramElement doInBackground(Void... params) {
                return TeltetroApplication.getInstance().getPlayedElement();
            }

            @Override
            public void postExecute(ProgramElement current) {
                // If nothing is playing there is no button; otherwise the two podcast ids must
                // match.
                boolean podcastVisible = null != current &&
                        current.getPodcastId().equals(element.getPodcastId());
                showCommentButton(podcastVisible);
            }
        }.execute();
    }

    public void startPlayback(String uri) {
        Intent i = new Intent(this, InternalVideoActivity.class);

        Bundle b = new Bundle();
        b.putString("URIPARAM", uri);
        i.putExtras(b);
        Ln.d("Starting video playback of %s...", uri);
        // The result comes back to onActivityResult with the same code.
        startActivityForResult(i, 12321);
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        super.onCustomColors(colors);
        colors.setColor(postComment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Listeners.instance().removePlayerServiceListener(mListener);
    }

    /**
     * @param appear
     *            Whether this podcast is the one being played
     */
    private void showCommentButton(boolean appear) {
        podcastCommentVisible = appear;
        updateCommentButtonVisibility();
    }

    /**
     * Re-reflect both {@link #commentsEnabled} and {@link #podcastCommentVisible} status.
     *
     * Must be executed on UI Thread.
     */
    private void updateCommentButtonVisibility() {
        // A call before onCreate finds no button, but the flags are already stored and take effect
        // on the next call.
        if (null == postComment) {
            return;
        }
        if (commentsEnabled && podcastCommentVisible) {
            postComment.setVisibility(View.VISIBLE);
            postComment.setEnabled(true);
        } else {
            postComment.setVisibility(View.GONE);
            postComment.setEnabled(false);
        }
    }
}
