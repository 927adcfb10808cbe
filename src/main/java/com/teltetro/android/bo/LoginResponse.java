package com.teltetro.android.bo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the mobile login: {"s": "OK", "m": "", "d": {...}}.
 */
public class LoginResponse {

    /**
     * Returns null unless the answer is a JSON object whose "s" is "OK".
     */
    public static LoginResponse parse(String response) {
        try {
            return "OK".equals(new JSONObject(response).optString("s")) ? new LoginResponse() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private LoginResponse() {
    }
}
