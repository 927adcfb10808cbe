/*
 * Parses the authentication section of the remote config: whether account creation is allowed,
 * whether authentication is mandatory, and an optional nested key-authentication block.
 * RemoteConfig.isMandatory reads the mandatory flag through this object.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentication extends JsonParsable {
    private KeyAuth keyAuthentication;
    private boolean accountCreation;
    private boolean mandatory;

    public Authentication() {
        super();
    }

    public Authentication(JSONObject object) throws JSONException {
        super(object);
    }

    public Authentication(String json) throws JSONException {
        super(json);
    }

    public KeyAuth getKeyAuthentication() {
        return keyAuthentication;
    }

    public void setKeyAuthentication(KeyAuth keyAuthentication) {
        this.keyAuthentication = keyAuthentication;
    }

    public boolean isAccountCreation() {
        return accountCreation;
    }

    public void setAccountCreation(boolean accountCreation) {
        this.accountCreation = accountCreation;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    protected void parse(JSONObject object) throws JSONException {
        // Both flags are false when their keys are missing.
        accountCreation = object.optBoolean("accountCreation", false);
        mandatory = object.optBoolean("mandatory", false);
        // optJSONObject gives null when the key is missing or is not an object, so
        // keyAuthentication then stays null rather than empty, and callers must null-check it.
        JSONObject auth = object.optJSONObject("keyAuthentication");
        if (auth != null) {
            keyAuthentication = new KeyAuth(auth);
        }
    }
}
