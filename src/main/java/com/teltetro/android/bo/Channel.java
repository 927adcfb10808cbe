/*
 * Models one channel read from the JSON API. The static parse methods build instances from an
 * object, a string or an array, toJson writes the same six keys back, and appendUrlPostFix adds
 * the channel's API path segment. Equality, ordering and hashing all rest on channelId alone, so
 * two channels with the same id but different names or mounts are equal and sort together.
 */
package com.teltetro.android.bo;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BO for a single broadcaster channel<br/>
 * Exemple JSON : { d:{"groupId":8,"description":"descr","name":"Ch22",
 * "channelId":87,"nature":"gfu"}, s:"OK", m:"" }
 */
public class Channel extends Owned implements Comparable<Channel> {
    public static final String DESCRIPTION = "description";
    public static final String CHANNELID = "channelId";
    public static final String NAME = "name";
    public static final String NATURE = "nature";
    public static final String MOUNT = "mount";
    private static final long serialVersionUID = 1L;

    /**
     * channelId and groupId are read with getLong, so they must be present and numeric or a
     * JSONException is thrown. Description, name, nature and mount use optString and become an
     * empty string when absent.
     */
    public static Channel parse(JSONObject json) throws JSONException {
        Channel channel = new Channel();
        channel.setChannelId(json.getLong(CHANNELID));
        channel.setDescription(json.optString(DESCRIPTION));
        channel.setName(json.optString(NAME));
        channel.setNature(json.optString(NATURE));
        channel.setGroupId(json.getLong("groupId"));
        channel.setMount(json.optString(MOUNT));
        return channel;
    }

    /**
     * The string must hold a single JSON object; a malformed string fails in the JSONObject
     * constructor before any field is read.
     */
    public static Channel parse(String json) throws Exception {
        return parse(new JSONObject(json));
    }

    /**
     * Parses elements in array order. One element that is not an object, or that lacks channelId
     * or groupId, aborts the whole call with an exception, so no partial list is returned.
     */
    public static List<Channel> parseList(JSONArray array) throws Exception {
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            channels.add(parse(array.getJSONObject(i)));
        }

        return channels;
    }

    public static List<Channel> parseList(String str) throws Exception {
        JSONArray json = new JSONArray(str);
        return parseList(json);
    }

    @Override
    public StringBuilder appendUrlPostFix(StringBuilder sb) {
        // Appends a path such as "/channel/87" to whatever the builder already holds, and returns
        // the same builder so calls can be chained.
        sb.append("/channel/");
        sb.append(channelId);
        return sb;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(@NonNull Channel channel) {
        // A null argument is handled even though the parameter is marked non-null; it compares as
        // if the other id were zero.
        if (channel == null) {
            return Long.valueOf(-channelId).intValue();
        }
        // The long difference of the ids is narrowed to int, so channel 87 against channel 90
        // gives -3 and sorts first.
        return Long.valueOf(channelId - channel.getChannelId()).intValue();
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
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        Channel other = (Channel) obj;
        // Only channelId is compared, matching hashCode; the other fields play no part in
        // equality.
        if (channelId != other.channelId) {
            return false;
        }
        return true;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMount() {
        return mount;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    /**
     * Value returned by API for a RUSH channel
     */
    public static final String NATURE_RUSH = "rush";
    /**
     * Value returned by API for a comment thread
     */
    public static final String NATURE_COMMENT_THREAD = "commentThread";
    /**
     * Value returned by API for a GFU channel
     */
    public static final String NATURE_GFU = "gfu";

    private String description;

    private String mount;

    private String name;

    private String nature;
    /**
     * Broadcaster channel : channelId
     */
    private long channelId;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; for a small id such
        // as 87 the hash is just 87.
        return (int) (channelId ^ (channelId >>> 32));
    }

    /**
     * Writes the keys that parse reads, so parse(toJson()) restores every field. A null string
     * field is dropped from the object, because JSONObject.put removes the key for a null value.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("groupId", getGroupId());
        result.put(DESCRIPTION, getDescription());
        result.put(NAME, getName());
        result.put(CHANNELID, getChannelId());
        result.put(NATURE, getNature());
        result.put(MOUNT, getMount());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Channel{" + "channelId=" + channelId + ", name='" + name + "',hearing=" +
                '}';
    }
}
