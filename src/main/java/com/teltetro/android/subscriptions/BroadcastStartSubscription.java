/*
 * Subscription tied to one broadcast id, fixed at construction. It matches a program element by
 * its broadcast id and loads the broadcast image. It builds its readable text by loading that
 * element through the DAO and formatting its broadcast title into a string resource, reporting
 * null results and load failures to the caller's listener as errors.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.player.TeltetroApplication;

/**
 * Subscription for new broadcast start.
 */
public class BroadcastStartSubscription extends AbstractSubscription<NetworkImageView> {

    /**
     * Type identifier for this subscription type.
     */
    public final static String TYPE_BROADCAST = "BroadcastStartSubscription";

    /**
     * Broadcast identifier of the broadcast this subscription handles.
     */
    private final long broadcastId;

    /**
     * Constructor.
     *
     * @param broadcast Broadcast identifier.
     */
    public BroadcastStartSubscription(long broadcast) {
        broadcastId = broadcast;
    }

    @Override
    public String getType() {
        return TYPE_BROADCAST;
    }

    @Override
    public boolean matchBroadcast(Context c, ProgramElement broadcast) {
        // A null element never matches, and the context argument is not used here.
        return broadcast != null && broadcastId == broadcast.getBroadcastId();
    }

    @Override
    public void loadImage(NetworkImageView imageView) {
        ImageHelper.loadBroadcastImage(imageView, broadcastId);
    }

    @Override
    public void obtainReadableString(RemoteConfig conf, final VolleyListener<String> listener) {
        DaoFactory.instance().getDao().loadProgramElement(TeltetroApplication.getInstance(), conf,
                broadcastId, new VolleyListener<ProgramElement>() {
                    @Override
                    public void onResponse(ProgramElement element) {
                        // A null element is reported as an error, so onResponse is reached only
                        // with a formatted title string.
                        if (element == null) {
                            listener.onErrorResponse(new VolleyError("Unable to get element "
                                    + broadcastId + ": null response"));
                        } else {
                            String str = TeltetroApplication.getInstance()
                                    .getString(R.string.alert_chooser_broadcast_start,
                                            element.getBroadcastTitle());
                            listener.onResponse(str);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the cause of the DAO error is carried over, with the broadcast id
                        // added to the message.
                        listener.onErrorResponse(new VolleyError("Unable to get element " + broadcastId,
                                error.getCause()));
                    }
                });
    }

    @Override
    public String toString() {
        return "[BroadcastStartSubscription;" + "broadcastId=" + broadcastId + "]";
    }
}
