package com.teltetro.android.bo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account created by a registration, still waiting for its mail validation:
 * {"userId": 43, "mail": "jane@radio.example", "validated": false}. "userId" is required.
 */
public class NonValidUserCreationResult {

    public static NonValidUserCreationResult parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        NonValidUserCreationResult result = new NonValidUserCreationResult();
        result.userId = jsonObject.getLong("userId");
        result.mail = jsonObject.optString("mail");
        return result;
    }

    private long userId;

    private String mail;

    @Override
    public String toString() {
        return "NonValidUserCreationResult{userId=" + userId + ", mail='" + mail + "'}";
    }
}
