package com.teltetro.android.freemium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the freemium play counter: {"remaining": 3}. See Freemium.FREEMIUM_* for the
 * meaning of the value.
 */
public class FreemiumResponse {

    public static FreemiumResponse parse(JSONObject json) throws JSONException {
        FreemiumResponse response = new FreemiumResponse();
        response.setRemaining(json.getInt("remaining"));
        return response;
    }

    private int remaining;

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }
}
