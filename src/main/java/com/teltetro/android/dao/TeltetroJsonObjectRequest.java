/*
 * Volley JSON-object request that tags its traffic with the same stats tag as the string request.
 */
package com.teltetro.android.dao;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class TeltetroJsonObjectRequest extends JsonObjectRequest {
  /**
   * A null body makes Volley's JsonObjectRequest send a GET; the four-argument form sends a POST
   * when a body is given.
   */
  public TeltetroJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(url, null, listener, errorListener);
  }

  public TeltetroJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(url, jsonRequest, listener, errorListener);
  }

  /**
   * Same tag as TeltetroStringRequest, so Volley counts the traffic of both together.
   */
  @Override
  public int getTrafficStatsTag() {
    return 4096;
  }
}
