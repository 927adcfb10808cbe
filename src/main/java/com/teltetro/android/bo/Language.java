package com.teltetro.android.bo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conference language: {"code": "fr", "name": "Français", "phoneNumber": "+33123456789"}.
 * Only the dial-in number, which is required, is read.
 */
public class Language {

    public static Language parse(JSONObject json) throws JSONException {
        Language language = new Language();
        language.setPhoneNumber(json.getString("phoneNumber"));
        return language;
    }

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
