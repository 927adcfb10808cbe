/*
 * Volley string request that carries a fixed traffic-stats tag, 4096, shared with the JSON
 * request.
 */
package com.teltetro.android.dao;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class TeltetroStringRequest extends StringRequest {


  public TeltetroStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
  }

  /**
   * Without a method argument, Volley's StringRequest issues a GET.
   */
  public TeltetroStringRequest(String url, Response.Listener<String> listener,Response.ErrorListener errorListener) {
    super(url,listener,errorListener);
  }
  @Override
  public int getTrafficStatsTag() {
    return 4096;
  }
}
