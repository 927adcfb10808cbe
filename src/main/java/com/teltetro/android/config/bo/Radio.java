/*
 * Parses the radio section of the remote config: a name, a description and the ignorehearingLimit
 * flag, whose spelling is both the field name and the JSON key.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Radio extends JsonParsable {

    private String description;
    private String name;
    private boolean ignorehearingLimit;

    public Radio() {
        super();
    }

    public Radio(JSONObject object) throws JSONException {
        super(object);
    }

    public Radio(String json) throws JSONException {
        super(json);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIgnorehearingLimit() {
        return ignorehearingLimit;
    }

    public void setIgnorehearingLimit(boolean ignorehearingLimit) {
        this.ignorehearingLimit = ignorehearingLimit;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        // A missing name or description stays null rather than empty, and the flag defaults to
        // false. Keys are case-sensitive, so a key written ignoreHearingLimit would not match.
        name = object.optString("name", null);
        description = object.optString("description", null);
        ignorehearingLimit = object.optBoolean("ignorehearingLimit", false);
    }

    @Override
    public String toString() {
        return "Radio{" +
                "description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", ignorehearingLimit=" + ignorehearingLimit +
                '}';
    }

}
