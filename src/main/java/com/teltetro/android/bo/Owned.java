package com.teltetro.android.bo;

import java.io.Serializable;

/**
 * Base of the API resources that belong to a group: Channel, Group and Emission. Each carries
 * its owning "groupId".
 */
public abstract class Owned implements Illustrated, Serializable {

    private static final long serialVersionUID = 1L;

    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
