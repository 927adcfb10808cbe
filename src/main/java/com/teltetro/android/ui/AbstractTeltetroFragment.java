/*
 * Base for the app's tab fragments. Each instance is fixed at construction with a tracking screen
 * name, a tab order, a tab icon and a tab title; getPageTitle and getTitle turn these into tab
 * labels, and compareTo sorts by order. While started, it holds a receiver for connectivity
 * broadcasts that reports through onNetworkUpdate, and on each start it fetches the remote config
 * and passes the derived colors to onCustomColors. onCreate must run before isNetworkAvailable can
 * return true, because onCreate sets up the connectivity manager.
 */
package com.teltetro.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.navigation.FloatingButtons;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;
import com.teltetro.android.util.IColorSupport;

/**
 * All fragment used in Teltetro platform should derives this one
 * (runs network connectivity update listener, gets the application, ... )
 */
public abstract class AbstractTeltetroFragment extends Fragment implements
    IColorSupport, Comparable<AbstractTeltetroFragment> {
  /**
   * String resource returned by getTitle.
   */
  @StringRes
  private final int titleInTab;
  /**
   * Drawable shown as the tab icon by getPageTitle.
   */
  @DrawableRes
  private final int drawableInTab;

  /**
   * Handed to ConfigSupport on each resume.
   */
  private final String screenName;
  private final int orderInTab;
  /**
   * Registered in onStart and unregistered in onStop, so onNetworkUpdate fires only while the
   * fragment is started. On each broadcast it re-reads the active network rather than the intent
   * extras.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final boolean isDataAvail = isNetworkAvailable();
      Ln.v("Network update: data available=%b", isDataAvail);
      onNetworkUpdate(isDataAvail);
    }
  };
  protected ConnectivityManager connectivityManager;

  public AbstractTeltetroFragment(String screenName, int orderInTab,
                                @DrawableRes int drawableInTab, @StringRes int titleInTab) {
    this.screenName = screenName;
    this.orderInTab = orderInTab;
    this.drawableInTab = drawableInTab;
    this.titleInTab = titleInTab;
  }

  /**
   * Builds an icon-only tab label: a one-space string whose single character is replaced by the
   * tab drawable. Returns null when the fragment has no context or the drawable cannot be loaded.
   */
  public final CharSequence getPageTitle() {
    if (getContext() == null) {
      Ln.v("Unable to get drawable: no context");
      return null;
    }
    Drawable image = ContextCompat.getDrawable(getContext(), drawableInTab);
    if (null == image) {
      Ln.v("Unable to get drawable: no image");
      return null;
    }

    // An ImageSpan draws nothing unless its drawable has bounds, so the intrinsic size is applied
    // here.
    image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
    // Replace blank spaces with image icon
    SpannableString sb = new SpannableString(" ");
    ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
    sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return sb;
  }

  public final String getTitle(final Context context) {
    if (context == null) {
      Ln.v("Unable to get title: no context");
      return null;
    }
    return context.getString(titleInTab);
  }

  /**
   * Default order is by orderInTab
   */
  @Override
  public final int compareTo(@NonNull final AbstractTeltetroFragment abstractTeltetroFragment) {
    // Sorts by ascending orderInTab; for example, orders 2 and 5 give -3, so the fragment with
    // order 2 comes first.
    return this.orderInTab - abstractTeltetroFragment.orderInTab;
  }

  /**
   * Convenient method to get the Application. Basically, getActivity.getApplication() may be null
   * and you'll NPE
   *
   * @return the teltetro app if any
   */
  public TeltetroApplication<?> getSApplication() {
    // Before attach or after detach there is no activity, so null is returned instead of throwing.
    if (null == getActivity()) {
      return null;
    }
    return (TeltetroApplication<?>) getActivity().getApplication();
  }

  /**
   * Returns false when there is no manager or no active network; otherwise returns whether the
   * active network is connected or connecting.
   */
  protected boolean isNetworkAvailable() {
    if (connectivityManager == null) {
      Ln.w("Unable to get network status : no connectivity manager !");
      return false;
    }
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Takes part in the options menu; the instance is not retained across configuration changes.
    setHasOptionsMenu(true);
    setRetainInstance(false);
    Context context = getContext();
    if (context != null) {
      connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onFloatingButtonClicked(@NonNull Object button) {
    Ln.w("Click on floating button ignored !!!");
  }

  @Override
  public void onResume() {
    super.onResume();
    ConfigSupport.updateTrackerOnResume(screenName);
  }

  @Override
  public void onStart() {
    super.onStart();
    final Context context = getContext();
    if (context == null) {
      Ln.w("Unable to start fragment: null context");
      return;
    }
    // Paired with unregisterReceiver in onStop; both use the same context lookup and skip the call
    // when the context is null.
    context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // The config is requested on every start; onConfigError is empty, so a failure leaves the
    // current colors unchanged.
    TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
      @Override
      public void onConfig(@NonNull RemoteConfig config) {
        if (config != null) {
          final AndroidColors colors = new AndroidColors(context, config.getCustomization());
          onCustomColors(colors);
        }
      }
      @Override
      public void onConfigError(@NonNull String error) {
      }
    });
  }

  @Override
  public void onStop() {
    super.onStop();
    final Context context = getContext();
    if (context == null) {
      return;
    }
    context.unregisterReceiver(connectivityReceiver);
  }

  /**
   * By default the floating buttons are disabled and hidden; a subclass that shows them must
   * override this.
   */
  public void updateFloatingButton(FloatingButtons floatingButtons, @NonNull RemoteConfig config) {
    if (floatingButtons == null) {
      return;
    }

    floatingButtons.setEnabled(false);
    floatingButtons.setVisibility(View.GONE);
  }

  public boolean isFloatingButtonVisible(RemoteConfig config) {
    return true;
  }

  public abstract void onRefresh();

  /**
   * Empty hook, called with the latest availability on each connectivity broadcast.
   */
  public void onNetworkUpdate(final boolean isDataAvailable) {
  }

  @UiThread
  public abstract void refreshOnChannel(RemoteConfig config, Channel channel);
}
