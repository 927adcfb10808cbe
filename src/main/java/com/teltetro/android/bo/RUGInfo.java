/*
 * Holds one entry of a program's "ris" array: parse maps "RId" to the description, "RIn" to the
 * name and "RIi" to the id.
 */
package com.teltetro.android.bo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RUGInfo implements Serializable {

	/**
	 * Returns null for null input; only "RIi" is required and throws when missing, while the two
	 * strings default to empty.
	 */
	public static RUGInfo parse(JSONObject anObject) throws JSONException {
		if (anObject == null) {
			return null;
		}
		RUGInfo rugInfo = new RUGInfo();
		rugInfo.setDescription(anObject.optString("RId"));
		rugInfo.setName(anObject.optString("RIn"));
		rugInfo.setRugId(anObject.getLong("RIi"));
		return rugInfo;
	}

	private String description;
	private String name;
	private long rugId;
	
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public long getRugId() {
		return rugId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRugId(long rugId) {
		this.rugId = rugId;
	}


}
