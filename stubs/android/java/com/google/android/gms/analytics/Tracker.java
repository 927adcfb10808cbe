/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl, not served by
 * Maven). Hits are logged with android.util.Log and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String appName;
	private String hostname;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * The setters only feed this log line. The public Tracker adds the name and hostname as
	 * parameters to each hit it sends.
	 */
	public void send(Map<String, String> hit) {
		Log.i("GAv4", "Hit not sent (" + trackingId + ", app=" + appName + ", host=" + hostname
				+ ", screen=" + screenName + "): " + hit);
	}

	@Override
	public String toString() {
		return "Tracker{" + trackingId + "}";
	}
}
