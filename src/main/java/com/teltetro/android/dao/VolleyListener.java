/*
 * Combines Volley's success and error callbacks so one object serves as both.
 */
package com.teltetro.android.dao;

import com.android.volley.Response;

public abstract class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {

}
