package com.teltetro.android.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.teltetro.android.dao.util.Ln;

/**
 * Tells the state machine when the main activity (TeltetroApplication.clazz) comes on screen, so
 * that an idle machine starts live playback.
 */
public class ActivityLivecycleCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Built in a field initializer of the application: only the reference is kept here.
     */
    private final TeltetroApplication<?> application;

    public ActivityLivecycleCallback(TeltetroApplication<?> application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (TeltetroApplication.clazz.isInstance(activity)) {
            Ln.v("Main activity %s on UI", activity);
            application.getMachine().onActivityOnUi();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
