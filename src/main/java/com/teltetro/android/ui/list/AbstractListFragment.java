/*
 * Base fragment showing a searchable, pull-to-refresh list of ids for the current channel through
 * a subclass-supplied adapter. A refresh checks the activity and network, asks the channel manager
 * for channels, fetches the remote config for the current channel and checks access through
 * AuthSchemeFactory. It then calls the subclass's requestIds, whose result or failure reaches the
 * adapter through onIdList. The search filter lives in the application's filter field, so it
 * outlives the fragment. Channel and music listeners are registered in onStart and removed in
 * onStop, where any pending request is also cancelled.
 */
package com.teltetro.android.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.ProgressIndicator;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.IdList;
import com.teltetro.android.channels.AbstractStubbornChannelListener;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.ui.MusicListener;
import com.teltetro.android.ui.RVOnScrollListener;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

abstract class AbstractListFragment<T extends BroadcastListViewAdapter> extends AbstractTeltetroFragment
          implements SwipeRefreshLayout.OnRefreshListener  {

  /**
   * One object serves as both the key listener and the query-text listener of the search view. It
   * is detached in onPause and reattached in onResume.
   */
  private final SearchListener listener = new SearchListener();
  /**
   * Registered in onStart and removed in onStop, so the adapter receives the current media id on
   * music changes only while the fragment is started.
   */
  private final MusicListener musicListener = new MusicListener() {
    @Override
    @UiThread
    public void onMusicChanged() {
      getAdapter().onMusicChanged(getCurrentMediaId());
    }
  };
  /** Optional. Indicates progress of a long-lasting task. */
  private ProgressIndicator indicator;
  /** Pending request for content (if any) */
  private Request<?> pending;
  /** Recycle view widget */
  private RecyclerView recyclerView;
  /** Fast scroller attached to the list */
  private VerticalRecyclerViewFastScroller fastScroller;
  /**
   * Kept in a field so onDestroyView can remove the same instance it added.
   */
  private RVOnScrollListener scrollListener;
  protected final int emptyViewResId;
  /**
   * Menu resource inflated in onCreateOptionsMenu; searchButtonId names the item in it that hosts
   * the search view.
   */
  protected final int menuId;
  protected final int searchButtonId;
  protected MenuItem search = null;
  protected SearchView searchView = null;
  /**
   * True while the search view is collapsed, and the query listeners ignore text then. Starts true
   * because no search view is expanded yet.
   */
  boolean searchviewdisabled = true;

  /**
   * The filter is stored before refreshing because refreshOnChannel reads it back through
   * getFilterValue when it requests the ids.
   */
  @UiThread
  protected void doFilterOnUi(String filter) {
    // Store filter value
    storeFilter(filter);
    onRefresh();
  }

  /**
   * Returns null when there is no application instance, and requestIds then receives a null
   * filter.
   */
  private String getFilterValue() {
    TeltetroApplication application = TeltetroApplication.getInstance();
    if (application == null) {
      return null;
    }
    return application.filter;
  }
  
  protected AbstractListFragment(String title,
      int emptyViewResId, int menuId, int searchButtonId, int section, @DrawableRes int iconResId, @StringRes int titleId) {
    super(title, section, iconResId, titleId);
    this.emptyViewResId = emptyViewResId;
    this.menuId = menuId;
    this.searchButtonId = searchButtonId;

  }

  @NonNull
  protected abstract T getAdapter();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called, which is where the search item is built.
    setHasOptionsMenu(true);
  }



  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(menuId, menu);
    search = menu.findItem(searchButtonId);
    // The flag is set to true before super collapses the view and to false only after super
    // expands it. Query changes fired during either transition are therefore ignored by
    // SearchListener.
    searchView = new SearchView(getActivity()){
      @Override
      public void onActionViewCollapsed() {
        searchviewdisabled = true;
        super.onActionViewCollapsed();
      }

      @Override
      public void onActionViewExpanded() {
        super.onActionViewExpanded();
        searchviewdisabled = false;
      }
    };

    searchView.setOnKeyListener(listener);
    searchView.setOnQueryTextListener(listener);
    searchView.setBackgroundColor(ContextCompat.getColor(this.getContext(),R.color.radio_background));
    MenuItemCompat.setActionView(search, searchView);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View frameLayout = inflater.inflate(R.layout.elements_list_layout, container, false);
    SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) frameLayout.findViewById(R.id.list_swipe_container);
    // The fragment is passed as the OnRefreshListener it implements, so the swipe container can
    // call onRefresh.
    indicator = new ProgressIndicator(swipeContainer, this);

    LinearLayoutManager llm = new LinearLayoutManager(getContext());

    recyclerView = (RecyclerView) frameLayout.findViewById(R.id.recycler_view);
    recyclerView.setAdapter(getAdapter());
    recyclerView.setLayoutManager(llm);
    fastScroller = (VerticalRecyclerViewFastScroller) frameLayout.findViewById(R.id.fast_scroller);
    fastScroller.setRecyclerView(recyclerView);
    scrollListener = new RVOnScrollListener(fastScroller);
    recyclerView.addOnScrollListener(scrollListener);
    return frameLayout;
  }

  @CallSuper
  @Override
  public void onCustomColors(@NonNull AndroidColors colors) {
    colors.setColor(fastScroller);
  }

  @Override
  public void onDestroy() {
    if (indicator != null) {
      indicator.onDestroy();
    }
    getAdapter().onDestroy();
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    recyclerView.removeOnScrollListener(scrollListener);
    super.onDestroyView();
  }

  /**
   * Utility method to be called when list of ids has been retrieved
   * @param idList list containing ids
   */
  private void onIdList(IdList idList) {
    try {
      if (idList == null) {
        getAdapter().setList(new IdList());
      } else {
        getAdapter().setList(idList);
      }
    } finally {
      getAdapter().setWorking(false);
    }
  }

  public abstract Request<?> requestIds(RemoteConfig config, long channelId, String filter, VolleyListener<IdList> listener);

  protected abstract void onError(String error);

  /**
   * Shows an empty list and clears the working flag that refreshOnChannel set.
   */
  public void onMaxHearingReached() {
    Ln.e("MAX HEARING REACHED !");
    getAdapter().setList(new IdList());
    getAdapter().setWorking(false);
  }

  /**
   * Ignores the argument and compares the adapter's last known network state with
   * isNetworkAvailable(). For example, an adapter marked disabled while the network is now
   * available triggers onRefresh, which re-enables it.
   */
  @Override
  public void onNetworkUpdate(boolean available) {
    if (getAdapter().isNetworkEnabled() != isNetworkAvailable()) {
      // Trigger refresh
      Ln.i("Network state has changed, forcing refresh");
      onRefresh();
    } else {
      Ln.v("No change on network state.");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if(searchView!=null) {
      searchView.setOnKeyListener(null);
      searchView.setOnQueryTextListener(null);
    }
    getActivity().getSupportFragmentManager().saveFragmentInstanceState(this);
  }

  /**
   * A stored non-empty filter expands the search view, which clears searchviewdisabled, and
   * submits the filter. setQuery then reaches SearchListener and refilters. An empty filter
   * collapses the view.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    String filter = getFilterValue();
    if (!TextUtils.isEmpty(filter)) {
      // Open search view
      MenuItemCompat.expandActionView(search);
      searchView.setQuery(filter, true);
    } else {
      MenuItemCompat.collapseActionView(search);
    }
  }



  /**
   * Without network the adapter is only told it is disabled and nothing is fetched. Otherwise the
   * channel manager is asked for channels, and channelListener continues the chain.
   */
  @Override
  @UiThread
  public void onRefresh() {
    if (getActivity() == null) {
      Ln.w("Refresh not possible : No activity !");
      return;
    }

    if (!isNetworkAvailable()) {
      Ln.i("Unable to display list : No network available");
      getAdapter().onNetworkEnabled(false);
      return;
    }

    getAdapter().onNetworkEnabled(true);
    TeltetroApplication app = (TeltetroApplication) getActivity().getApplication();
    if (app == null) {
      Ln.w("No application : unable to refresh list.");
    } else {
      if (app.getChannelManager() == null) {
        Ln.w("Unable to register channel listener : no manager");
      } else {
        app.getChannelManager().getChannels(getContext(), channelListener);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reattaches the search listeners that onPause removed.
    if(searchView!=null) {
      searchView.setOnKeyListener(listener);
      searchView.setOnQueryTextListener(listener);
    }
    String filter = getFilterValue();
    // A stored filter is reapplied through setQuery, whose listener refreshes only while the view
    // is expanded. Otherwise a plain refresh runs.
    if (!TextUtils.isEmpty(filter) && searchView!=null) {
      searchView.setQuery(filter, true);
    } else {
      onRefresh();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    TeltetroApplication application = TeltetroApplication.getInstance();
    if (application == null) {
      Ln.w("Unable to start : no application!");
    } else {
      Listeners.instance().addPlayerServiceListener(musicListener);
      if (application.getChannelManager() == null) {
        Ln.w("unable to register channel listener : no channel manager! ");
      } else {
        application.getChannelManager().addListener(channelListener);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    TeltetroApplication application = TeltetroApplication.getInstance();
    if (application != null && application.getChannelManager() != null) {
      application.getChannelManager().removeListener(channelListener);
    }
    Listeners.instance().removePlayerServiceListener(musicListener);
    // Cancels the in-flight id request so its callbacks do not update the adapter after the
    // fragment stops.
    if (pending != null) {
      pending.cancel();
    }
  }

  /**
   * The adapter is marked working first. Each branch below clears it, either directly or through
   * onIdList or onMaxHearingReached: null channel, missing context, request result or error, and
   * access denial.
   */
  @Override
  @UiThread
  public void refreshOnChannel(final RemoteConfig config, final Channel current) {
    getAdapter().setWorking(true);
    if (current == null) {
      onIdList(null);
      return;
    }

    final Context context = getContext();
    if (context == null) {
      Ln.w("Unable to refresh: no context");
      getAdapter().setWorking(false);
      return;
    }

    // Colours are recomputed from the config's customization on every refresh.
    AndroidColors colors = new AndroidColors(context, config.getCustomization());
    onCustomColors(colors);

    // Check if we have access to the content
    AuthSchemeFactory.isAccessAllowed(context, config, new IAuthListener2() {
      @Override
      public void accessAllowed(AuthData authData) {
        // The request is kept in pending so onStop can cancel it. The filter is read when the
        // request is made.
        pending = requestIds(config, current.getChannelId(), getFilterValue(), new VolleyListener<IdList>() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Ln.e(error.getCause(), "Error getting list of ids: " + error.getMessage());
            onIdList(null);
          }

          @Override
          public void onResponse(IdList responses) {
            onIdList(responses);
          }
        });
      }

      @Override
      public void accessDenied(String message) {
        // The exact message MAX_HEARING_REACHED empties the list through onMaxHearingReached; any
        // other denial is logged and also ends in an empty list.
        if ("MAX_HEARING_REACHED".equals(message)) {
          onMaxHearingReached();
        } else {
          Ln.e("Error getting list of ids: " + message);
          onIdList(null);
        }
      }
    });
  }

  /**
   * Without an application instance nothing is stored, so later refreshes use a null filter.
   */
  private void storeFilter(String filter) {
    TeltetroApplication application = TeltetroApplication.getInstance();
    if (application != null) {
      application.filter = filter;
      Ln.v("filter value is now '%s'.", filter);
    }
  }

  /**
   * Updates display according to channel
   */
  private final AbstractStubbornChannelListener channelListener = new AbstractStubbornChannelListener() {
    // With a current channel it fetches the config and then calls refreshOnChannel. A null current
    // channel shows an empty list.
    @Override
    public void onChannels(Collection<Channel> channels, final Channel current) {
      if (current != null) {
        Ln.v("Current channel changed, forcing refresh : %s", current);
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
          @Override
          public void onConfig(@NonNull RemoteConfig config) {
            refreshOnChannel(config, current);
          }

          @Override
          public void onConfigError(final String error) {
            Ln.w("Error refreshing: " + error);
            getAdapter().setList(new IdList());
          }
        });
      } else {
        Ln.w("%s max hearing reached", current);
        getAdapter().setList(new IdList());
      }
    }

      // MAX_HEARING_REACHED is handled the same way as an access denial. Other errors empty the
      // list and are passed on to the parent's onError.
      @Override
      public void onError(String errorMessage) {
          if ("MAX_HEARING_REACHED".equals(errorMessage)) {
              onMaxHearingReached();
          } else {
              Ln.e("Error displaying list : %s", errorMessage);
              getAdapter().setList(new IdList());
              super.onError(errorMessage);
          }
      }

      // Retrying re-runs the whole refresh chain from the activity and network checks.
      @Override
    public void retry() {
        onRefresh();
    }
  };



  /**
   * The search key expands the search view. Query changes and submits refilter only while the view
   * is expanded, and both always return true, marking the event as handled.
   */
  class SearchListener implements View.OnKeyListener, SearchView.OnQueryTextListener {



    @Override
    @UiThread
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            // Open search view
            MenuItemCompat.expandActionView(search);
            return true;
        }
        return false;
    }

    @Override
    @UiThread
    public boolean onQueryTextChange(String newText) {
        if(!searchviewdisabled)
            doFilterOnUi(newText);
      return true;
    }

    @Override
    @UiThread
    public boolean onQueryTextSubmit(String query) {
        if(!searchviewdisabled)
            doFilterOnUi(query);
      return true;
    }
  }

}
