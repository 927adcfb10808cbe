/*
 * Parses the extras section, which holds one freemium flag. The flag is false when the key is
 * missing; org.json coercion also accepts the string "true".
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Extras extends JsonParsable {
    private boolean freemium;

    public Extras() {
        super();
    }

    public Extras(JSONObject object) throws JSONException {
        super(object);
    }

    public Extras(String json) throws JSONException {
        super(json);
    }

    public boolean isFreemium() {
        return freemium;
    }

    public void setFreemium(boolean freemium) {
        this.freemium = freemium;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        freemium = object.optBoolean("freemium", false);
    }

    @Override
    public String toString() {
        return "Extras{" +
                "freemium=" + freemium +
                '}';
    }
}
