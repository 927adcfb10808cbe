/*
 * Subscription tied to one user id. It matches on that id, loads the user's image, and builds its
 * text by loading the user and formatting the full name into a string resource. Null users and
 * load failures reach the caller's listener as VolleyErrors.
 */
package com.teltetro.android.subscriptions;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.NetworkCircleImageView;

/**
 * Subscription for new broadcast start for a specific animator.
 */
public class AnimatorSubscription extends AbstractSubscription<NetworkCircleImageView> {
    /**
     * Identifier for this subscription.
     */
    public final static String TYPE_ANIMATOR = "AnimatorSubscription";

    /**
     * User id for this subscription.
     */
    private long userId;

    /**
     * Default constructor.
     */
    public AnimatorSubscription() {
    }

    /**
     * Constructor.
     *
     * @param user User id handled by this subscription.
     */
    public AnimatorSubscription(long user) {
        userId = user;
    }

    @Override
    public String getType() {
        return TYPE_ANIMATOR;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public boolean matchAnimator(long id) {
        // Plain id equality; an instance built with the no-arg constructor keeps userId 0 and so
        // matches only id 0.
        return userId == id;
    }

    @Override
    public void loadImage(NetworkCircleImageView imageView) {
        ImageHelper.loadUserImage(imageView, userId);
    }

    @Override
    public void obtainReadableString(RemoteConfig conf, final VolleyListener<String> listener) {
        DaoFactory.instance().getDao().loadUser(TeltetroApplication.getInstance(), conf, userId, new VolleyListener<User>() {
            @Override
            public void onResponse(User response) {
                // A successful but empty response is turned into an error, so the caller's
                // onResponse only ever receives a formatted string.
                if (response == null) {
                    listener.onErrorResponse(new VolleyError("Unable to get user"
                            + userId + ": null response"));
                } else {
                    String str = TeltetroApplication.getInstance().getString(R.string.alert_chooser_animator_start,
                            response.getFullName());
                    listener.onResponse(str);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The new error keeps only the cause of the DAO error, not that error itself, and
                // adds the user id to the message.
                listener.onErrorResponse(new VolleyError("Unable to get user " + userId, error.getCause()));
            }
        });
    }

    @Override
    public String toString() {
        return "AnimatorSubscription{" +
                "userId=" + userId +
                '}';
    }
}
