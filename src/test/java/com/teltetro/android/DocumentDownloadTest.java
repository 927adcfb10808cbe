/*
 * Checks that tapping a shared document on the live screen queues one request with the system
 * download manager, and that the app answers the download-complete broadcast according to that
 * request's status. The test reads the queued request through Robolectric's download manager
 * shadow, sets its status by hand and sends the broadcast itself through complete. A failed status
 * is sent first and must give a toast and no notification. A successful one must then post
 * notification 4444, whose tap opens the system's downloads view.
 */
package com.teltetro.android;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.teltetro.android.ui.SharedDocumentItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shared document of the live programme is downloaded by the system; done, a notification tells so; failed, a toast. */
public class DocumentDownloadTest extends ElementJobsBase {

	@Test
	public void documentDownloadsThenNotifies() {
		AbstractRadioActivity main = open(0);
		View documents = main.findViewById(R.id.document_list);
		ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
		NotificationManager notifications = main.getSystemService(NotificationManager.class);

		// find returns the first SharedDocumentItem under the list, so only the first document is
		// tapped, by its name view.
		tap(((SharedDocumentItem) find(documents, SharedDocumentItem.class)).findViewById(R.id.document_item_name));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertTrue(request.getUri().toString(), request.getUri().toString().endsWith("/docs/31/playlist.txt"));
		assertEquals("playlist.txt", request.getTitle());
		// The allowed network types are a bit mask, here mobile and wifi together, while roaming
		// stays refused.
		assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertFalse(request.getAllowedOverRoaming());
		assertEquals(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/playlist.txt", request.getDestination().getPath());

		// the system fails it first, then it succeeds
		request.setStatus(DownloadManager.STATUS_FAILED);
		// Both broadcasts carry the same id 0; only the status set on the request differs between
		// them.
		complete(main, 0);
		assertEquals(main.getString(R.string.download_error_title), ShadowToast.getTextOfLatestToast());
		// A failed download must not leave a notification behind.
		assertNull(shadowOf(notifications).getNotification(4444));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(main, 0);
		Notification done = shadowOf(notifications).getNotification(4444);
		assertEquals(main.getString(R.string.file_available, "playlist.txt"), done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(done.contentIntent).getSavedIntent().getAction());
	}

	/** What the system's download manager broadcasts when a download ends. */
	private static void complete(AbstractRadioActivity main, long id) {
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Settling runs the app's queued work, so its receiver has reacted before the caller
		// checks the toast or notification.
		StartApp.settle();
	}
}
