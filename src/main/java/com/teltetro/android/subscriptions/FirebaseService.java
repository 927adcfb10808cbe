/*
 * Firebase messaging service that shows each incoming data message as a dialog over the
 * application's current activity. Before showing a message, it drops those without data, those
 * whose id was already handled, and those addressed to a token other than this device's current
 * one. Handled ids live in a five-entry LRU cache that is loaded from private preferences in
 * onCreate and written back in onDestroy, so the duplicate check also spans service restarts.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LruCache;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.dialog.MessageDialog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Service to receive messages from Firebase
 */
public class FirebaseService<T extends AbstractRadioActivity> extends FirebaseMessagingService {
    public static final String TITLE = "TITLE";
    public static final String CONTENT = "CONTENT";
    /**
     * LRU Cache of received notification identifers.
     */
    public final LruCache<String, String> receivedIds = new LruCache<>(5);
    /**
     * Shared preferences to keep track of notification identifiers.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("FIREBASE", Context.MODE_PRIVATE);
        try {
            Class.forName("android.os.AsyncTask");
            restore();
            Ln.i("Firebase service ready.");
        } catch (Exception e) {
            Ln.w(e, "Error initializing :");
        }

    }

    @Override
    public void onDestroy() {
        store();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        if (data == null) {
            Ln.w("Firebase message: No data available!");
            return;
        }

        // The LRU cache avoids handling the same message twice
        String messageId = message.getMessageId();
        // The lookup also marks the id as recently used; with capacity 5, a sixth new id evicts
        // the least recently used one, so an older repeat is handled again.
        String oldId = receivedIds.get(messageId);
        if (oldId != null) {
            Ln.w("Message with id %s already received and handled!", messageId);
            return;
        }
        // The id is recorded before the target check, so a message rejected below still counts as
        // handled if it arrives again.
        receivedIds.put(messageId, messageId);
        Ln.v("Message %s stored (%d/%d)", messageId, receivedIds.size(), receivedIds.maxSize());

        String to = message.getTo();
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        // A message with no "to" field is accepted; only an explicit, different target is
        // rejected.
        if (to != null && !to.equals(currentToken)) {
            // Message addressed to another target
            Ln.w("Firebase message rejected : wrong Firebase target '%s'", to);
            return;
        }
        String title = data.get(TITLE);
        String content = data.get(CONTENT);
        Ln.v("Firebase: received from '%s' : %s/%s", from, title, content);
        try {
            // Any exception from showing the dialog is logged and swallowed.
            MessageDialog.showDialog(TeltetroApplication.getInstance().getCurrentActivity(), title, content);
        } catch (Exception e) {
            Ln.w(e, "Error while handling notification:");
        }
    }

    /**
     * Retore notification identifiers from preferences.
     */
    void restore() {
        // Clearing first makes the cache hold only what was stored.
        receivedIds.evictAll();
        Set<String> storedIds = prefs.getStringSet(SET, null);
        if (storedIds != null) {
            for (String n : storedIds) {
                receivedIds.put(n, n);
            }
            Ln.v("%d received ids restored.", storedIds.size());
        } else {
            Ln.v("No received ids stored yet.");
        }
    }

    /**
     * Save notification identifers into preferences.
     */
    void store() {
        SharedPreferences.Editor edit = prefs.edit();
        // A HashSet keeps the ids but drops their LRU order, so after a restore their recency
        // follows the set's iteration order.
        Set<String> set = new HashSet<>(receivedIds.snapshot().values());
        edit.putStringSet(SET, set);
        if (!edit.commit()) {
            Ln.w("Error comiting received message ids");
        } else {
            Ln.v("%d received ids stored.", set.size());
        }
    }

    private static final String SET = "SET";

}
