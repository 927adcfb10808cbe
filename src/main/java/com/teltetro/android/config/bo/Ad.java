/*
 * Parses the ad section of the remote config: how long an ad is displayed, in milliseconds, and
 * whether ads are enabled. displayTimeInMs is a boxed Long, so it can be null until parse or the
 * setter fills it.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad extends JsonParsable {
    private Long displayTimeInMs;
    private boolean enabled;

    public Ad() {
        super();
    }

    public Ad(JSONObject object) throws JSONException {
        super(object);
    }

    public Ad(String json) throws JSONException {
        super(json);
    }

    public Long getDisplayTimeInMs() {
        return displayTimeInMs;
    }

    public void setDisplayTimeInMs(Long displayTimeInMs) {
        this.displayTimeInMs = displayTimeInMs;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        // Missing keys fall back to 0 and false. optLong also converts numeric strings, so "5000"
        // gives 5000.
        displayTimeInMs = object.optLong("displayTimeInMs", 0);
        enabled = object.optBoolean("enabled", false);
    }

    @Override
    public String toString() {
        return "Ad{" +
                "displayTimeInMs=" + displayTimeInMs +
                ", enabled=" + enabled +
                '}';
    }

}
