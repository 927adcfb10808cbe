package com.teltetro.android.subscriptions;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.TeltetroStringRequest;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.player.TeltetroApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Service to use C2DM server.
 */
public class C2DMServer {

    /**
     * Singleton instance.
     */
    private static final C2DMServer SINGLETON = new C2DMServer();

    /**
     * Trigger name for "on start" behavior.
     */
    public static final String ON_START = "ON_START";

    /**
     * Private constructor.
     */
    private C2DMServer() {
    }

    /**
     * @return this class singleton instance.
     */
    public static C2DMServer instance() {
        // One shared instance. It holds no state, since every call gets its config and token as
        // arguments.
        return SINGLETON;
    }

    /**
     * @param conf config current config data
     * @param token token of the current device
     * @param listener listener to receive results or errors
     * @return the start request
     */
    public Request<?> getSubscriptionsNoAuth(@NonNull RemoteConfig conf, @NonNull final String token,
                                             @NonNull final VolleyListener<List<AbstractSubscription>> listener) throws Exception {
        // Lists the subscriptions for this device token. Example URL: base + "/s?d=<encoded
        // token>".
        String url = new UrlBuilder(conf, "/s", token).toString();
        Request<?> r = new TeltetroStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Parse failures are turned into an error callback, so no exception escapes the
                // response delivery.
                try {
                    List<AbstractSubscription> subscriptions = AbstractSubscription.parseList(response);
                    listener.onResponse(subscriptions);
                } catch (Exception e) {
                    listener.onErrorResponse(new VolleyError("Unable get subscriptions:", e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        // Returns the request as returned by add, not necessarily the object built above.
        return TeltetroApplication.getInstance().add(r);
    }

    /**
     * Generic method to pass an URL to VolleyRequest and get a list of AbstractSubscription as result
     *
     * @param listener listener to receive results or errors
     * @return the start request
     */
    private Request<?> pushRequest(@NonNull String url,
                                   @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        // Shared path for subscribe and unsubscribe. The response is parsed as a subscription
        // list, and the listener also serves as the error listener.
        Request<?> r = new TeltetroStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            List<AbstractSubscription> subscriptions = AbstractSubscription.parseList(response);
                            listener.onResponse(subscriptions);
                        } catch (Exception e) {
                            listener.onErrorResponse(new VolleyError(e));
                        }
                    }
                }, listener);
        return TeltetroApplication.getInstance().add(r);
    }

    /**
     * Subscribes on animator.
     *
     * @param conf conf current config data
     * @param token user token
     * @param userId id of the user to subscribe on
     * @param channel channel that is watched and for which that subscription is done
     * @param listener listener to receive results or errors
     * @return the start request
     */
    public Request<?> subscribeOnAnimator(@NonNull RemoteConfig conf, @NonNull String token, long userId, long channel,
            @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        // Example for userId 42 and channel 7: base + "/sa?d=<token>&tr=ON_START&u=42&cIds=7".
        String url = new UrlBuilder(conf, "/sa", token)
                .param("tr", ON_START).param("u", userId).param("cIds", channel).toString();
        return pushRequest(url, listener);
    }

    /**
     * Subscribes on element start.
     *
     * @param conf conf current config data
     * @param token user token
     * @param broadcastId broadcast identifier to subscribe on
     * @param channel channel that is watched and for which that subscription is done
     * @param listener listener to receive results or errors
     * @return the start request
     */
    public Request<?> subscribeOnBroadcastStart(@NonNull RemoteConfig conf, @NonNull String token,
            long broadcastId, long channel,
            @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        String url = new UrlBuilder(conf, "/sb", token)
                .param("tr", ON_START).param("b", broadcastId).param("cIds", channel).toString();
        return pushRequest(url, listener);
    }

    /**
     * Subscribes on emission start.
     *
     * @param conf conf current config data
     * @param token user token
     * @param emissionId emission identifier to subscribe on
     * @param channel channel that is watched and for which that subscription is done
     * @param listener listener to receive results or errors
     * @return the start request
     */
    public Request<?> subscribeOnEmission(@NonNull RemoteConfig conf, @NonNull String token,
            long emissionId, long channel,
            @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        String url = new UrlBuilder(conf, "/se", token)
                .param("tr", ON_START).param("e", emissionId).param("cIds", channel).toString();
        return pushRequest(url, listener);
    }

    /**
     * Subscribes on tags.
     *
     * @param conf conf current config data
     * @param token user token
     * @param tags tags to subscribe on
     * @param channel channel that is watched and for which that subscription is done
     * @param listener listener to receive results or errors
     * @return the start request
     */
    public Request<?> subscribeOnTags(@NonNull RemoteConfig conf, @NonNull String token,
            String[] tags, long channel,
            @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        UrlBuilder ub = new UrlBuilder(conf, "/st", token);

        // Channel goes before the tags. Each tag is added as its own repeated "ta" parameter.
        ub = ub.param("tr", ON_START).param("cIds", channel);
        try {
            // Each tag is trimmed and then URL-encoded. A null array or null tag ends in the catch
            // below.
            for (String t : tags) {
                ub = ub.param("ta", URLEncoder.encode(t.trim(), "UTF-8"));
            }

            return pushRequest(ub.toString(), listener);
        } catch (Exception e) {
            // On failure the listener gets the error, and the method returns null instead of a
            // request.
            listener.onErrorResponse(new VolleyError(e));
        }
        return null;
    }

    /**
     * Unsubscribes.
     *
     * @param conf conf current config data
     * @param token user token
     * @param subId subscription to remove
     * @param listener listener to receive results or errors
     * @return the start request
     */

    public Request<?> unsubscribe(@NonNull RemoteConfig conf, @NonNull String token, long subId,
            @NonNull final VolleyListener<List<AbstractSubscription>> listener) {
        // "s" is the same subscription id key that parseList reads.
        String url = new UrlBuilder(conf, "/us", token)
                .param("s", subId).toString();
        return pushRequest(url, listener);
    }

    /**
     * Builder of URL.
     */
    class UrlBuilder {
        /**
         * Underlying builder of URL.
         */
        private final StringBuilder builder;

        /**
         * Constructor.
         *
         * @param conf current config data
         * @param path URL path.
         * @param data token
         */
        UrlBuilder(RemoteConfig conf, String path, @NonNull String data) {
            // The base URL comes from the config, then the path, then "?d=". Because d is always
            // the first parameter, param can always prefix '&'.
            builder = new StringBuilder(8192).append(new com.teltetro.android.config.UrlBuilder(conf).buildGCMUrl())
                    .append(path).append('?').append("d").append('=');
            try {
                // UTF-8 is always supported in Java, so the raw-token fallback is not reached in
                // practice.
                builder.append(URLEncoder.encode(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(data);
            }
        }

        /**
         * Append long data.
         *
         * @param name  name of the data to append.
         * @param value value of the data to append
         * @return this builder again.
         */
        UrlBuilder param(String name, long value) {
            // Long values need no encoding.
            builder.append('&').append(name).append('=').append(value);
            return this;
        }

        /**
         * Append data.
         *
         * @param name  name of the data to append.
         * @param value value of the data to append
         * @return this builder again.
         */
        UrlBuilder param(String name, String value) {
            // The value is appended as is, so callers must encode it first. subscribeOnTags does;
            // ON_START needs no encoding.
            builder.append('&').append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }
}
