/*
 * Base of every subscription type, plus a parser that turns a JSON array of subscription objects
 * into concrete subclasses. The parser picks the subclass from the first identifying key it finds,
 * then fills in the shared subscription id, trigger flag and channel ids through the setters
 * below. Subclasses supply the type name, the readable text (delivered asynchronously through a
 * VolleyListener) and image loading, and override whichever match method fits their kind. The base
 * matchers all answer false.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;
import android.widget.ImageView;

import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for any subscription type.
 *
 */
public abstract class AbstractSubscription<T extends ImageView> {

    /**
     * Subscription id.
     */
    private long subscriptionId;

    /**
     * For push notification only : if yes, then the subscription is a trigger.
     */
    private boolean trigger;

    /**
     * Channel ids set for this subscription.
     */
    private long[] channelIds;

    /**
     * Json stream to list.
     *
     * @param subscriptions string stream
     * @return list of subscription else empty list.
     */
    public static List<AbstractSubscription> parseList(String subscriptions) throws Exception {
        // Null or empty input yields an empty list without touching the JSON parser; malformed
        // JSON or a non-object element instead throws from the calls below.
        if (subscriptions == null || subscriptions.length() <= 0) {
            return new ArrayList<>();
        }

        JSONArray array = new JSONArray(subscriptions);
        List<AbstractSubscription> list = new LinkedList<>();

        for (int i = 0; i < array.length(); ++i) {
            JSONObject rawSubscription = array.getJSONObject(i);

            AbstractSubscription tmpSubscription = null;
            {
                // Keys are tried in a fixed order, "b", then "u", then "e", then "ta", and the
                // first one present decides the subclass. Because -1 is the absence sentinel, an
                // object whose id really is -1 falls through to the next key. For {"u":7,"s":3}
                // the result is an AnimatorSubscription for user 7 with subscription id 3.
                long id = rawSubscription.optLong("b", -1);

                if (-1 != id) {
                    tmpSubscription = new BroadcastStartSubscription(id);
                } else if (-1 != (id = rawSubscription.optLong("u", -1))) {
                    tmpSubscription = new AnimatorSubscription(id);
                } else if (-1 != (id = rawSubscription.optLong("e", -1))) {
                    tmpSubscription = new EmissionSubscription(id);
                } else {
                    final JSONArray tags = rawSubscription.optJSONArray("ta");

                    if (tags != null) {
                        final String[] tagsArray = new String[tags.length()];

                        for (int j = 0; j < tags.length(); ++j) {
                            tagsArray[j] = tags.getString(j);
                        }
                        tmpSubscription = new TagSubscription(tagsArray);
                    }
                }
            }

            // Objects matching none of the keys leave tmpSubscription null and are skipped
            // silently.
            if (tmpSubscription != null) {
                final JSONArray channels = rawSubscription.optJSONArray("c");

                if (channels != null) {
                    long[] channelIds = new long[channels.length()];

                    for (int j = 0; j < channels.length(); ++j) {
                        channelIds[j] = channels.getLong(j);
                    }
                    tmpSubscription.setChannelIds(channelIds);
                }
                // The flag only records whether a "tr" entry exists; its value is never inspected.
                tmpSubscription.setTrigger(rawSubscription.optString("tr", null) != null);
                // Unlike the other keys, "s" is required: getLong throws when it is missing, which
                // aborts the whole parse rather than skipping one object.
                tmpSubscription.setSubscriptionId(rawSubscription.getLong("s"));
                list.add(tmpSubscription);
            }
        }
        return list;
    }

    public abstract void obtainReadableString(RemoteConfig conf, final VolleyListener<String> listener);

    public boolean matchAnimator(long id) {
        return false;
    }

    public boolean matchBroadcast(Context c, ProgramElement broadcast) {
        return false;
    }

    public boolean matchEmission(long id) {
        return false;
    }

    public long[] getChannelIds() {
        return channelIds;
    }

    public void setChannelIds(long[] channelIds) {
        this.channelIds = channelIds;
    }

    /**
     * @return type of subscription
     */
    public abstract String getType();

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean getTrigger() {
        return trigger;
    }

    public void setTrigger(boolean trigger) {
        this.trigger = trigger;
    }

    @Override
    public String toString() {
        return "AbstractSubscription{" +
                "channelIds=" + Arrays.toString(channelIds) +
                ", subscriptionId=" + subscriptionId +
                ", trigger=" + trigger +
                '}';
    }

    abstract void loadImage(T imageView);
}
