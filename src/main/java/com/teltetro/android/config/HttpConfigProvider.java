/*
 * Fetches the mobile configuration of one platform over HTTP, caches it, and passes the result to
 * every receiver that asked while the request was in flight. getConfig answers at once from the
 * cache, or queues the receiver and starts a request if none is running. The listener set is also
 * the lock guarding the cache, the running flag and the platform. The Volley callback delivers the
 * config or the error to all queued receivers, then clears the queue; updatePlatform drops the
 * cache so the next call fetches from the new host.
 */
package com.teltetro.android.config;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.TeltetroJsonObjectRequest;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class HttpConfigProvider {

    /**
     * Receivers waiting for the pending request. Element does not override equals, so the same
     * client queued twice gets two entries and two callbacks.
     */
    private final Set<Element> listeners = new HashSet<>();

    private RemoteConfig config = null;
    /**
     * True while a request is outstanding, so concurrent getConfig calls join the queue instead of
     * sending duplicate requests.
     */
    private boolean running = false;

    private String platform;

    /**
     * One shared callback for every request this instance sends; the static getConfig uses it as
     * both the success and the error listener.
     */
    private final VolleyListener<RemoteConfig> receiver = new VolleyListener<RemoteConfig>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Ln.w(error.getCause(), "Error retrieving config: ");
            synchronized (listeners) {
                running = false;
                for (Element element : listeners) {
                    element.onError(error.getMessage());
                }
                listeners.clear();
                listeners.notifyAll();
            }
        }

        @Override
        public void onResponse(RemoteConfig response) {
            synchronized (listeners) {
                // response.getPlatform() is the host the request was built with, because the
                // static getConfig stores it in the RemoteConfig. A request sent to host A but
                // answered after updatePlatform to host B fails this test, is reissued and leaves
                // running set to true.
                if (!platform.equals(response.getPlatform())) {
                    // Answer of the host before updatePlatform: the listeners wait for the new one.
                    getConfig(platform, this);
                    return;
                }
                // Both fields are set before the loop, so a receiver that calls getConfig from its
                // callback gets the cached config at once; the lock is reentrant.
                running = false;
                config = response;
                Ln.i("Configuration of '%s' retrieved: %s", platform, config);
                for (Element element : listeners) {
                    element.onSuccess(config);
                }
                listeners.clear();
                listeners.notifyAll();
            }
        }
    };

	public HttpConfigProvider(String platform) {
        this.platform = platform;
        Ln.v("Configuration provider for platform '%s' instanciated.", platform);
	}

	/**
	 * Static, so the platform is captured per request, which is what lets onResponse detect a
	 * stale answer. Any exception while building the RemoteConfig is reported as an error response
	 * on the same listener.
	 */
	private static void getConfig(final String platform, final VolleyListener<RemoteConfig> listener) {
	    String url = "https://"+platform+"/ws/teltetro/services/config/mobile";
		TeltetroJsonObjectRequest jsObjRequest = new TeltetroJsonObjectRequest(
		url,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						listener.onResponse(new RemoteConfig(platform, response));
					} catch (Exception e) {
						listener.onErrorResponse(new VolleyError("Unable to get Config !", e));
					} 
				}
			}, listener);
        // Only queues the request; listeners run later, after this method has returned.
        TeltetroApplication.getHttp().add(jsObjRequest);
	}



    /**
     * Throws when client is null. A cached config is delivered outside the lock, so a slow
     * receiver does not hold up other callers. A queued client is called back later with either
     * the config or an error.
     */
    public void getConfig(final IConfigReceiver client) throws IllegalArgumentException {
        if (client == null) {
            throw new IllegalArgumentException("Null listener provided! ");
        }

        Element listener = new Element(client);
        final RemoteConfig cached;
        synchronized (listeners) {
            cached = config;
            if(cached != null){
                // Config is already complete.
            } else {
                // Launch configuration request and register.
                listeners.add(listener);

                // Only the first caller since the last completion sends a request. Three calls
                // made before the reply produce one request and three callbacks.
                if (!running) {
                    running = true;
                    Ln.d("Retrieving config on %s", platform);
                    getConfig(platform, receiver);
                    return;
                } else {
                    Ln.v("Config retrieval is already pending (%d)...", listeners.size());
                    return;
                }
            }
        }
        client.onConfig(cached);
    }


    /**
     * Returns at once and never starts a request: null before the first success and again after
     * updatePlatform.
     */
    public RemoteConfig getNullableConfig() {
        return config;
    }

    /**
     * Resets only the target host and the cache; a pending request is not cancelled. A late reply
     * from the old host is caught in onResponse and reissued.
     */
    public void updatePlatform(String updated) {
        synchronized (listeners) {
            this.platform = updated;
            this.config = null;
        }
    }

    /**
     * Catches and logs any exception a receiver throws, so one failing callback does not stop
     * delivery to the rest of the queue.
     */
    static class Element {
        final IConfigReceiver receiver;

        Element(IConfigReceiver client) {
            this.receiver = client;
        }

        void onError(String error) {
            try {
                receiver.onConfigError(error);
            } catch (Exception e) {
                Ln.e(e, "Error handling config: ");
            }
        }

        void onSuccess(RemoteConfig config) {
            try {
                receiver.onConfig(config);
            } catch (Exception e) {
                Ln.e(e, "Error handling config: ");
            }
        }
    }
}
