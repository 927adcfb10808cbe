package com.teltetro.android.player;

import android.support.annotation.UiThread;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;

public interface PlayerServiceListener {

    /**
     * Occurs when a long process happens that should display progress
     */
    @UiThread
    void onPreparing();

    /**
     * Occurs once the media is ready to display
     */
    @UiThread
    void onPreparationCompleted(boolean started);

    /**
     * Occurs once the media finished playback
     */
    @UiThread
    void onPlaybackCompleted();

    /**
     * Occurs when an error happens
     */
    @UiThread
    void onError(String msg);

    /**
     * Occurs every time the media moves further
     *
     * @param bufferPercent  Percent of the stream buffered
     */
    @UiThread
    void onLiveProgress(int bufferPercent, boolean isPlayingLive, String currentProgram);

    /**
     * Occurs every time a program is about to change or the current is empty
     *
     * @param program        info of the current program (if any)
     */
    @UiThread
    void onLiveProgram(Channel channel, ProgramElement program, ProgramElement nextProgram);

    /**
     * @param msPast         Number of milliseconds that
     *                       {@code currentProgram} has played ({@code -1} if not possible to calculate)
     * @param msTotal        Total length of current playing broadcast
     * @param msPastBuffer   Number of milliseconds that has been buffered
     */
    @UiThread
    void onMediaProgress(int msTotal, int msPast, int msPastBuffer, boolean isPlaying,
                         String currentProgram, Long playlistId);

    /**
     * PlayerService shows currentProgram as the notification text with status PAUSED.
     */
    @UiThread
    void onNoMusic(String currentProgram);

}
