/*
 * Wraps the system DownloadManager. onCreate must run first, because it fetches the manager that
 * download() enqueues into and registers this object for download-complete broadcasts; onDestroy
 * unregisters it. Each enqueued id is kept in the requests set. onReceive matches the broadcast's
 * id against that set and queries the manager for the download's status. On success it drops the
 * id and posts a notification; otherwise it shows a toast built by the statusMessage mapping from
 * status code to text.
 */
package com.teltetro.android;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.teltetro.android.dao.util.Ln;

import java.util.HashSet;
import java.util.Set;

/**
 * Enqueues downloads with the DownloadManager and notifies the user when
 * one of them has completed.
 */
public class Downloads extends BroadcastReceiver {

    /**
     * Ids returned by enqueue that have not yet been seen to succeed. Ids of failed or unfinished
     * downloads stay in the set, so a later broadcast for the same id is handled again.
     */
    private final Set<Long> requests = new HashSet<>();

    private static final String CHANNEL = "downloads";

    /**
     * Context given to onCreate; toasts are shown on it rather than on the context passed with
     * each broadcast.
     */
    private Context activity = null;
    private DownloadManager manager = null;

    /**
     * Needs onCreate to have run, because manager is null until then. Always returns true, and the
     * file lands in the app-specific external Downloads directory under the given name.
     */
    public boolean download(Context activity, String url, String filename) {
        Ln.v("Downloading %s as %s", url, filename);

        Uri source = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(source);

        // Mobile or Wi-Fi, no roaming
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setTitle(filename);

        request.setDescription("Téléchargement de " + filename);
        request.setVisibleInDownloadsUi(true);

        // private to the app
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);

        // Enqueue
        long id = manager.enqueue(request);
        // Recording the id lets onReceive ignore completion broadcasts for downloads this object
        // did not start.
        requests.add(id);
        Ln.d("Download request of '%s' enqueued as id '%d'.", url, id);

        return true;
    }

    public final void onCreate(Context activity) {
        this.activity = activity;
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        activity.registerReceiver(this, filter);
    }

    public final void onDestroy(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Ln.v("Received: %s", action);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Without the extra the id defaults to 0, which is then compared against the stored
            // ids like any other value.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            for (long id : requests) {
                if (id == downloadId) {
                    Ln.d("Handling DownloadManager response to '%d' request", id);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = manager.query(query);
                    // An empty cursor means the manager has no row for the id, so nothing is shown
                    // and the id stays in requests.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            // Removing from the set while looping over it works only because the
                            // method returns right after; continuing the loop would touch the
                            // modified set.
                            requests.remove(id);
                            Ln.i("Download successfully completed, file is available at %s",
                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            // Notify the user
                            showNotification(context, c);
                            c.close();
                            return;
                        }

                        // Any status other than success ends up here; for example, STATUS_FAILED
                        // shows the download_error_title string.
                        Toast.makeText(activity, statusMessage(context, c), Toast.LENGTH_SHORT).show();
                    }
                    c.close();
                }
            }
        }
    }

    private void showNotification(Context context, Cursor c) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Tapping the notification opens the system downloads list.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

        String title = context.getString(R.string.file_available,
                c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the user still gets a toast, which for a successful
        // download reads download_success_title.
        if (null == notificationManager) {
            Toast.makeText(activity, statusMessage(context, c), Toast.LENGTH_SHORT).show();
            return;
        }

        // Channels exist only from Android O. Creating a channel again with the same id is
        // accepted by the platform, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL, CHANNEL + " name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher) // Common icon all notification have
                .setContentText(context.getString(R.string.app_name)) // Where notification come from
                .setContentTitle(title) // Notification title
                .setContentIntent(pi)
                .build();

        notificationManager.notify(4444, notification); // Fixed id: a new notification replaces the previous one
        Ln.v("Notification popup");
    }

    private String statusMessage(Context context, Cursor c) {
        // Maps the cursor's status column to user text. Failed and successful use string
        // resources, the other known codes use fixed English text, and unknown codes fall to the
        // default.
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        String message;
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                message = context.getString(R.string.download_error_title);
                break;

            case DownloadManager.STATUS_PAUSED:
                message = "Download paused!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                message = context.getString(R.string.download_success_title);
                break;
            case DownloadManager.STATUS_PENDING:
                message = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                message = "Download in progress!";
                break;
            default:
                message = "Download is nowhere in sight";
                break;
        }
        return message;
    }
}
