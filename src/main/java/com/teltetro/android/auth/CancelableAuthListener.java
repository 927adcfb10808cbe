/*
 * Runs a request only once authentication allows it, and lets the caller cancel it. accessAllowed
 * builds the subclass's request and queues it unless cancel came first; a denial goes to the
 * wrapped Volley listener as an error.
 */
package com.teltetro.android.auth;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.bo.User;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.player.TeltetroApplication;

/**
 * Implementation of {@link IAuthListener2}, to hold/cancel the targeted request.
 */
public abstract class CancelableAuthListener implements IAuthListener2 {

	private final VolleyListener<?> listener;
	private boolean canceled = false;
	protected Request<?> request;

	public CancelableAuthListener(VolleyListener<?> listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void accessAllowed(AuthData data) {
		if (canceled) {
			return;
		}
		request = TeltetroApplication.getInstance().add(buildRequest(data == null ? null : data.user));
	}

	@Override
	public final void accessDenied(String reason) {
		listener.onErrorResponse(new VolleyError("Acess denied: " + reason));
	}

	public abstract Request<?> buildRequest(User data);

	/**
	 * Synchronized with accessAllowed, so a request is either never queued after cancel or is
	 * cancelled here; the flag is never cleared.
	 */
	public synchronized void cancel() {
		if (request != null) {
			request.cancel();
		}
		canceled = true;
	}
}
