/*
 * Models an account group read from JSON. parse and toJson use the same three keys, so a group
 * survives a round trip, while equality and hashing depend only on the inherited group id.
 * appendUrlPostFix yields the group's API path segment.
 */
package com.teltetro.android.bo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BO for a group of accounts.<br/>
 * Exemple JSON : {"groupId":1,"description":"Description groupe 1","name":"My group"}
 */
public class Group extends Owned {
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final long serialVersionUID = 1L;

    /**
     * groupId and name are required and throw a JSONException when absent; description falls back
     * to an empty string.
     */
    public static Group parse(JSONObject json) throws JSONException {
        Group g = new Group();
        g.setGroupId(json.getLong("groupId"));
        g.setDescription(json.optString(DESCRIPTION));
        g.setName(json.getString(NAME));
        return g;
    }

    public static Group parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return parse(jsonObject);
    }

    @Override
    public StringBuilder appendUrlPostFix(StringBuilder sb) {
        // Builds a segment such as "/group/1" from the inherited group id.
        sb.append("/group/");
        sb.append(getGroupId());
        return sb;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Group other = (Group) obj;
        // Only the id is compared, consistent with hashCode; name and description do not affect
        // equality.
        if (getGroupId() != other.getGroupId()) {
            return false;
        }
        return true;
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
    private String description;
    private String name;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the id, folded to 32 bits, into the usual 31-based hash; group 1 gives 31 * 1 + 1
        // = 32.
        result = prime * result + (int) (getGroupId() ^ (getGroupId() >>> 32));
        return result;
    }

    /**
     * Mirrors parse. A null description or name leaves its key out of the result.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("groupId", getGroupId());
        result.put(DESCRIPTION, getDescription());
        result.put(NAME, getName());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Group{" +
                "groupId='" + getGroupId() + "'" +
                "description='" + description + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
