/*
 * Shows a vertical fast scroller while a RecyclerView is being scrolled and slides it out again
 * one second after scrolling stops. The scroller starts hidden, shifted 50 pixels along X, and the
 * visible flag is false until the first show. The synchronized show and hide share that flag and
 * the pending hide task, so every new scroll state first cancels the previous countdown.
 */
package com.teltetro.android.ui;

import android.support.v7.widget.RecyclerView;

import com.teltetro.android.dao.TeltetroAsyncTask;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class RVOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int DISTANCE = 50;
    private static final int TIMEOUT_IN_SECOND = 1;
    boolean visible;
    ScheduledFuture<?> task = null;
    final VerticalRecyclerViewFastScroller fastScroller;

    public RVOnScrollListener(VerticalRecyclerViewFastScroller fastScroller) {
        this.fastScroller = fastScroller;
        fastScroller.animate().translationX(DISTANCE);
    }

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if(visible) {
                visible = false;
                fastScroller.animate().translationX(DISTANCE);
            }
        }
    };

    /**
     * Each idle state restarts the one-second countdown, and cancel(false) lets a hide that is
     * already running finish.
     */
    synchronized void hide() {
        if (task != null && !task.isCancelled()) task.cancel(false);
        task = TeltetroAsyncTask.schedule(hideTask, TIMEOUT_IN_SECOND, TimeUnit.SECONDS);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if(newState == RecyclerView.SCROLL_STATE_IDLE)
            hide();
        else
            show();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Each scroll delta is also forwarded to the fast scroller's own scroll listener.
        fastScroller.getOnScrollListener().onScrolled(recyclerView, dx, dy);
    }

    synchronized void show() {
        if (task != null && !task.isCancelled()) task.cancel(false);
        if(!visible) {
            visible = true;
            fastScroller.animate().translationX(0);
        }
    }
}
