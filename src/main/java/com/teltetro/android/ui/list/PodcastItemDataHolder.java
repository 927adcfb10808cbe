/*
 * Adds a play button to the broadcast row. Taps on the button or on the image send the last loaded
 * element to the listener's onPlayClicked. After each load the button is shown, or hidden for
 * private elements, and it is marked as playing when the element's podcast ID equals the media ID
 * last given to updatePlayingStatus. The button stays hidden while a load is pending.
 */
package com.teltetro.android.ui.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.ui.IPlayPodcastListener;
import com.teltetro.android.ui.PlayButton;
import com.teltetro.android.util.AndroidColors;

public class PodcastItemDataHolder extends BroadcastItemDataHolder {
    protected final PlayButton playing;
    /**
     * Podcast ID last reported as playing, possibly null; it is kept so that a reload can redraw
     * the play state.
     */
    private Long currentMediaId;

    public PodcastItemDataHolder(AndroidColors colors, ListItemEventListener eventListener, View pItem) {
        super(colors, eventListener, pItem);
        playing = (PlayButton) pItem.findViewById(R.id.bil_playing);
        playing.setListener(new IPlayPodcastListener() {
            @Override
            public void onPlayPodcast() {
                // A null latest is passed on as is; the podcast list's listener answers it with an
                // error dialog.
                PodcastItemDataHolder.this.eventListener.onPlayClicked(latest);
            }
        });
        pItem.findViewById(R.id.bil_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PodcastItemDataHolder.this.eventListener.onPlayClicked(latest);
                // Redraws the button from the stored media ID, since the tap itself does not
                // change currentMediaId.
                updatePlayingStatus(currentMediaId);
            }
        });
    }

    public static PodcastItemDataHolder inflate(AndroidColors colors, ListItemEventListener pListener, final ViewGroup pParent) {
        View view = LayoutInflater.from(pParent.getContext()).inflate(R.layout.broadcastinlist_layout, pParent, false);
        return new PodcastItemDataHolder(colors, pListener, view);
    }

    @UiThread
    @Override
    protected void acceptUpdates(final @NonNull RemoteConfig pConfig, final @NonNull Context pContext, final ProgramElement pItem) {
        super.acceptUpdates(pConfig, pContext, pItem);
        // The base method only posts its work, so this is posted after it to see the new latest.
        dataLayout.post(new Runnable() {
            @Override
            public void run() {
                updatePlayingStatus(currentMediaId);
            }
        });
    }

    public boolean isCurrentItemCurrentlyPlayed() {
        // Any missing piece counts as not playing; for example, podcast 42 with current media 42
        // gives true, and a null current media gives false.
        if (null == latest || null == latest.getPodcastId() || null == currentMediaId) {
            return false;
        }
        return currentMediaId.equals(latest.getPodcastId());
    }

    @UiThread
    @Override
    public void setLoading() {
        super.setLoading();
        if (null != playing)
            playing.setVisibility(View.GONE);
    }

    @UiThread
    @Override
    public void updatePlayingStatus(Long pPodcastId) {
        currentMediaId = pPodcastId;
        // Private elements never show the button; with no element loaded yet, the button is shown
        // as not playing.
        if(latest != null && latest.isPrivate()) {
            playing.setVisibility(View.GONE);
        } else {
            playing.setVisibility(View.VISIBLE);
            playing.setPlayedBack(isCurrentItemCurrentlyPlayed());
        }
    }

}
