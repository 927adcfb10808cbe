/*
 * Subscription that matches a program when every one of its tags appears within a single text
 * field of that program, or in its tag collection. Matching uses String.contains and
 * Collection.contains, so it is case-sensitive. No image is fetched: the view always shows the
 * fixed tag icon. The readable form joins the tags into a localized string and hands it to the
 * listener synchronously.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;
import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramAnimator;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.ProgramGuestInfo;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

import java.util.Arrays;
import java.util.Collection;

public class TagSubscription extends AbstractSubscription<NetworkImageView> {
	public static final String TYPE_TAG = "TagSubscription";

	/**
	 * Kept exactly as passed to the constructor. An empty array makes every non-null field match.
	 */
	private final String[] tags;

	public TagSubscription(String[] tags) {
		super();
		this.tags = tags;
	}

	@Override
	public String getType() {
		return TYPE_TAG;
	}

	@Override
	public void loadImage(NetworkImageView imageView) {
		imageView.setImageResource(R.drawable.ic_tag_subscription);
		imageView.setDefaultImageResId(R.drawable.ic_tag_subscription);
	}

	/**
	 * Every tag must be an exact element of the collection. A null collection never matches.
	 */
	private boolean matchAllTags(Collection<String> tagString) {
		if(tagString==null){
			return false;
		}
		for(String key:tags){
			if(!tagString.contains(key)){
				return false;
			}
		}
		return true;
	}
	/**
	 * Substring test within one string. For example, tags {"jazz","live"} match "live jazz night".
	 * A title containing only "jazz" and a description containing only "live" match nothing,
	 * because each field is tested on its own.
	 */
	private boolean matchAllTags(String testString) {
		if(testString==null){
			return false;
		}
		for(String key:tags){
			if(!testString.contains(key)){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean matchBroadcast(Context context, ProgramElement element) {
		if(element==null){
			return false;
		}
		try {
			// Non-short-circuit OR, so every field is tested. Any exception, such as iterating a
			// null guest or animator list, yields false.
			boolean result = false;
			result |= matchAllTags(element.getBroadcastTitle());
			result |= matchAllTags(element.getBroadcastDescription());
			result |= matchAllTags(element.getEmissionName());
			result |= matchAllTags(element.getEmissionDescription());
			result |= matchAllTags(element.getBroadcastDescription());
			for(ProgramGuestInfo guest:element.getGuests()){
				result |= matchAllTags(guest.getDescription());
				result |= matchAllTags(guest.getName());
			}
			for(ProgramAnimator animator:element.getAnimators()){
				result |= matchAllTags(animator.getDescription());
				result |= matchAllTags(animator.getName());
			}
			result |= matchAllTags(element.getTags());
			return result;
		} catch (Exception e) {
			Ln.e(e, "Error checking tag:");
			return false;
		}
	}

	@Override
	public void obtainReadableString(RemoteConfig config, VolleyListener<String> listener) {
		// Joins the tags with ", " and no trailing separator, so {"a","b"} gives "a, b".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(String tag:tags){
			if(first){
				first = false;
			}else {
				sb.append(", ");
			}
			sb.append(tag);
		}
		listener.onResponse(TeltetroApplication.getInstance().getString(R.string.alert_chooser_tags,sb.toString()));
	}

	@Override
	public String toString() {
		return "TagSubscription [tags=" + Arrays.toString(tags) + ", getSubscriptionId()=" + getSubscriptionId() + ", getTrigger()=" + getTrigger()
				+ ", getChannelIds()=" + Arrays.toString(getChannelIds()) + "]";
	}
}
