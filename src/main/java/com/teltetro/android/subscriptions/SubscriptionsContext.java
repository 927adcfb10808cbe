/*
 * Keeps one process-wide list of this device's alert subscriptions and keeps it in step with the
 * server through C2DMServer requests. Registration stores deviceId and then refreshes the list,
 * and every later subscribe or unsubscribe request sends that id. Subscribe calls disable the
 * given view and send one request. When the reply arrives, the list is replaced if it differs, a
 * toast is shown and the view is enabled again. Changes to the list happen under the instance lock
 * and are followed by notifying the registered SubscriptionsListener set, which has its own lock.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.Group;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Track alert subscriptions.
 * <p>
 * Singleton !
 * 
 */
public final class SubscriptionsContext {
	/**
	 * Created eagerly when the class loads. The private constructor makes this the only instance,
	 * reached through instance().
	 */
	private final static SubscriptionsContext SINGLETON = new SubscriptionsContext();

	/**
	 * Local copy of the server's list. Access synchronizes on this object, and the list is only
	 * replaced as a whole (clear, then addAll) from a server response.
	 */
	protected final Collection<AbstractSubscription> subscriptions = new LinkedList<>();
	/**
	 * Guarded by its own monitor rather than by this. Being a HashSet, it keeps a single entry
	 * when the same listener is added twice.
	 */
	private final Set<SubscriptionsListener> listeners = new HashSet<>();

	/**
	 * Sent with every server request. It stays null until onRegistration or
	 * registerOnTeltetroServer sets it.
	 */
	protected String deviceId;

	private SubscriptionsContext() {
		super();
	}

	public static SubscriptionsContext instance(){
		return SINGLETON;
	}

	public boolean addSubscriptionsListener(SubscriptionsListener listener) {
		synchronized (listeners) {
			return listeners.add(listener);
		}
	}	

	/**
	 * Both callers already hold the instance lock, so listeners run while both locks are held. A
	 * listener that throws is logged and skipped, so the remaining listeners are still called.
	 */
	protected void fireSubscriptionChanged() {
		synchronized (listeners) {
			for(SubscriptionsListener listener:listeners){
				try {
					listener.subscriptionsUpdated(this);
				} catch (Exception e) {
					Ln.w(e, "Exception while listening: ");
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first subscription accepting the id, or null. Order is that of
	 * the last list received from the server.
	 */
	public synchronized AbstractSubscription getSubscriptionOnAnimator(long animatorId) {
		for(AbstractSubscription subscription:subscriptions ) {
			if(subscription.matchAnimator(animatorId)) {
				return subscription;
			}
		}
		return null;
	}

	public synchronized AbstractSubscription getSubscriptionOnBroadcastStart(Context context, ProgramElement element) {
		if(element == null) {
			Ln.w("No element");
			return null;
		}
		// The first match wins. A null element returns null before any scan.
		for(AbstractSubscription subscription:subscriptions ) {
			if(subscription.matchBroadcast(context, element)) {
				return subscription;
			}
		}
		return null;
	}

	public synchronized AbstractSubscription getSubscriptionOnEmission(ProgramElement element) {
		if(element == null) {
			Ln.w("No element");
			return null;
		}
		// Only the element's emission id is compared, whereas the broadcast lookup hands the whole
		// element and a Context to each subscription.
		for(AbstractSubscription subscription:subscriptions ) {
			if(subscription.matchEmission(element.getEmissionId())) {
				return subscription;
			}
		}
		return null;
	}

	/**
	 * Returns the backing list itself, not a copy. The lock covers only this return, not the
	 * caller's later iteration.
	 */
	public synchronized Collection<AbstractSubscription> getSubscriptions() {
		return subscriptions;
	}

	@UiThread
	public void onRegistration(String deviceId, VolleyListener<List<AbstractSubscription>> listener) {
		// Stored before refreshing because refresh sends deviceId in its request.
		this.deviceId = deviceId;
		refresh(listener);
	}

	/**
	 * @param component non-null if something has to be restored after pending request
	 */
	private void onRequestError(VolleyError error, @NonNull View component) {
		Ln.w(error.getCause(), "Error updating alerts: " + error.getMessage());
		// With no view, the application context is used so the toast can still be shown. The
		// finally block re-enables the view even if showing the toast throws.
		Context context = component != null ? component.getContext() : TeltetroApplication.getInstance();
		try {
			Toast.makeText(context, R.string.subscription_alert_error, Toast.LENGTH_LONG).show();
		} finally {
			if(component!=null){
				component.setEnabled(true);
				component.setClickable(true);
			}
		}
	}

	/**
	 * @param component non-null if something has to be restored after pending request
	 */
	private void onRequestSuccess(List<AbstractSubscription> allSubscriptions, @NonNull View component) {
		try {
			// A null list is routed to the error path, which shows the error toast and re-enables
			// the view before the finally block runs.
			if(allSubscriptions==null){
				onRequestError(new VolleyError("null list"), component);
				return;
			}
			Ln.i(" %d Alerts received.", allSubscriptions.size());
			// Listeners fire only when the new list differs from the current one, but the success
			// toast is shown either way.
			updateSubscriptions(allSubscriptions);
			Toast.makeText(component != null ? component.getContext() : TeltetroApplication.getInstance(), R.string.subscription_alert_updated, Toast.LENGTH_SHORT).show();
		} finally{
			if(component!=null){
				component.setEnabled(true);
				component.setClickable(true);
			}
		}
	}

	/**
	 * Paired with the re-enabling in onRequestSuccess and onRequestError, so the view cannot be
	 * pressed again while its request is pending.
	 */
	private void preRequest(View component) {
		if(component!=null){
			component.setEnabled(false);
			component.setClickable(false);
		}
	}

	/**
	 * Two asynchronous steps: first fetch the remote config, then request the list. If the config
	 * fails, only a toast is shown and the given listener is not called.
	 */
	public void refresh(final VolleyListener<List<AbstractSubscription>> listener) {
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				refresh(config, listener);
			}

			@Override
			public void onConfigError(@NonNull String message) {
				Ln.e("Unable to update alerts: %s", message);
				Toast.makeText(TeltetroApplication.getInstance(), R.string.subscription_alert_update_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void refresh(RemoteConfig config, final VolleyListener<List<AbstractSubscription>> listener) {
		Ln.v("Fcm: Refreshing subscription list from server...");
		try {
			// An exception thrown while building or queuing the request reaches the listener as a
			// VolleyError instead of propagating.
			C2DMServer.instance().getSubscriptionsNoAuth(config, deviceId, new VolleyListener<List<AbstractSubscription>>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Ln.e(error.getCause(), "Error retrieving subscription list:");
					listener.onErrorResponse(error);
				}

				@Override
				public void onResponse(List<AbstractSubscription> response) {
					// A null body is reported to the caller as an error and leaves the current
					// list untouched.
					if(response==null){
						listener.onErrorResponse(new VolleyError("Null response received"));
						return;
					}
					// Unlike updateSubscriptions, this replaces the list and fires listeners even
					// when nothing changed. The caller's listener runs inside the lock, before the
					// SubscriptionsListeners.
					synchronized (SubscriptionsContext.this) {
						subscriptions.clear();
						subscriptions.addAll(response);
						Ln.d("Fcm: %d Subscriptions received", response.size());
						listener.onResponse(response);
						fireSubscriptionChanged();
					}
				}
			});
		} catch (Exception e) {
			listener.onErrorResponse(new VolleyError("Error getting subscriptions", e));
		}
	}

	/**
	 * Chains three asynchronous calls: remote config, then the default group, then FCM
	 * registration with that group's id. After that, onRegistration refreshes the list. A failure
	 * at any step goes to the listener and ends the chain.
	 */
	public void registerOnTeltetroServer(Context context, final String deviceRegistrationId, final VolleyListener<List<AbstractSubscription>>listener) {
		// Set immediately, before the server has accepted the registration.
		deviceId = deviceRegistrationId;
		Ln.v("Fcm: registering on teltetro server as %s", deviceRegistrationId);
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull final RemoteConfig config) {
				DaoFactory.instance().getDao().getDefaultGroup(config, new VolleyListener<Group>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onErrorResponse(error);
					}

					@Override
					public void onResponse(Group response) {
						if(response==null){
							listener.onErrorResponse(new VolleyError("Null group"));
							return;
						}
						DaoFactory.instance().getDao().registerFcm(config, deviceRegistrationId, response.getGroupId(), new VolleyListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								listener.onErrorResponse(error);
							}

							@Override
							public void onResponse(JSONObject response) {
								Ln.v("Fcm: Registered");
								onRegistration(deviceRegistrationId, listener);
							}
						});
					}
				});
			}

			@Override
			public void onConfigError(@NonNull String message) {
				listener.onErrorResponse(new VolleyError(message));
			}
		});
	}

	public boolean removeSubscriptionsListener(SubscriptionsListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	public void subscribeOnAnimator(@NonNull RemoteConfig config, long animatorId,  long channelId, final @NonNull View component) {
		preRequest(component);
		C2DMServer.instance().subscribeOnAnimator(config, deviceId, animatorId, channelId, new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestError(error, component);
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				onRequestSuccess(response, component);
			}
		});
	}

	public void subscribeOnBroadcast(@NonNull RemoteConfig config, long broadcastId, long channelId, final @NonNull View component) {
		preRequest(component);
		C2DMServer.instance().subscribeOnBroadcastStart(config, deviceId, broadcastId, channelId, new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestError(error, component);				
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				onRequestSuccess(response, component);
			}
		});

	}

	public void subscribeOnEmission(@NonNull RemoteConfig config, long emissionId, long channelId, final @NonNull View component) {
		preRequest(component);
		C2DMServer.instance().subscribeOnEmission(config, deviceId, emissionId, channelId, new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestError(error, component);				
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				onRequestSuccess(response, component);
			}
		});
	}

	public void subscribeOnTags(@NonNull RemoteConfig config, String tags, long channelId, final @NonNull View component) {
		// A null tags string returns before the view is disabled, so nothing is sent and no toast
		// is shown.
		if(tags==null){
			return;
		}
		// The split does not trim, so "a, b" yields "a" and " b".
		final String[] tagArray = tags.split(",");
		preRequest(component);
		C2DMServer.instance().subscribeOnTags(config, deviceId, tagArray, channelId, new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestError(error, component);				
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				onRequestSuccess(response, component);
			}
		});
	}

	public void unsubscribe(@NonNull RemoteConfig config, AbstractSubscription subscription, final @NonNull View component) {
		if(subscription==null){
			Ln.w("No subscribtion to delete.");
			return;
		}

		// Sent without preRequest. Either reply path still ends in onRequestSuccess or
		// onRequestError, which enable the view.
		C2DMServer.instance().unsubscribe(config, deviceId, subscription.getSubscriptionId(),  new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestError(error, component);				
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				onRequestSuccess(response, component);
			}
		});
	}


	/**
	 * Deletes one subscription per request and recurses from each success until the collection is
	 * empty. Items are taken out with iterator.remove, so the caller's collection is consumed and
	 * must support removal. A null or empty collection goes straight to the error toast.
	 */
	public void unsubscribe(@NonNull RemoteConfig config, final Collection<AbstractSubscription> toDelete, final @NonNull View component) {
		if(toDelete==null || toDelete.isEmpty()){
			onRequestError(new VolleyError("Nothing to delete"), component);
			return;
		}
		final Iterator<AbstractSubscription> iterator = toDelete.iterator();
		if(!iterator.hasNext()){
			return;
		}
		final AbstractSubscription subscription = iterator.next();
		// Removing the item before sending lets toDelete.isEmpty() in the callback tell whether
		// this was the last delete. Example: three items give three sequential requests, and only
		// the third reply is applied.
		iterator.remove();
		preRequest(component);
		C2DMServer.instance().unsubscribe(config, deviceId, subscription.getSubscriptionId(),  new VolleyListener<List<AbstractSubscription>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An error ends the chain, and the subscriptions still left in toDelete are never
				// sent.
				onRequestError(error, component);				
			}

			@Override
			public void onResponse(List<AbstractSubscription> response) {
				// Intermediate replies are discarded, and the view stays disabled until the last
				// reply, whose list goes through onRequestSuccess.
				if(toDelete.isEmpty()){
					onRequestSuccess(response, component);				
				} else {
					// delete the remaining subscriptions one request at a time
					unsubscribe(config, toDelete, component);
				}
			}
		});
	}

	/**
	 * Returns true only if the list was replaced. Comparison is List equality: same size, same
	 * order, and equal elements pair by pair.
	 */
	protected synchronized boolean updateSubscriptions(Collection<AbstractSubscription> allSubscriptions) {
		if(subscriptions.equals(allSubscriptions)) {
			return false;
		}
		subscriptions.clear();
		subscriptions.addAll(allSubscriptions);
		fireSubscriptionChanged();
		return true;
	}


}
