/*
 * Drives the single playback button: a click on either the image or its view switcher is forwarded
 * to the application's onButton, and player states are mapped to the button's icon and to which
 * child of the switcher is shown. States reaching stateChangedOnUi are reposted through a Handler
 * created with this object, while refresh asks the application for its current state and applies
 * it directly. register and unregister add and remove this object as a state listener on the
 * application, and they and refresh only log when no application instance exists.
 */
package com.teltetro.android.ui.playback;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.teltetro.android.R;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.player.StateMachine;
import com.teltetro.android.player.States;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

public class ButtonActionListener implements View.OnClickListener, StateMachine.StateChangeListener, IColorSupport {

    /**
     * Set to each non-null state that updateItemInUI applies; null until the first one.
     */
    protected States lastState = null;

    private final ViewSwitcher switcher;

    private final Handler handler = new Handler();

    private final ImageView item;

    @UiThread
    public ButtonActionListener(View view) {
        // The given view must contain both playback_button and player_button_switcher; both get
        // this listener, so clicking either one triggers the same onClick.
        item = view.findViewById(R.id.playback_button);
        item.setOnClickListener(this);
        switcher = 	view.findViewById(R.id.player_button_switcher);
        switcher.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)    {
        if (view == null)
            return;
        TeltetroApplication application = TeltetroApplication.getInstance();
        if (application == null)
        {
            Ln.w("Unable to handle button click : no teltetro application !");
            return;
        }

        application.onButton();
    }
    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        // Tints the button image with the primary colour; the switcher itself is left as is.
        if (item!=null)
            item.setColorFilter(colors.primary);
    }
    public void refresh()
    {
        TeltetroApplication application = TeltetroApplication.getInstance();
        if (application == null)
        {
            Ln.w("Unable to refresh button: no teltetro application");
            return;
        }


        // The current state arrives in an anonymous callback that calls updateItemInUI directly,
        // without posting through the handler.
        application.getCurrentState(new StateMachine.StateChangeListener() {
            @Override
            public void stateChangedOnUi(States state) {
                updateItemInUI(state);
            }
        });
    }
    public void register() {
        TeltetroApplication application = TeltetroApplication.getInstance();
        if (application == null)
        {
            Ln.e("Unable to register button for state change: : no teltetro application");
            return ;
        }
        // Must be balanced by unregister; Player registers at construction and unregisters in
        // onDestroy.
        application.addStateChangeListener(this);
    }



    @Override
    public void stateChangedOnUi(States state)
    {
        // Goes through updateItem's post, so the view change runs on a later turn of the UI loop
        // even when this is called on the UI thread.
        updateItem(state);
    }

    public void unregister() {
        TeltetroApplication application = TeltetroApplication.getInstance();
        if (application == null)
        {
            Ln.e("Unable to unregister for state change on button: no teltetro application);");
            return ;
        }
        application.removeStateChangeListener(this);
    }
    protected void updateItem(final States state)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateItemInUI(state);
            }
        });
    }

    @UiThread
    protected synchronized void updateItemInUI(States state)
    {
        if (state == null) {
            Ln.w("No state !");
            return;
        }

        lastState = state;

        // Re-enabled for every state, so no state leaves the button disabled or unclickable.
        item.setEnabled(true);
        item.setClickable(true);

        // PLAYING_LIVE shows the stop icon, PLAYING_PODCAST the pause icon, and the preparing
        // states switch to child 1 without touching the image, which keeps its previous icon;
        // child 0 is shown for every other state.
        switch (state)
        {
            case PLAYING_LIVE:
                switcher.setDisplayedChild(0);
                item.setVisibility(View.VISIBLE);
                item.setImageResource(R.drawable.ic_media_stop);
                break;
            case PLAYING_PODCAST:
                switcher.setDisplayedChild(0);
                item.setVisibility(View.VISIBLE);
                item.setImageResource(R.drawable.ic_media_pause);
                break;
            case PREPARING_LIVE:
            case PREPARING_PODCAST:
                item.setVisibility(View.VISIBLE);
                switcher.setDisplayedChild(1);
                break;
            case MAX_HEARING:
            case NO_CHANNEL:
            case PODCAST_PAUSED:
                switcher.setDisplayedChild(0);
                item.setVisibility(View.VISIBLE);
                item.setImageResource(R.drawable.ic_play_white);
                break;
            // Any States value not listed above gets the same play icon as the explicit group.
            default:
                switcher.setDisplayedChild(0);
                item.setVisibility(View.VISIBLE);
                item.setImageResource(R.drawable.ic_play_white);
                break;
        }
    }
}
