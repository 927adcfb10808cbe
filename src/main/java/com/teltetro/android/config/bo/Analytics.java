/*
 * Parses the analytics identifiers of the remote config, one stored under ga and one under piwik.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics extends JsonParsable {

    private String ga;
    private String piwik;

    public Analytics() {
        super();
    }

    public Analytics(JSONObject object) throws JSONException {
        super(object);
    }

    public Analytics(String json) throws JSONException {
        super(json);
    }

    public String getGa() {
        return ga;
    }

    public void setGa(String ga) {
        this.ga = ga;
    }

    public String getPiwik() {
        return piwik;
    }

    public void setPiwik(String piwik) {
        this.piwik = piwik;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        // The two defaults differ: a missing ga becomes the empty string, while a missing piwik
        // stays null, so callers must test them differently.
        ga = object.optString("ga");
        piwik = object.optString("piwik", null);
    }

    @Override
    public String toString() {
        return "Analytics{" +
                "ga='" + ga + '\'' +
                ", piwik='" + piwik + '\'' +
                '}';
    }
}
