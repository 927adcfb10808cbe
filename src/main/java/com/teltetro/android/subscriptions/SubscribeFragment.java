/*
 * Shows the user's subscriptions and lets them mark rows for removal through an action mode. A
 * refresh runs on resume, on swipe or when network availability changes. It fetches the remote
 * config, records network availability in the adapter and asks SubscriptionsContext to reload, and
 * the loaded list replaces the adapter's rows. Later updates pushed to this fragment as a listener
 * replace them too. Tapping a row toggles its mark; the action mode opens on the first mark and
 * closes when none remain. This fragment listens from onResume to onPause, and alertListener,
 * which refreshes the options menu, listens from onStart to onStop.
 */
package com.teltetro.android.subscriptions;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.ProgressIndicator;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.navigation.FloatingButtons;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.ui.ItemClickSupport;
import com.teltetro.android.ui.RVOnScrollListener;
import com.teltetro.android.ui.dialog.TagSubscriptionDialog;
import com.teltetro.android.ui.dialog.UnsubscribeDialog;
import com.teltetro.android.util.AndroidColors;

import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SubscribeFragment extends AbstractTeltetroFragment implements SubscriptionsListener, SwipeRefreshLayout.OnRefreshListener {
	private RecyclerView recyclerView;
	
	/**
	 * Created with no colours, so holders built before onCustomColors runs get none.
	 */
	protected final RVAlertAdapter adapter = new RVAlertAdapter(null);
	private final SubscriptionsListener alertListener = new SubscriptionsListener() {

		@Override
		public void subscriptionsUpdated(SubscriptionsContext context) {
			getActivity().supportInvalidateOptionsMenu();
		}
	};

	private VerticalRecyclerViewFastScroller fastScroller;
	private ProgressIndicator indicator;
	private RVOnScrollListener scroller;

	private final Handler handler = new Handler();

	/**
	 * Non-null only while an action mode is shown; onDestroyActionMode resets it.
	 */
	@SuppressWarnings("WeakerAccess") protected ActionMode mMode = null;
	protected final ActionMode.Callback callback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (R.id.subscribtion_delete_mode == item.getItemId()) {
				// The selection is read before hideActionMode, because finishing the mode runs
				// onDestroyActionMode, which unmarks every row.
				UnsubscribeDialog.show(getActivity(), adapter.getSelectedItems());
				hideActionMode();
				return true;
			} else if (R.id.subscribtion_select_all == item.getItemId()) {
				adapter.setSelection(true);
				return true;
			} else return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.subscribtion_action_mode, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, so leaving the mode always clears all marks.
			adapter.setSelection(false);
			mMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};

	public SubscribeFragment() {
		super("Subscribe Fragment", 30, R.drawable.ic_tab_alerts, R.string.alerts);
	}

	@SuppressWarnings("WeakerAccess") protected void hideActionMode() {
		// finish() leads to onDestroyActionMode, which clears mMode and the marks.
		if (null != mMode) {
			mMode.finish();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.subscribe_fragment, container, false);
		SwipeRefreshLayout swipeRefreshLayout = content.findViewById(R.id.swipe_container);
		// Pulling the swipe layout runs the same refresh as onResume.
		indicator = new ProgressIndicator(swipeRefreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				SubscribeFragment.this.onRefresh();
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

		recyclerView = content.findViewById(R.id.recycler_view);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		fastScroller = content.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);

		scroller = new RVOnScrollListener(fastScroller);
		recyclerView.addOnScrollListener(scroller);

		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// getItemAt returns null when the only row is a placeholder, so such clicks are
				// ignored.
				AbstractSubscription sub = adapter.getItemAt(position);
				if (sub==null) {
					Ln.w("No item !!!");
					return;
				}
				adapter.toggleDeletionMark(sub.getSubscriptionId());
				// showActionMode does nothing when a mode is already open, so only the first mark
				// opens one; removing the last mark closes it.
				if (adapter.hasSelectedSubscribtions()) {
					showActionMode();
				} else {
					hideActionMode();
				}
			}
		});

		return content;
	}

	@Override
	public void onCustomColors(@NonNull AndroidColors colors) {
		colors.setColor(fastScroller);
		if (adapter!=null) adapter.onCustomColors(colors);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != indicator) {
			indicator.onDestroy();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each new view adds its own scroll listener in onCreateView, and this removes it again.
		recyclerView.removeOnScrollListener(scroller);
	}

	@Override
	@UiThread
	public void onFloatingButtonClicked(@NonNull Object tag) {
		if ("GENERIC".equals(tag)) {
			TagSubscriptionDialog.showDialog(getActivity());
		} else {
			Ln.w("Unable to handle click on FloatingActionButton with tag '%s'", tag);
		}
	}

	@Override
	public void onNetworkUpdate(boolean networkEnabled) {
		// Compares the state the adapter last recorded with current availability and refreshes
		// only if they differ. For example, going offline after a load leaves true in the adapter
		// against false now, so the refresh shows the no-data row.
		if (adapter.isNetworkEnabled() != isNetworkAvailable()) {
			Ln.i("Network state has changed, forcing refresh");
			onRefresh();
		} else {
			Ln.v("No change on network state.");
		}
	}

	@Override
	public void onPause () {
		super.onPause();
		SubscriptionsContext.instance().removeSubscriptionsListener(this);
	}

	@Override
	public void onRefresh() {
		// SubscriptionsContext.refresh needs the config, so it is fetched first. If that fails,
		// only an error dialog is shown and the rows stay as they are.
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				refreshOnChannel(config, null);
			}

			@Override
			public void onConfigError(@NonNull String message) {
				DialogHelper.showError(getContext(), "Unable to refresh: " + message);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause limits pushed updates to while the fragment is
		// resumed; each resume also reloads.
		SubscriptionsContext.instance().addSubscriptionsListener(this);
		onRefresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listens from start to stop, longer than this fragment's own listener, so the options
		// menu is refreshed even while paused.
		SubscriptionsContext.instance().addSubscriptionsListener(alertListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		SubscriptionsContext.instance().removeSubscriptionsListener(alertListener);
	}

	@Override
	@UiThread
	public void refreshOnChannel(RemoteConfig config, Channel channel) {
		// While offline the adapter drops its rows and marks to show the no-data placeholder, and
		// no request is made.
		if (!isNetworkAvailable()) {
			Ln.i("Unable to refresh alerts : No network available");
			adapter.onNetworkEnabled(false);
			return;
		}
		// Recorded even if the activity check below stops the request, so onNetworkUpdate compares
		// against the current state.
		adapter.onNetworkEnabled(true);

		if (getActivity()==null) {
			Ln.v("Unable ot refresh fragment : no activity");
			return;
		}
		SubscriptionsContext.instance().refresh(config, new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Ln.e(error.getCause(), "Unable to get subscriptions: " + error.getMessage());
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				// A null list is logged and the current rows are kept.
				if (response==null) {
					Ln.w("Unable to get subscriptions: null response");
					return;
				}

				// Rows are only set once onCreateView has created the list view.
				if (null != recyclerView) {
					adapter.setAlerts(response);
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@SuppressWarnings("WeakerAccess") protected void showActionMode() {
		if (null == mMode) {
			// The host activity must be an AppCompatActivity. If no mode is returned, mMode stays
			// null and the next marked row tries again.
			mMode = ((AppCompatActivity)getActivity()).startSupportActionMode(callback);
			if (null != mMode) {
				mMode.setTitle(R.string.alert_remove_title);
			}
		}
	}

	@Override
	public synchronized void subscriptionsUpdated(final SubscriptionsContext subContext) {
		// Posting defers the adapter change to the Handler's thread, the one that created this
		// fragment, and the run checks the view and activity again since they may be gone by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (null == recyclerView) return;
				if (getActivity()==null) {
					Ln.w("Unable to update subscribtion : no application !");
					return;
				}
				adapter.setAlerts(subContext.getSubscriptions());
			}
		});
	}

	@Override
	public void updateFloatingButton(FloatingButtons fab, @NonNull RemoteConfig config) {
		if (null == fab) {
			return;
		}
		// The video button is disabled and hidden, and the generic one is shown with an alarm
		// icon; onFloatingButtonClicked opens the tag subscription dialog for a GENERIC tag.
		fab.video.setEnabled(false);
		fab.video.setVisibility(View.GONE);
		fab.generic.setEnabled(true);
		fab.generic.setVisibility(View.VISIBLE);
		fab.generic.setImageDrawable(ContextCompat.getDrawable(fab.generic.getContext(), R.drawable.ic_action_alarm));
	}
}
