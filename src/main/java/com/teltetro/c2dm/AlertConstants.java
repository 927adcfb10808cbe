/*
 * Defines string keys and path suffixes as compile-time constants. There are alert field keys,
 * request paths and JSON keys. None of them holds state or computes anything. The class is
 * abstract and its constructor is private, so it cannot be instantiated.
 */
package com.teltetro.c2dm;

/**
 * Collection of alert fields.
 */
public abstract class AlertConstants
{
	/**
	 * Within this group every value is distinct, from "d" through "ta", so each key can name its
	 * own entry.
	 */
	public static final String DEVICEID = "d";
	public static final String SUBSCRIPTIONID = "s";
	public static final String GROUPID = "g";
	public static final String USERID = "u";
	public static final String CHANNELID = "c";
	public static final String CHANNELIDS = "cIds";
	public static final String BROADCASTID = "b";
	public static final String EMISSIONID = "e";
	public static final String GCMID = "gcm";
	public static final String TEXT = "te";
	public static final String TRIGGER = "tr";
	public static final String EPOCH = "ms";
	public static final String SEVERITY = "se";
	public static final String TYPE = "ty";
	/**
	 * "l" is also the value of JSON_LOCALE, so a map that uses keys from both groups would store
	 * these two under one entry.
	 */
	public static final String APPLE_LANG = "l";
	public static final String TAGS = "ta";

	/**
	 * Every path in this block and the next starts with "/".
	 */
	public static final String PATH_REGISTER = "/r";
	public static final String PATH_UNREGISTER = "/ur";
	public static final String PATH_ENABLED = "/e";
	public static final String PATH_SUBSCRIPTIONS = "/s";
	public static final String PATH_UNSUBSCRIBE = "/us";

	public static final String PATH_BROADCAST_SUBSCRIBE = "/sb";
	public static final String PATH_ANIMATOR_SUBSCRIBE = "/sa";
	public static final String PATH_EMISSION_SUBSCRIBE = "/se";
	public static final String PATH_TAGS_SUBSCRIBE = "/st";

	public static final String JSON_DEVICE_ID = "dId";
	public static final String JSON_GROUP_ID = "gId";
	public static final String JSON_LOCALE = "l";
	public static final String JSON_R_DATE = "r";

	/**
	 * Only code inside this class can call this constructor, so no outside subclass or instance
	 * can exist.
	 */
	private AlertConstants()
	{
		//Defeat instantiation (private CTOR)
	}
}
