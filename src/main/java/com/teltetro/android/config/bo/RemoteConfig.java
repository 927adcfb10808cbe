/*
 * Holds a platform's whole mobile configuration, parsed from one JSON object, together with the
 * host it came from. parse reads each nested section into its own JsonParsable type, leaves a
 * section null when its key is absent, builds the group by hand and applies a comment-state
 * fallback. The platform is fixed at construction and also gives the https base URL;
 * HttpConfigProvider compares it against its current host to detect a stale reply.
 */
package com.teltetro.android.config.bo;

import com.teltetro.android.bo.CommentsState;
import com.teltetro.android.bo.Group;
import com.teltetro.android.bo.JsonParsable;
import com.teltetro.android.dao.util.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig extends JsonParsable {

    /**
     * Taken from the constructor argument, not from the JSON, so it records which host the request
     * went to.
     */
    private final String platform;
    private final String baseUrl;

    private Ad ad;
    private Analytics analytics;
    private Authentication authentication;
    private Customization customization;
    private Extras extras;
    private Radio radio;
    private CommentsState commentStatus;
    private String contactUs;
    private Group group;

    public RemoteConfig(String platform) {
        super();
        this.platform = platform;
        this.baseUrl = "https://" + platform;
    }

    public RemoteConfig(String platform, JSONObject object) throws JSONException {
        super(object);
        this.platform = platform;
        this.baseUrl = "https://" + platform;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Null-safe: false for a null config or a missing authentication section, otherwise the parsed
     * mandatory flag.
     */
    public static boolean isMandatory(RemoteConfig config) {
        return (config != null) && (config.getAuthentication() != null) && config.getAuthentication().isMandatory();
    }

    public String getPlatform() {
        return platform;
    }

    public CommentsState getCommentStatus() {
        return commentStatus;
    }

    public String getContactUs() {
        return contactUs;
    }

    public Group getGroup() {
        return group;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public Ad getAd() {
        return ad;
    }

    public Radio getRadio() {
        return radio;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Extras getExtras() {
        return extras;
    }

    @Override
    public void parse(JSONObject object) throws JSONException {
        JSONObject field;

        // Each section uses optJSONObject, so an absent or non-object value leaves its field null.
        // Callers of getRadio, getAd and the other section getters must null-check.
        field = object.optJSONObject("radio");
        if (field != null) {
            radio = new Radio(field);
        }

        field = object.optJSONObject("ad");
        if (field != null) {
            ad = new Ad(field);
        }

        field = object.optJSONObject("analytics");
        if (field != null) {
            analytics = new Analytics(field);
        }

        field = object.optJSONObject("authentication");
        if (field != null) {
            authentication = new Authentication(field);
        }

        field = object.optJSONObject("customization");
        if (field != null) {
            customization = new Customization(field);
        }

        field = object.optJSONObject("extras");
        if (field != null) {
            extras = new Extras(field);
        }

        // Unlike the other sections, group uses getInt and getString, so a group object without id
        // or name throws JSONException. HttpConfigProvider reports any exception from the
        // RemoteConfig constructor as a config error.
        field = object.optJSONObject("group");
        if (field != null) {
            group = new Group();
            group.setGroupId(field.getInt("id"));
            group.setName(field.getString("name"));
        }

        // Parse the comment status; when missing, fall back to the most opened one.
        String commentStatusString = object.optString("commentStatus", null);
        if(commentStatusString == null) {
            Ln.w("No comment status defined in configuration. Using %s as default value", CommentsState.PostAll);
            commentStatus = CommentsState.PostAll;
        } else {
            // valueOf is case-sensitive and needs the exact constant name. An unknown value is
            // logged and leaves commentStatus null, so PostAll is used only when the key is
            // missing.
            try {
                commentStatus = CommentsState.valueOf(commentStatusString);
            } catch (Exception e) {
                Ln.w(e,"Unable to parse comment status " + commentStatusString);
            }
        }

        // optString without a fallback gives "" for a missing key, so contactUs is empty rather
        // than null.
        contactUs = object.optString("contactUs");
    }

    @Override
    public String toString() {
        // group and baseUrl are left out of this text.
        return "RemoteConfig{" +
                "platform='" + platform + '\'' +
                ", ad=" + ad +
                ", analytics=" + analytics +
                ", radio=" + radio +
                ", authentication=" + authentication +
                ", customization=" + customization +
                ", extras=" + extras +
                ", commentStatus=" + commentStatus +
                ", contactUs=" + contactUs +
                '}';
    }
}
