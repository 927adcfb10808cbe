/*
 * Mirrors the app-wide working state onto a SwipeRefreshLayout spinner. The constructor installs
 * the refresh listener and registers with the WorkIndicator singleton, which then calls onEvent.
 * onDestroy must be called to unregister, or the singleton keeps this object and its layout
 * referenced.
 */
package com.teltetro.android;

import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.v4.widget.SwipeRefreshLayout;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.event.WorkingStateListener;

public class ProgressIndicator implements WorkingStateListener {

    protected final SwipeRefreshLayout layout;
    private final Handler handler = new Handler();

    public ProgressIndicator(SwipeRefreshLayout layout, SwipeRefreshLayout.OnRefreshListener refreshListener) {
        this.layout = layout;
        layout.setOnRefreshListener(refreshListener);

        // Add working state listener
        WorkIndicator.instance().addListener(this);
    }

    public void onDestroy() {
        // Remove working state listener
        WorkIndicator.instance().removeListener(this);
    }

    @Override
    @MainThread
    public void onEvent(final boolean working) {
        // setRefreshing runs through the handler, which is bound to the thread that built this
        // indicator, so events reported from other threads still update the view there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != layout) {
                    layout.setRefreshing(working);
                } else {
                    Ln.w("Null layout : unable to set refreshing to " + working);
                }
            }
        });
    }
}
