/*
 * Base activity that ties each screen to the shared application object. On create it applies a
 * fade transition, prepares DAO async tasks and caches the application. On start it fetches the
 * remote configuration, hands it to the onConfig hook and applies custom colors when the
 * configuration carries them. Between resume and pause it registers itself as the current activity
 * and runs a once-per-second GUI update task. Activity results with known request codes are routed
 * to the key-auth or login context.
 */
package com.teltetro.android;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.teltetro.android.auth.LoginActivity;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.MuteTeltetroAsyncTask;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class TeltetroActivity extends AppCompatActivity implements IColorSupport {


    /**
     * tells whether the base context of this activity is active (onResume/onPause called).
     */
    protected boolean active;


    /**
     * global application
     */
    protected TeltetroApplication mMyApp;

    /**
     * Set only by initToolbar and left null when the layout has no R.id.toolbar view, so
     * onCustomColors checks it before use.
     */
    @SuppressWarnings("CanBeFinal")
    protected Toolbar toolbar;

    /**
     * Clear static reference of the base context.
     */
    private void clearReferences() {
        final AppCompatActivity currentActivity = mMyApp.getCurrentActivity();
        // The reference is cleared only while it still points at this activity, because the next
        // activity's onResume can run before this one's onDestroy and must stay registered.
        if (currentActivity != null && currentActivity.equals(this)) {
            mMyApp.setCurrentActivity(null);
        }
    }


    @SuppressWarnings("unchecked")
    public TeltetroApplication<?> getSApplication() {
        return (TeltetroApplication) getApplication();
    }

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setLogo(null);
        }
    }


    /**
     * Invoked when the activity receives a result from a previously launched activity (via
     * {@link Activity#startActivityForResult(Intent, int)} for instance).
     *
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 22222 go to the key-auth context, which receives only the
        // activity and not the result code or data.
        if (22222 == requestCode) {
            getSApplication().getKeyAuthContext().onActivityResult(this);
        } else if (LoginActivity.LOGIN_REQUEST == requestCode) {
            // Login results get the full result code and data intent from the login context.
            getSApplication().getLoginContext().onActivityResult(this, resultCode, data);
        } else {
            // Any other request code falls through to the framework handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Dao.initAsyncTasks();
        super.onCreate(savedInstanceState);
        // clearReferences and onResume use this cached application, so it must be set here before
        // either runs.
        mMyApp = (TeltetroApplication) getApplicationContext();

    }

    @Override
    @CallSuper
    public void onCustomColors(@NonNull final AndroidColors colors) {
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            //noinspection deprecation
            bar.setBackgroundDrawable(new ColorDrawable(colors.primary));
        }
        // Window.setStatusBarColor exists only from Lollipop on, so the toolbar text colors and
        // status bar color stay at their defaults on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(toolbar!=null) {
                toolbar.setTitleTextColor(colors.getNegativeTextColor());
                toolbar.setSubtitleTextColor(colors.getNegativeTextColor());
            }
            getWindow().setStatusBarColor(colors.primaryDark);
        }
    }

    /**
     * Clear reference before destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearReferences();
    }

    /**
     * Notify the base context when pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        stopUpdateTask();
    }

    /**
     * Notify the base context when resuming.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMyApp.setCurrentActivity(this);
        active = true;
        startUpdateTask();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The configuration is requested on every start; onConfig runs first, and colors are
        // applied only when a customization is present. On error only a warning is logged and the
        // default colors remain.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull final RemoteConfig config) {
                TeltetroActivity.this.onConfig(config);
                if (config.getCustomization() != null) {
                    onCustomColors(new AndroidColors(TeltetroActivity.this, config.getCustomization()));
                }
            }

            @Override
            public void onConfigError(@NonNull final String error) {
                Ln.w("Unable to handle colors: %s", error);
            }
        });
    }

    @CallSuper
    public void onConfig(@NonNull final RemoteConfig config) { }

    /**
     * GUI update task.
     */
    private final Runnable task= new Runnable() {
        @Override
        public void run() {
            // Returns early when getSApplication yields null, so a tick firing without an
            // application does nothing.
            if(getSApplication() == null)
                return;
            getSApplication().getMachine().postUpdateGui();
        }
    };

    /**
     * Handle of the scheduled GUI update; read and written only inside the synchronized start and
     * stop methods.
     */
    private ScheduledFuture<?> updateTask = null;




    /**
     * Must be called from onResume of the activity to update GUI once per second.
     */
    protected synchronized void startUpdateTask() {
        // Cancelling any previous schedule first keeps at most one update task per activity, even
        // if start is called twice. Initial delay 0 and period 1 second mean the first update runs
        // at once, then every second.
        stopUpdateTask();
        updateTask = MuteTeltetroAsyncTask.scheduleAtFixedRate(task,0L, 1L, TimeUnit.SECONDS);
        Ln.d("GUI update task stopped");
    }

    /**
     * Must be called from onPause of the activity to stop GUI updates.
     */
    protected synchronized void stopUpdateTask() {
        if (updateTask != null) {
            // cancel(false) lets an update already running finish instead of interrupting it; the
            // field is then nulled so a second stop does nothing.
            updateTask.cancel(false);
            updateTask = null;
            Ln.d("GUI update task stopped");
        }
    }

}
