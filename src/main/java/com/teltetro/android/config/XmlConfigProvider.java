/*
 * Reads the default sharing description from a string resource and returns null instead when the
 * resource holds the literal NONE.
 */
package com.teltetro.android.config;

import android.content.Context;

import com.teltetro.android.R;

public class XmlConfigProvider implements ConfigProvider {

	@Override
	public final String getDefaultSharingDescription(final Context context) {
		String description = context.getResources().getString(R.string.app_default_sharing_description);
		if (description != null && !"NONE".equals(description)) {
			return description;
		}
		return null;
	}

}
