/*
 * Stores, per broadcast id, whether its podcast has been listened to, as a Properties file in the
 * app's private storage, and tells registered listeners when a flag is set. Each query or update
 * rereads the whole file, and an update writes all of it back. Both public methods are
 * synchronized on the single instance, so these read-modify-write steps do not interleave. A file
 * that cannot be found is created empty on the first read.
 */
package com.teltetro.android.player;

import android.content.Context;

import com.teltetro.android.dao.util.Ln;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class LocalPodcastInfo {
	/**
	 * Called with the broadcast id after its flag is saved, on the thread that called
	 * setPodcastAlreadyListen, while that instance's lock is held.
	 */
	public interface PodcastStatusChangeListener {
		void podcastListenStatusChanged(long idBroadcast);
	}

	private static final String FILENAME = "podcasts.pref";
	private static final LocalPodcastInfo SINGLETON = new LocalPodcastInfo();

	private final Set<PodcastStatusChangeListener> listeners = new HashSet<PodcastStatusChangeListener>();

	private LocalPodcastInfo() {
		// Private constructor
	}

	/**
	 * Property key for a broadcast's flag; for example, 42 gives "42.read".
	 */
	private static String buildReadKey(long idBroadcast) {
		return idBroadcast + ".read";
	}

	public static LocalPodcastInfo instance() {
		return SINGLETON;
	}

	/**
	 * A missing key gives null, which parseBoolean reads as false, as it does any text other than
	 * "true" in any letter case.
	 */
	private static boolean isPodcastRead(Properties properties, long idBroadcast) {
		return Boolean.parseBoolean(properties.getProperty(buildReadKey(idBroadcast)));
	}

	private static void setPodcastRead(Properties properties, long idBroadcase, boolean read) {
		properties.setProperty(buildReadKey(idBroadcase), Boolean.toString(read));
	}

	public final boolean addPodcastStatusChangeListener(PodcastStatusChangeListener listener) {
		synchronized (listeners) {
			return listeners.add(listener);
		}
	}

	private Properties createEmpty(Context context) throws IOException {
		Properties properties = new Properties();
		savePref(properties, context);
		return properties;
	}

	/**
	 * Returns false both when the flag is unset and when reading fails, so callers cannot tell the
	 * two cases apart.
	 */
	public synchronized boolean isPodcastAlreadyListen(Context context, long idBroadcast) {
		boolean isRead = false;
		try {
			Properties prop = readPref(context);
			isRead = isPodcastRead(prop, idBroadcast);
		} catch (Exception e) {
			Ln.w(e, "Unable to determinate if podcast of broadcast "+idBroadcast+" has been read...");
		}
		return isRead;
	}

	/**
	 * A FileNotFoundException from opening, such as for a missing file, leads to writing an empty
	 * file; other IOExceptions reach the caller.
	 */
	private Properties readPref(Context context) throws IOException {
		Properties properties = new Properties();
		try {
			final FileInputStream is = context.openFileInput(FILENAME);
			try {
				properties.load(is);
			} finally {
				is.close();
			}
		} catch (FileNotFoundException e) {
			return createEmpty(context);
		}
		return properties;
	}

	public final boolean removePodcastStatusChangeListener(PodcastStatusChangeListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/**
	 * MODE_PRIVATE replaces any existing file, so the given properties must hold every flag, not
	 * just the changed one.
	 */
	private Properties savePref(Properties properties, Context context) throws IOException {
		final FileOutputStream os = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		try {
			properties.store(os, "");
		} finally {
			os.close();
		}
		return properties;
	}

	public synchronized boolean setPodcastAlreadyListen(Context context, long idBroadcast, boolean wasListen)
			throws IOException {
		// Read outside the try, so an IOException here reaches the caller. A failure while saving
		// is logged and returns false; true tells the flag was saved.
		Properties prop = readPref(context);
		try {
			setPodcastRead(prop, idBroadcast, wasListen);
			savePref(prop, context);

			Ln.d("Podcast of broadcast %d has been marked as listen=%s", idBroadcast, wasListen);

			// A listener's exception is logged and does not stop the others. The flag is already
			// saved by then. The listeners are copied under their lock, as add and remove take it.
			final Set<PodcastStatusChangeListener> current;
			synchronized (listeners) {
				current = new HashSet<PodcastStatusChangeListener>(listeners);
			}
			for (final PodcastStatusChangeListener listener : current) {
				try {
					listener.podcastListenStatusChanged(idBroadcast);
				} catch (Exception e) {
					Ln.w(e, "Error while notifying podcast playback status :");
				}
			}
			return true;
		} catch (Exception e) {
			Ln.w(e, "Unable to set broadcast "+idBroadcast+" lsiten status: ");
		}
		return false;
	}
}
