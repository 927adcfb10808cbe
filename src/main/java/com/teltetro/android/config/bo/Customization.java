/*
 * Parses the visual customization section: a useWhite flag and three color strings, stored as text
 * exactly as received, without being parsed as colors.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Customization extends JsonParsable {
    private boolean useWhite;

    private String accentColor;
    private String mainColor;
    private String secondaryColor;

    public Customization() {
        super();
    }

    public Customization(JSONObject object) throws JSONException {
        super(object);
    }

    public Customization(String json) throws JSONException {
        super(json);
    }

    public String getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public boolean isUseWhite() {
        return useWhite;
    }

    public void setUseWhite(boolean useWhite) {
        this.useWhite = useWhite;
    }


    @Override
    protected void parse(JSONObject object) throws JSONException {
        // useWhite is false when the key is missing.
        useWhite = object.optBoolean("useWhite", false);

        // optString without a fallback returns the empty string for a missing key, so an absent
        // color is "" rather than null. A non-string value is turned into its text, e.g. the
        // number 255 becomes "255".
        accentColor = object.optString("accentColor");
        mainColor = object.optString("mainColor");
        secondaryColor = object.optString("secondaryColor");
    }

    @Override
    public String toString() {
        return "Customization{" +
                "useWhite=" + useWhite +
                ", accentColor='" + accentColor + '\'' +
                ", mainColor='" + mainColor + '\'' +
                ", secondaryColor='" + secondaryColor + '\'' +
                '}';
    }
}
