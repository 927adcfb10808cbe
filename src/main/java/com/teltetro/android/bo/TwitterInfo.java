/*
 * Serializable holder of four public string fields, with no behaviour.
 */
package com.teltetro.android.bo;

import java.io.Serializable;

public class TwitterInfo implements Serializable {

	public String profileImageUrl;
	public String tweetId;
	public String twittosId;
	public String url;
}
