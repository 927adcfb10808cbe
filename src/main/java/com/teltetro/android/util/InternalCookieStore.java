package com.teltetro.android.util;

import com.teltetro.android.dao.util.Ln;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InternalCookieStore implements CookieStore
{
    private final HashMap<URI, HashSet<HttpCookie>> cookies = new HashMap<URI, HashSet<HttpCookie>>();

    @Override
    public synchronized void add(URI uri, HttpCookie cookie)
    {
        // A null URI is dropped with a warning, and nothing is stored.
        uri = hostOnly(uri);
        if (uri == null) {
            Ln.w("No uri...");
            return;
        }

        HashSet<HttpCookie> ownerCookies = cookies.get(uri);
        if (ownerCookies == null) {
            ownerCookies = new HashSet<HttpCookie>();
            cookies.put(uri, ownerCookies);
        }
        // An equal cookie (same name, domain and path) is replaced; a zero max-age only removes it.
        ownerCookies.remove(cookie);
        if (cookie.getMaxAge() != 0)
            ownerCookies.add(cookie);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri)
    {
        List<HttpCookie> cookies;
        uri = hostOnly(uri);

        if (uri == null)
        {
            Ln.w("No uri...");
            cookies = new ArrayList<HttpCookie>();
        }
        else
        {
            HashSet<HttpCookie> ownerCookies = this.cookies.get(uri);
            if (ownerCookies == null)
                cookies = new ArrayList<HttpCookie>();
            else
                cookies = new ArrayList<HttpCookie>(ownerCookies);
        }
        return cookies;
    }

    @Override
    public synchronized List<HttpCookie> getCookies()
    {
        List<HttpCookie> result = new LinkedList<HttpCookie>();
        for (Map.Entry<URI, HashSet<HttpCookie>> entry : cookies.entrySet()) {
            result.addAll(entry.getValue());
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs()
    {
        return new ArrayList<URI>(cookies.keySet());
    }

    protected URI hostOnly(URI uri)
    {
        if (uri == null)
            return null;

        String host = uri.getHost();
        String fullUrl = "http://" + host;

        try
        {
            return new URI(fullUrl);
        }
        catch (Exception e)
        {
            Ln.w(e, "Unable to parse" + fullUrl);
            return null;
        }
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie)
    {
        uri = hostOnly(uri);
        // A null key after reduction finds no set, so the result is false.
        HashSet<HttpCookie> cookies = this.cookies.get(uri);
        if (cookies == null)
            return false;
        return cookies.remove(cookie);
    }

    /**
     * Takes a bare host rather than a URI and builds the key the same way hostOnly does. Returns
     * true only if the host had an entry, which is removed together with all its cookies.
     */
    public synchronized boolean remove(String host)
    {
        try
        {
            URI uri = new URI("http://"+ host);
            HashSet<HttpCookie> cookies =  this.cookies.remove(uri);
            if(cookies != null)
                cookies.clear();
            return cookies != null;
        }
        catch (Exception e) {
            Ln.w(e, "Error clearing cookies:");
            return false;
        }
    }

    @Override
    public synchronized boolean removeAll() {
        cookies.clear();
        return true;
    }

    /**
     * Removes every cookie with this name from all hosts. Returns true if at least one was
     * removed, and false for a null name.
     */
    public synchronized boolean removeCookie(String name)
    {
        if(name == null)
            return false;

        boolean result = false;
        for (Map.Entry<URI, HashSet<HttpCookie>> entry : cookies.entrySet())
        {
            Iterator<HttpCookie> it = entry.getValue().iterator();
            while(it.hasNext())
            {
                HttpCookie cookie = it.next();
                if(name.equals(cookie.getName()))
                {
                    it.remove();
                    result = true;
                }
            }
        }
        return result;
    }
}
