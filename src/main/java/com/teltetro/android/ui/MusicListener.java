package com.teltetro.android.ui;

import com.teltetro.android.player.BasePlayerServiceListener;

/**
 * Tracks which media is current and calls onMusicChanged only when it changes. A null id means no
 * music, and LIVE_PLAYBACK means a live stream.
 */
public abstract class MusicListener extends BasePlayerServiceListener {
    /** Special media id used when reporting a live playback */
    protected static final long LIVE_PLAYBACK = -1;

    /** Current media id */
    private Long currentMediaId = null;

    /**
     * Return current media id
     */
    public Long getCurrentMediaId() {
        return currentMediaId;
    }

    /**
     * Return the playback mode
     */
    public boolean isLivePlayback() {
        // The null check comes first so that comparing with LIVE_PLAYBACK never unboxes a null
        // Long. With no media at all, this also reports live.
        return currentMediaId == null || LIVE_PLAYBACK == currentMediaId;
    }

    public void onLiveProgress(int position, boolean playing, String station) {
        if (currentMediaId == null || LIVE_PLAYBACK != currentMediaId) {
            currentMediaId = LIVE_PLAYBACK;
            onMusicChanged();
        }
    }

    public void onMediaProgress(int position, int duration, int availablePosition, boolean playing, String mediaUrl, Long podcastId) {
        // A null podcastId is ignored. equals compares Long values, so repeated progress reports
        // for the same podcast do not fire onMusicChanged.
        if (podcastId != null && !podcastId.equals(currentMediaId)) {
            currentMediaId = podcastId;
            onMusicChanged();
        }
    }

    public void onNoMusic(String message) {
        if (currentMediaId != null) {
            currentMediaId = null;
            onMusicChanged();
        }
    }

    public void onPreparing() {
        // Fires on every call, even if the id has not changed.
        onMusicChanged();
    }

    /**
     * Called from {@link #onLiveProgress(int, boolean, String)} and {@link #onMediaProgress(int, int, int, boolean, String, Long)}
     * when the current media changes.
     * Default implementation does nothing
     */
    public void onMusicChanged() {
    }
}
