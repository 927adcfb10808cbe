/*
 * Holds the app's HTTP setup: a Volley request queue, an image loader over an LRU bitmap cache,
 * and a response disk cache. Cookies live in an InternalCookieStore behind a cookie manager that
 * is installed as the default cookie handler. onCreate must run first; until then add and
 * getImageLoader return null. Each request passed to add is marked started on the work indicator,
 * and the queue's finish listener marks it stopped. destroy drops the platform's cookies and
 * empties the caches.
 */
package com.teltetro.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.CookieSyncManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.LruBitmapCache;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.WorkIndicator;
import com.teltetro.android.player.ActivityLivecycleCallback;
import com.teltetro.android.player.TeltetroApplication;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class Http {

    private static final String FREEMIUM_ID = "freemium_id";
    /**
     * Shared by cookieManager and by the direct reads and writes in this class, so both see the
     * same cookies.
     */
    private final InternalCookieStore store = new InternalCookieStore();
    private final RequestQueue.RequestFinishedListener finishListener = new RequestQueue.RequestFinishedListener()
    {
        @Override
        public void onRequestFinished(Request request)
        {
            WorkIndicator.instance().stopWorking(request);
        }
    };
    /**
     * ACCEPT_ALL stores every cookie a response sets, whatever its domain.
     */
    private final CookieManager cookieManager = new CookieManager(store, CookiePolicy.ACCEPT_ALL);

    // ----------------------------------------------------------------------
    // Images
    // ----------------------------------------------------------------------

    private LruBitmapCache bitmapCache;
    private ImageLoader imageLoader = null;
    private RequestQueue queue = null;

    /**
     * Returns what the queue returns. If onCreate has not run, it returns null and sends no
     * request.
     */
    public <V> Request<V> add(Request<V> r)
    {
        if(queue == null) {
            Ln.e("Unable to process request : no queue !");
            return null;
        }
        // Marked started before queuing, so the finish listener's stop always follows a matching
        // start.
        WorkIndicator.instance().startWorking(r);
        return queue.add(r);
    }

    public void destroy(Context applicationContext)
    {
        resetCookies(applicationContext);
        resetHttp();
    }

    /**
     * Builds one Cookie header from the cookies stored for the URI's host, joined with "; ", so
     * cookies a=1 and b=2 give "a=1; b=2". Only the host is kept, matching how the store keys its
     * entries. A null URI, a URI without a host or an unparsable host yields an empty header
     * value.
     */
    public Map<String, String> getCookies(Uri uri)
    {
        Map<String, String> headers = new HashMap<String, String>();
        String str = "";
        boolean first = true;
        URI target = null;
        if(uri != null && uri.getHost() != null)
        {
            try
            {
                target = new URI("http", uri.getHost(), null, null);
            }
            catch (URISyntaxException e)
            {
                Ln.w(e, "Unable to parse host of " + uri + ": ");
            }
        }
        for (HttpCookie cookie : store.get(target))
        {
            if(first)
                first = false;
            else
                str = str + "; ";
            str = str + cookie.getName() + "=" + cookie.getValue();
        }

        headers.put("Cookie", str);
        return headers;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The first PHPSESSID cookie found decides the answer, and it counts only while unexpired. The
     * store's iteration order is unspecified, so with several such cookies any one of them may be
     * chosen.
     */
    public boolean isAuthCookieAvailable()
    {
        for (HttpCookie cookie : store.getCookies())
        {
            if("PHPSESSID".equals(cookie.getName()))
                return !cookie.hasExpired();
        }
        return false;
    }

    public void onCreate(Context applicationContext)
    {
        //Install correct Ssl context
        try
        {
            // Updates the security provider. A repairable failure shows a notification; any other
            // failure shows a dialog, on the first activity resumed, whose Ok button ends the process.
            ProviderInstaller.installIfNeeded(applicationContext);
            Ln.v("Security provider installed");
        }
        catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().showErrorNotification(applicationContext, e.getConnectionStatusCode());
        }
        catch (Exception e)
        {
            Ln.e(e, "Unable to install security provider: "+e.getMessage());

            // A dialog needs an activity's window, which the application context has not: it is
            // shown on the first activity resumed. Only onActivityResumed of the adapter is replaced.
            final Application application = (Application) applicationContext.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new ActivityLivecycleCallback(TeltetroApplication.getInstance()) {
                @Override
                public void onActivityResumed(Activity activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                    builder.content(R.string.err_unsecure)
                            .cancelable(true)
                            .neutralText("Ok")
                            .title(R.string.err_connexion_title)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                {
                                    dialog.dismiss();
                                    System.exit(0);
                                }
                            });
                    builder.show();
                }
            });
        }

        // http cache dir.
        try
        {
            File httpCacheDir = new File(applicationContext.getCacheDir(), "http");
            long httpCacheSize = 20 * 1024 * 1024; // 20 MiB

            // Looked up by reflection, so on a platform without the class this only logs a warning
            // and the app runs without the disk cache.
            Class.forName("android.net.http.HttpResponseCache").getMethod("install",File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);

        }
        catch (Exception httpResponseCacheNotAvailable)
        {
            Ln.w(httpResponseCacheNotAvailable, "Error initializing:");
        }

        // Cookies go both to the java.net default handler used by the HTTP stack and to the
        // WebView cookie manager, which is set to accept them.
        CookieSyncManager.createInstance(applicationContext);
        CookieHandler.setDefault(cookieManager);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        // The queue is created before the image loader, which sends its requests through it.
        queue = Volley.newRequestQueue(applicationContext);
        queue.addRequestFinishedListener(finishListener);

        bitmapCache = new LruBitmapCache(applicationContext);
        imageLoader = new ImageLoader(queue, bitmapCache);
    }

    /**
     * Stores a freemium_id cookie for the given host, valid for one year (60*60*24*365 =
     * 31,536,000 seconds) and not marked secure. Returns false, after logging, when the host does
     * not form a valid URI or the cookie cannot be built.
     */
    public boolean registerFreemium(String freemiumUrl, String freemiumId)
    {
        try
        {
            URI uri = new URI("http://" + freemiumUrl);
            HttpCookie cookie = new HttpCookie(FREEMIUM_ID, freemiumId);
            cookie.setDomain(freemiumUrl);
            cookie.setPath("/");
            cookie.setSecure(false);
            cookie.setMaxAge(60 * 60 * 24 * 365);
            store.add(uri, cookie);
            Ln.i("%s Cookie set with value %s", FREEMIUM_ID, freemiumId);
            return true;
        }
        catch(Exception e)
        {
            Ln.e(e, "Error registering "+FREEMIUM_ID+" Cookie "+ freemiumId +" on host "+freemiumUrl+": ");
            return false;
        }
    }

    public boolean removeCookie(String name)
    {
        return store.removeCookie(name);
    }

    /**
     * Runs asynchronously: cookies stored under the platform host are removed only once the config
     * arrives, so they may still be present when this returns.
     */
    public void resetCookies(Context applicationContext)
    {
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver()
        {
            @Override
            public void onConfig(RemoteConfig config)
            {
                if(config == null)
                {
                    Ln.w("Unable to reset cookies: null config");
                    return;
                }
                Ln.v("Resetting cookies for platform %s", config.getPlatform());
                store.remove(config.getPlatform());
            }

            @Override
            public void onConfigError(String errorCause)
            {
                Ln.w("Unable to reset cookies: %s", errorCause);
            }
        });

    }

    /**
     * Flushes the disk cache to storage, empties the bitmap cache, cancels requests tagged "Reset"
     * and clears the queue's cache. Each step is skipped if its object was never created.
     */
    public void resetHttp() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if(cache != null)
                cache.flush();
        }
        if(bitmapCache != null)
            bitmapCache.evictAll();
        if(queue != null)
        {
            queue.cancelAll("Reset");
            queue.getCache().clear();
        }
    }
}
