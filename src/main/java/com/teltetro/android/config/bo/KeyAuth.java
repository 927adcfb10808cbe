/*
 * Parses the key-authentication block nested in Authentication: a login string and an enabled
 * flag.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyAuth extends JsonParsable {

    private String login;
    /**
     * A boxed Boolean. parse always stores true or false, so null appears only before parse runs
     * or after setEnabled(null).
     */
    private Boolean enabled;

    public KeyAuth() {
        super();
    }

    public KeyAuth(JSONObject object) throws JSONException {
        super(object);
    }

    public KeyAuth(String json) throws JSONException {
        super(json);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        // A missing login stays null, while a missing enabled becomes false.
        login = object.optString("login", null);
        enabled = object.optBoolean("enabled", false);
    }

    @Override
    public String toString() {
        return "KeyAuth{" +
                "login='" + login + '\'' +
                ", enabled=" + enabled +
                '}';
    }

}
