package com.teltetro.android.bo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Data for a link to the channel.<br/>
 * Contains :
 * <ul>
 * <li>Long {@link #channelId} : identifier of the channel</li>
 * <li>String {@link #name} : display name of the channel</li>
 * </ul>
 */
public class ProgramChannelInfo implements Serializable {
    public static final String CHANNELS_ID = "cId";
    public static final String CHANNELS_NAME = "name";
    private static final long serialVersionUID = 1L;
    private Long channelId;
    private String name;

    /**
     * A null object gives null. A missing "cId" yields -1, and a missing "name" yields an empty
     * string.
     */
    public static ProgramChannelInfo parse(JSONObject o) {
        if (o == null) {
            return null;
        }
        ProgramChannelInfo info = new ProgramChannelInfo();
        info.setChannelId(o.optLong(CHANNELS_ID, -1));
        info.setName(o.optString(CHANNELS_NAME, ""));
        return info;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
