/*
 * Represents a program guest, built from JSON by parse and compared in two ways: equality and
 * hashing use the guest id, while ordering uses the name.
 */
package com.teltetro.android.bo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuestInfo implements Comparable<ProgramGuestInfo>, IDescribable {

	private static final long serialVersionUID = 2l;

	/**
	 * Returns null only for null input; "name" and "gID" are required and throw JSONException when
	 * missing, while a missing "desc" becomes an empty string.
	 */
	public static ProgramGuestInfo parse(JSONObject anObject)	throws JSONException {
		if (anObject == null) {
			return null;
		}
		ProgramGuestInfo guestInfo = new ProgramGuestInfo();
		guestInfo.setDescription(anObject.optString("desc"));
		guestInfo.setName(anObject.getString("name"));
		guestInfo.setGuestId(anObject.getLong("gID"));
		return guestInfo;
	}

	private String description;

	private long guestId;

	private String name;

	public ProgramGuestInfo() {
	}

	public ProgramGuestInfo(String desc, String name) {
		super();
		this.description = desc;
		this.name = name;
	}

	@Override
	public int compareTo(@NonNull ProgramGuestInfo another) {
		if (another == null) {
			return 0;
		}
		if (this.name== null) {
			return 0;
		}
		return this.name.compareTo(another.getName());
	}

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
		ProgramGuestInfo other = (ProgramGuestInfo) obj;
		if (guestId != other.guestId) {
			return false;
		}
		return true;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public long getGuestId() {
		return guestId;
	}

	@Override
	public long getId() {
		return getGuestId();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id the same way as Long.hashCode, e.g. id 5 gives 5.
		return (int) (guestId ^ (guestId >>> 32));
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public void setGuestId(long guestId) {
		this.guestId = guestId;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "ProgramGuestInfo [description=" + description + ", name=" + name + ", guestId=" + guestId + "]";
	}

}
