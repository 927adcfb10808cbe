package com.teltetro.android.bo;

import android.support.annotation.NonNull;

import com.teltetro.wa.BerpField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A host of a program element, from the "ani" array. The id is a user id. Equality and hash use
 * the id; ordering uses the name, then the id, so two hosts sharing a name are both kept in a
 * sorted set.
 */
public class ProgramAnimator implements Comparable<ProgramAnimator>, IDescribable {

	private static final long serialVersionUID = 1l;

	/**
	 * A null input returns null. A missing "id" throws JSONException. The name is "na", or
	 * forename and lastname when "na" is empty; the description defaults to "".
	 */
	public static ProgramAnimator parse(JSONObject anObject) throws JSONException {
		if (anObject == null) {
			return null;
		}
		ProgramAnimator animator = new ProgramAnimator();
		animator.setId(anObject.getLong(BerpField.ANIMATOR_ID));
		String name = anObject.optString(BerpField.ANIMATOR_NAME);
		if (name.isEmpty()) {
			name = (anObject.optString(BerpField.ANIMATOR_FORENAME) + " " + anObject.optString(BerpField.ANIMATOR_LASTNAME)).trim();
		}
		animator.setName(name);
		animator.setDescription(anObject.optString(BerpField.ANIMATOR_DESC));
		return animator;
	}

	private long id;

	private String name;

	private String description;

	@Override
	public int compareTo(@NonNull ProgramAnimator another) {
		int result = name.compareTo(another.getName());
		if (result == 0) {
			result = Long.compare(id, another.getId());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((ProgramAnimator) obj).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "ProgramAnimator [id=" + id + ", name=" + name + "]";
	}

}
