/*
 * Tracks which objects are doing work and tells listeners when the app turns busy or idle.
 * startWorking reports true whenever a worker not already in the set joins. When stopWorking
 * empties the set, a false report is scheduled after DELAY, and a startWorking before then cancels
 * it, so short gaps between jobs do not flicker. All state is guarded by the singleton's monitor.
 */
package com.teltetro.android.event;

import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.util.Ln;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkIndicator {
	private static final WorkIndicator SINGLETON = new WorkIndicator();
	/**
	 * Milliseconds the set must stay empty before listeners hear false.
	 */
	private static final int DELAY = 400;
	private final Set<WorkingStateListener> listeners = new HashSet<>();
	private Set<Object> workers;
	private ScheduledFuture<?> task;

	private WorkIndicator() {
		workers = new HashSet<>();
	}

	public static WorkIndicator instance() {
		return SINGLETON;
	}

	public synchronized boolean addListener(WorkingStateListener listener) {
		return listeners.add(listener);
	}

	private synchronized void cancelAll() {
		if (task != null) {
			task.cancel(false);
		}
		task = null;
	}

	private synchronized void notifyListeners(boolean state) {
		for (WorkingStateListener listener : listeners) {
			try {
				listener.onEvent(state);
			} catch (Exception e) {
				Ln.w(e, "Error notifying :");
			}
		}
	}

	public synchronized boolean removeListener(WorkingStateListener listener) {
		return listeners.remove(listener);
	}

	public synchronized void startWorking(Object who) {
		cancelAll();
		// A worker already present returns false here, so it sends no second event.
		if (workers.add(who)) {
			notifyListeners(true);
		}
	}

	private final Runnable STOP_WORKING = new Runnable() {
		@Override
		public void run() {
			synchronized (WorkIndicator.this) {
				task = null;
				// A startWorking that came while this waited for the lock could not cancel it.
				if (workers.isEmpty())
					notifyListeners(false);
			}
		}
	};

	public synchronized void stopWorking(Object who) {
		workers.remove(who);
		if (workers.isEmpty()) {
			cancelAll();
			task = TeltetroAsyncTask.schedule(STOP_WORKING, DELAY,
					TimeUnit.MILLISECONDS);
		}
	}
}
