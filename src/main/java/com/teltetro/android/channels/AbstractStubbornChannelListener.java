/*
 * Channel callback that retries by itself when a fetch was canceled. onError checks for the
 * ChannelConfig cancel message and, only then, schedules retry() after a delay; any other error is
 * just logged. Subclasses overriding onError must call this version to keep the retry.
 */
package com.teltetro.android.channels;

import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

import com.teltetro.android.dao.util.Ln;

public abstract class AbstractStubbornChannelListener implements IChannelsCallback {
    private final long delay;
    private final Handler handler = new Handler();

    public AbstractStubbornChannelListener() {
        super();

        // Default wait before retrying, in milliseconds.
        delay = 500L;
    }

    public AbstractStubbornChannelListener(long delay) {
        super();

        this.delay = delay;
    }

    @CallSuper
    @Override
    @UiThread
    public void onError(String msg) {
        if (ChannelConfig.CANCELED.equals(msg)) {
            Ln.d("Retrival of channels has been canceled. Retrying to get channels in %dms...", delay);
            // Posted on the Handler built with the listener, so retry runs on that thread after
            // the delay, for example 500 ms by default.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, delay);
        } else
            Ln.v("Retrival of channels has failed: %s", msg);
    }

    /**
     * Action to be performed to retry to get channels.
     */
    public abstract void retry();
}
