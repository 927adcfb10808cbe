/*
 * Horizontal layout combining a seek bar, elapsed and remaining time labels, a scrolling title,
 * the alecoute text view and the playback button handled by ButtonActionListener. It is fed by a
 * MusicListener added in onCreate: live updates compute the position from the live program's start
 * against the server clock, media updates use the reported duration and position, and both go
 * through setProgress, which enables the bar only when both values are positive. The live flag set
 * by those callbacks makes the bar swallow touches during live play, while in media mode releasing
 * a drag sends the new position to the state machine. onCreate and onDestroy must be paired to add
 * and remove the music and channel listeners.
 */
package com.teltetro.android.ui.playback;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.player.StateMachine;
import com.teltetro.android.player.States;
import com.teltetro.android.ui.MusicListener;
import com.teltetro.android.ui.TeltetroSeekBar;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.HtmlCompat;
import com.teltetro.android.util.IColorSupport;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class Player extends LinearLayout implements StateMachine.StateChangeListener, IColorSupport {

    /**
     * Created in _initialize on the constructing thread; onNoMusic posts its updates through it.
     */
    protected Handler handler;

    protected TeltetroSeekBar progress;

    protected TextView ellapsed;

    protected TextView remaining;

    protected TextView mTitle;

    protected TextView alecoute;

    /**
     * Set true by live progress and false by media progress; read by the seek bar's touch
     * listener.
     */
    protected boolean live= false;

    private ButtonActionListener mainButtonActionListener;

    /**
     * Set by onLiveProgram and cleared whenever channels are delivered; while null, onLiveProgress
     * hides both time labels.
     */
    protected ProgramElement liveBroadcast=null;

    private View.OnTouchListener alecouteListener;


    private void _initialize(Context context) {
        handler = new Handler();
        LayoutInflater.from(context).inflate(R.layout.player, this, true);

        // Half the default padding on every side.
        int dimension = getResources().getDimensionPixelOffset(R.dimen.halfDefaultPadding);
        this.setPadding(dimension,dimension,dimension,dimension);
        this.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        this.setOrientation(LinearLayout.HORIZONTAL);

        progress =  findViewById(R.id.player_progress);
        progress.setVisibility(View.VISIBLE);
        progress.setEnabled(false);
        progress.setProgress(0);
        // A max of 0 leaves the bar empty until setProgress gets positive values.
        progress.setMax(0);
        progress.setSecondaryProgress(0);

        progress.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the bar cannot be dragged during live
                // play; in media mode false lets the SeekBar handle it.
                return live;
            }
        });

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Reset to 0 when a drag starts and updated only by user changes; the value held at
            // release is what seekToOnUI receives.
            private int newPosition = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (TeltetroApplication.getInstance() != null)
                    TeltetroApplication.getInstance().getMachine().seekToOnUI(newPosition);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                newPosition = 0;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser)
            {
                // The parameter shadows the field, so this. is needed to store it.
                if (fromUser)this.newPosition = newPosition;
            }
        });


        mTitle  =  findViewById(R.id.player_text);
        mTitle.setEnabled(true);
        ellapsed  =  findViewById(R.id.player_ellapsed);
        ellapsed.setEnabled(true);
        remaining  = findViewById(R.id.player_remaining);
        remaining.setEnabled(true);
        alecoute = findViewById(R.id.a_l_ecoute);
        if(alecouteListener != null){
            alecoute.setOnTouchListener(alecouteListener);
            alecoute.setText(HtmlCompat.fromHtml(context.getResources().getString(R.string.go_to_listenning)));
        }
        // Built after inflation because it looks up playback_button and player_button_switcher
        // inside this layout; registering here makes the button follow state changes from
        // construction.
        mainButtonActionListener = new ButtonActionListener(this);

        mainButtonActionListener.register();

    }
    public TextView getAlecoute(){
        return alecoute;
    }
    private final IChannelsCallback channelListener = new IChannelsCallback() {
        public void onError(String errorMessage) {
        }

        @Override
        public void onChannels(Collection<Channel> channels, Channel firstChannel) {
            // A channel list drops the live program until the next onLiveProgram sets one.
            liveBroadcast = null;

        }

    };

    private final MusicListener listener = new MusicListener() {

        private String currentTitle=null;

        public void onMusicChanged() {
            String title = TeltetroApplication.getInstance().getMachine().getTitle();
            onNewTitle(title);
        }

        @UiThread
        private void onNewTitle(String title)
        {
            // Only a changed title resets the text and marquee, so repeated progress ticks with
            // the same title don't restart scrolling; a null title shows as empty text.
            if (currentTitle == null || !currentTitle.equals(title)) {
                currentTitle = title;
                mTitle.setText(currentTitle==null?"":currentTitle.toUpperCase());
                // One shot for marquee !
                mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTitle.setSingleLine(true);
                mTitle.setMarqueeRepeatLimit(5);
                // A TextView marquee only scrolls while the view is selected.
                mTitle.setSelected(true);
            }
        }

        @UiThread
        public void onLiveProgress(int listeners, boolean playing, String title)
        {
            live = true;
            // Without a live program the bar is disabled and cleared; the listener count goes in
            // the buffer slot but has no effect since duration 0 disables the bar.
            if (liveBroadcast == null) {
                setProgress(0, 0, listeners, false);
                onNewTitle(title);
                ellapsed.setVisibility(GONE);
                remaining.setVisibility(GONE);
                return;
            }

            if (liveBroadcast.isPrivate()) {
                onNewTitle(getContext().getResources().getString(R.string.broadcast_not_available));

                ellapsed.setVisibility(GONE);
                remaining.setVisibility(GONE);
            } else {
                onNewTitle(title);
                ellapsed.setVisibility(VISIBLE);
                remaining.setVisibility(VISIBLE);
            }
            // Example: a program of 3600000 ms that began 900000 ms ago by the server clock gives
            // a bar with max 3600000 at 900000, elapsed 15:00 and remaining 45:00; clickable is
            // false, so no thumb is shown.
            int duration = liveBroadcast.getDuration().intValue();
            int current = Long.valueOf(DaoFactory.instance().getServerClock().getEllapsedSince(liveBroadcast.getBroadcastBeginning())).intValue();

            setProgress(duration,current, listeners, false);
            ellapsed.setText(convert2HHMMSS(current));
            remaining.setText(convert2HHMMSS(duration -current));
        }

        @Override
        public void onLiveProgram(Channel channel, ProgramElement liveProgram, ProgramElement element) {
            liveBroadcast = liveProgram;
        }

        @Override
        @UiThread
        public void onMediaProgress(int duration, int current, int buffer, boolean playing, String title, Long podcastId)
        {
            // Media mode re-enables dragging through the live flag and passes clickable true, so
            // the thumb appears once the values are positive.
            live = false;
            onNewTitle(title);
            setProgress(duration, current, buffer, true);




            ellapsed.setText(convert2HHMMSS(current));
            remaining.setText(convert2HHMMSS(duration - current));

            ellapsed.setVisibility(VISIBLE);
            remaining.setVisibility(VISIBLE);
        }

        @Override
        public void onNoMusic(final String loadingTitle)
        {
            // reuse handler !
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onNewTitle(loadingTitle);
                    setProgress(0, 0, 0, false);
                }
            });

        }
    };

    public void onCreate() {

        // Added before the application checks, so it stays registered even when onCreate returns
        // early; onDestroy removes it.
        Listeners.instance().addPlayerServiceListener(listener);

        if (TeltetroApplication.getInstance() == null)
        {
            Ln.w("Error creating player : null application !");
            return ;
        }

        if (TeltetroApplication.getInstance().getChannelManager() == null) {
            Ln.w("Unable to register player : no channel manager !");
            return;
        }
        TeltetroApplication.getInstance().getChannelManager().addListener(channelListener);
    }

    /**
     * Convert a millisecond duration to a string format
     *
     * @param millis A duration to convert to a string form
     * @return A string of the duration in the format "MM:SS", prefixed by "HH:" when at least one hour.
     */
    public static String convert2HHMMSS(long millis)  {

        // Example: 3725000 ms gives hours 1, minutes 62-60=2 and seconds 3725-3720=5, so 01:02:05;
        // 65000 ms has no hour part and gives 01:05.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);

        String result = "";
        if (hours > 0) {
            result += String.format("%02d:", hours);
        }
        result += String.format("%02d:", TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
        result += String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return  result;
    }
    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        // Either may still be null, so each is checked before colours are passed on.
        if (mainButtonActionListener!=null)
            mainButtonActionListener.onCustomColors(colors);
        if (progress!=null)
            progress.onCustomColors(colors);
    }

    public void onDestroy() {

        // Undoes the music listener added in onCreate and the button registration made at
        // construction.
        Listeners.instance().removePlayerServiceListener(listener);
        mainButtonActionListener.unregister();
        if (TeltetroApplication.getInstance().getChannelManager() == null)
            return ;

        if (TeltetroApplication.getInstance().getChannelManager() != null)
            TeltetroApplication.getInstance().getChannelManager().removeListener(channelListener);

    }
    public void onRefresh() {

        // Re-applies the application's current state to the button.
        mainButtonActionListener.refresh();
    }

    public void setAlecouteListener(View.OnTouchListener listener){
        alecouteListener = listener;
        // When the view already exists the listener is attached at once; otherwise it is only
        // stored.
        if(alecoute != null){
            alecoute.setOnTouchListener(alecouteListener);
        }
    }

    protected void setProgress(int duration, int current, int buffer, boolean clickable)
    {
        if (progress == null)
            return;

        // Example: a duration of 0 or a position of 0 disables the bar, resets it to 0 and hides
        // the thumb; the thumb is drawn only when the bar is enabled and clickable, that is in
        // media mode with positive values.
        boolean enabled = (current>0 && duration>0);
        if (enabled && clickable)
            progress.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.lt_player_seekbar_thumb));
        else
            progress.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));

        progress.setClickable(clickable);
        progress.setEnabled(enabled);
        if (enabled) {
            progress.setMax(duration);
            // The buffer is drawn as secondary progress in the same units as duration.
            progress.setSecondaryProgress(buffer);
            progress.setProgress(current);
            progress.setIndeterminate(false);

        } else
        {
            progress.setMax(0);
            progress.setProgress(0);
            progress.setIndeterminate(false);
            progress.setSecondaryProgress(0);

        }
    }

   @Override
    public void stateChangedOnUi(States state)
    {
        // Routed through the button's stateChangedOnUi, which posts the update through its
        // handler.
        mainButtonActionListener.stateChangedOnUi(state);
    }



    /**
     * Both constructors run _initialize, so the view works whether it is built in code or inflated
     * from XML.
     */
    public Player(Context context) {
        super(context);
        _initialize(context);
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initialize(context);
    }

}
