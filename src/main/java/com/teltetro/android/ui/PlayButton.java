package com.teltetro.android.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltetro.android.R;

/**
 * Customized Button
 */

public class PlayButton extends RelativeLayout implements IPlayPodcastListener {
    // Player button is playing animation
    protected AnimationDrawable animation;
    //Is playing, only when animation is in progress
    private boolean playedBack = false;
    //Play image icon
    private Drawable icon;
    //Callback
    private IPlayPodcastListener listener;
    //Current play button
    private ImageView imageButton;

    /**
     * Constructor.
     * @param context -
     * @param attrs -
     */
    public PlayButton(Context context, AttributeSet attrs) {
        // Both constructors must call _initialize, which inflates the layout and loads the
        // drawables.
        super(context, attrs);

        _initialize(context);
    }

    /**
     * Constructor.
     * @param context -
     */
    public PlayButton(Context context) {
        super(context);

        _initialize(context);
    }

    /** Initialize button */
    protected void _initialize(Context context) {
        // The inflated layout must contain an ImageView with id play_button_podcast, because later
        // calls dereference imageButton.
        LayoutInflater.from(context).inflate(R.layout.play_button, this, true);
        this.imageButton = (ImageView) findViewById(R.id.play_button_podcast);
        this.imageButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayPodcast();
                }
            }
        );
        // The cast requires playing_animation to be an animation-list drawable. Otherwise it
        // throws ClassCastException.
        animation = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.playing_animation);
        // The start is posted so it runs on the UI thread after construction, not inside the
        // constructor.
        post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
        icon = ContextCompat.getDrawable(context, R.drawable.ic_media_play_white);
    }

    /** @return listener callback for playing podcast */
    public IPlayPodcastListener getListener() {
        return listener;
    }

    /** Set listener callback for playing podcast */
    public void setListener(IPlayPodcastListener listener) {
        this.listener = listener;
    }

    /** Call playing podcast callback */
    public void onPlayPodcast() {
        // With no listener set, clicks are silently ignored.
        if (this.listener != null)
            this.listener.onPlayPodcast();
    }

    /** Set play button according to current play status */
    public void setPlayedBack(boolean playedBack) {
        // Every call makes both the button and its image visible, whatever their earlier
        // visibility.
        this.setVisibility(View.VISIBLE);
        this.playedBack = playedBack;
        imageButton.setVisibility(VISIBLE);
        if(this.playedBack)
            imageButton.setImageDrawable(animation);
        else
            imageButton.setImageDrawable(icon);
    }

}
