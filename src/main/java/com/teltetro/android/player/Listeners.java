/*
 * Keeps one process-wide set of player listeners and passes player events to them through a
 * Handler, so callbacks run on the Handler's thread, not the caller's. Listeners are added and
 * removed under the set's lock. Each notify method either posts one task per listener while
 * holding that lock, or posts a single task that takes the lock and loops over the set when it
 * runs. A listener that throws is logged, and the remaining listeners are still called.
 */
package com.teltetro.android.player;

import android.os.Handler;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.MusicListener;

import java.util.HashSet;
import java.util.Set;

public class Listeners {
	private static final Listeners SINGLETON = new Listeners();
	/**
	 * Guarded by synchronizing on the set itself; being a HashSet, an equal listener is stored
	 * once and call order is unspecified.
	 */
	private final Set<PlayerServiceListener> listeners = new HashSet<PlayerServiceListener>();
	/**
	 * Created at class load with no Looper given, so it binds to the loading thread's Looper and
	 * throws if that thread has none; every callback runs on that thread.
	 */
	private static final Handler handler = new Handler();

	private Listeners() {
		// Private constructor
	}

	public static Listeners instance() {
		return SINGLETON;
	}

	/**
	 * Returns false when an equal listener is already registered.
	 */
	public boolean addPlayerServiceListener(PlayerServiceListener listener) {
		synchronized (listeners) {
			return listeners.add(listener);
		}
	}

	/**
	 * Uses the set as it is now: one task per listener is posted under the lock, so a listener
	 * removed before the tasks run is still called.
	 */
	protected void notifyLive(final Channel channel, final ProgramElement active, final ProgramElement nextElement) {
		synchronized (listeners) {
			for (final PlayerServiceListener listener : listeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onLiveProgram(channel, active, nextElement);
						} catch (Exception e) {
							Ln.w(e, "Error notifying live :");
						}
					}
				});
			}
		}
	}

	/**
	 * A task is posted for every listener, but only those that also implement MusicListener get
	 * onMusicChanged; for the others the task does nothing.
	 */
	protected void notifyMusicChanged() {
		synchronized (listeners) {
			for (final PlayerServiceListener listener : listeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (listener instanceof MusicListener)
								((MusicListener) listener).onMusicChanged();
						} catch (Exception e) {
							Ln.w(e, "Error notifying music change:");
						}
					}
				});
			}
		}
	}

	protected void notifyNoMusic(final String message) {
		synchronized (listeners) {
			for (final PlayerServiceListener listener : listeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onNoMusic(message);
						} catch (Exception e) {
							Ln.w(e, "Error on 'noMusic': ");
						}
					}
				});
			}
		}
	}

	/**
	 * Unlike notifyLive, the set is read when the posted task runs, so only listeners registered
	 * at that moment get the error, and the lock is held during every callback.
	 */
	protected void notifyOnError(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					Ln.v("Notifying error '%s'", error);
					for (final PlayerServiceListener listener : listeners) {
						try {
							listener.onError(error);
						} catch (Exception e) {
							Ln.w(e, "Error:");
						}
					}
				}
			}
		});
	}

	protected void notifyOnLiveProgress(final int bufferPercent, final boolean isPlaying, final String text) {
		synchronized (listeners) {
			for (final PlayerServiceListener listener : listeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onLiveProgress(bufferPercent, isPlaying, text);
						} catch (Exception e) {
							Ln.w(e, "Error on live progress:");
						}
					}
				});
			}
		}
	}

	protected void notifyOnMediaProgress(final int duration, final int currentMs, final int buffering,
			final boolean isPlaying, final String title, final Long idMedia) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (final PlayerServiceListener listener : listeners) {
						try {
							listener.onMediaProgress(duration, currentMs, buffering, isPlaying, title, idMedia);
						} catch (Exception e) {
							Ln.w(e, "Error on media update");
						}
					}
				}
			}
		});
	}

	protected void notifyOnPlaybackCompleted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					Ln.v("Notifying playback completed");
					for (final PlayerServiceListener listener : listeners) {
						try {
							listener.onPlaybackCompleted();
						} catch (Exception e) {
							Ln.w(e, "Error on playback completed:");
						}
					}
				}
			}
		});
	}

	protected void notifyOnPreparationCompleted(final boolean started) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					Ln.v("Preparation completed : %s", started);
					for (final PlayerServiceListener listener : listeners) {
						try {
							listener.onPreparationCompleted(started);
						} catch (Exception e) {
							Ln.w(e, "Error while notifying preparation completed :");
						}
					}
				}
			}
		});
	}

	protected void notifyOnPreparing() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (final PlayerServiceListener listener : listeners) {
						try {
							listener.onPreparing();
						} catch (Exception e) {
							Ln.w(e, "Error while notifying onPreparing:");
						}
					}
				}
			}
		});
	}

	/**
	 * Returns false if the listener was not registered.
	 */
	public boolean removePlayerServiceListener(PlayerServiceListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}
}
