package com.teltetro.android.dao;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * POST of a form: the params are sent URL-encoded as application/x-www-form-urlencoded; the
 * answer is read as text.
 */
public class PostFormRequest extends TeltetroStringRequest {

    private final Map<String, String> params;

    public PostFormRequest(String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
