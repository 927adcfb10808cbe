package com.teltetro.android.bo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BO for a single broadcaster emission<br/>
 * Exemple JSON : {<br/>
 * "groupId": 12,<br/>
 * "description": "Currently no description",<br/>
 * "name": "La voix de la russie",<br/>
 * "emissionId": 197<br/>
 * }<br/>
 */
public class Emission extends Owned implements IDescribable {
    /** Emission identifier, from JSON. */
    private static final String EMISSIONID = "emissionId";
    /** Emission name, from JSON. */
    private static final String NAME = "name";
    /** Emission description, from JSON. */
    private static final String DESCRIPTION = "description";
    private static final long serialVersionUID = 1L;

    /**
     * Parse an emission from a json string
     */
    public static Emission parse(String json) throws JSONException {
        // The string must hold a JSON object, otherwise JSONException is thrown.
        return parse(new JSONObject(json));
    }

    /**
     * Parse an emission from json
     */
    public static Emission parse(JSONObject json) throws JSONException {
        // emissionId and groupId are required and throw when missing. name and description default
        // to an empty string.
        Emission emission = new Emission();
        emission.setEmissionId(json.getLong(EMISSIONID));
        emission.setName(json.optString(NAME));
        emission.setDescription(json.optString(DESCRIPTION));
        emission.setGroupId(json.getLong("groupId"));
        return emission;
    }

    @Override
    public StringBuilder appendUrlPostFix(StringBuilder sb) {
        // Example: emissionId 197 appends "/emission/197".
        sb.append("/emission/");
        sb.append(emissionId);
        return sb;
    }

    /**
     * Equality test based on identifier only.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses emissionId only. The getClass check keeps a subclass instance from ever
        // equalling an Emission.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Emission other = (Emission) obj;
        if (emissionId != other.emissionId) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.teltetro.android.bo.IDescribable#getDescription()
     */
    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getEmissionId() {
        return emissionId;
    }

    public void setEmissionId(long emissionId) {
        this.emissionId = emissionId;
    }

    @Override
    public long getId() {
        return getEmissionId();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.teltetro.android.bo.IDescribable#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    /**
     * Emission name, from JSON.
     */
    private String name;
    /**
     * Emission description, from JSON.
     */
    private String description;
    /**
     * Emission identifier, from JSON.
     */
    private long emissionId;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hash depends on emissionId only, matching equals. Example: emissionId 197 gives 31 * 1 +
        // 197 = 228.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (emissionId ^ (emissionId >>> 32));
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Emission{" +
                "name='" + name + '\'' +
                ", emissionId=" + emissionId +
                '}';
    }
}
