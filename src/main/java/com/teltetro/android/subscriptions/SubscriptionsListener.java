package com.teltetro.android.subscriptions;

/**
 * Exceptions thrown by an implementation are logged and ignored.
 */
public interface SubscriptionsListener {
	/**
	 * Called each time subscription list is updated.
	 * @param subscriptions
	 */
	void subscriptionsUpdated(SubscriptionsContext subscriptions);

}
