package com.teltetro.android.bo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A platform user. Example JSON:
 * {"userId": 42, "mail": "jane@radio.example", "forename": "Jane", "lastname": "Doe", "gfus": [3]}
 * "userId" is required; the strings default to "" and "gfus" (ids of the closed user groups the
 * user belongs to) to an empty list. Stored serialized in the preferences.
 */
public class User implements IWithId, Serializable {

    private static final long serialVersionUID = 1L;

    public static User parse(String json) throws JSONException {
        return parse(new JSONObject(json));
    }

    public static User parse(JSONObject json) throws JSONException {
        User user = new User();
        user.setUserId(json.getLong("userId"));
        user.setEmail(json.optString("mail"));
        user.setForename(json.optString("forename"));
        user.setLastname(json.optString("lastname"));
        JSONArray gfus = json.optJSONArray("gfus");
        if (gfus != null) {
            for (int i = 0; i < gfus.length(); i++) {
                user.gfus.add(gfus.getLong(i));
            }
        }
        return user;
    }

    private long userId;
    private String email = "";
    private String forename = "";
    private String lastname = "";
    private final ArrayList<Long> gfus = new ArrayList<>();

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public long getId() {
        return getUserId();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFullName() {
        return (forename + " " + lastname).trim();
    }

    public List<Long> getGfus() {
        return gfus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // The names and mail count too: a profile update must refresh what shows them (the drawer).
        User other = (User) obj;
        return userId == other.userId && java.util.Objects.equals(email, other.email)
                && java.util.Objects.equals(getFullName(), other.getFullName());
    }

    @Override
    public int hashCode() {
        return (int) (userId ^ (userId >>> 32));
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", fullName='" + getFullName() + "'}";
    }
}
