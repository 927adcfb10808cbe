/*
 * Fetches the remote config through the application's config provider and acts on it once it
 * arrives. One helper sets an action bar title to the radio's name; the other reports a screen
 * view to Google Analytics. Both return before the result comes back, and failures are only
 * logged.
 */
package com.teltetro.android.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

public class ConfigSupport
{
    /**
     * Both arguments are checked before the request, because the callback uses them later and has
     * no way to report a missing one.
     */
    public static void updateTitle(final Activity activity, final ActionBar bar)
    {
        if(bar == null)
        {
            Ln.w("Unable to update title: no bar provided.");
            return ;
        }
        if(activity == null)
        {
            Ln.w("Unable to update title: no handler provided.");
            return;
        }

        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver()
        {
            @Override
            public void onConfig(@NonNull final RemoteConfig config)
            {
                // The ActionBar is updated through runOnUiThread, so the title change happens on
                // the UI thread whatever thread delivers the config.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bar.setTitle(config.getRadio().getName());
                    }
                });
            }

            @Override
            public void onConfigError(String errorCause)
            {
                Ln.w("Unable to update title: no handler provided.");
            }
        });
    }

  public static void updateTrackerOnResume(final String screenName)
  {
      TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
          @Override
          public void onConfig(RemoteConfig config)
          {
              // The tracker is obtained from the application for this config; when none is
              // returned, only a warning is logged.
              Tracker tracker = TeltetroApplication.getInstance().getTracker(config);
              if(tracker != null)
              {
                  tracker.setScreenName(screenName);
                  tracker.send(new HitBuilders.ScreenViewBuilder().build());
                  Ln.v("Tracker '%s' screen '%s' hit.", tracker, screenName);
              }
              else
                  Ln.w("Unable to update google analytics for screen '%s': No tracker", screenName);
          }

          @Override
          public void onConfigError(String errorCause) {
              Ln.w("Unable to update google analytics for screen '%s': %s", screenName, errorCause);
          }
      });
  }
}
