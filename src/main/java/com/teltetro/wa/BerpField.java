/*
 * Defines short string keys for broadcast, channel, animator, guest, restricted group, score and
 * shared document data. The class has only the implicit public constructor and no instance fields.
 * Nearly all names are in alphabetical order, and several different constants share one value.
 */
package com.teltetro.wa;

/**
 * Collection of BERP fields.
 */
public class BerpField
{
	/**
	 * Apart from the last five, these constants are sorted by name. That order makes it easier to
	 * spot a clashing value before adding a new key.
	 */
	public static final String ADJUSTED = "ad";
	public static final String ANIMATOR = "ani";
	public static final String ANIMATOR_DESC = "de";
	/**
	 * "fn" and "ln" are also GUEST_FORENAME and GUEST_LASTNAME. "id" is also
	 * SHARED_DOCUMENT_XML_ID. A key alone therefore cannot tell these fields apart.
	 */
	public static final String ANIMATOR_FORENAME = "fn";
	public static final String ANIMATOR_ID = "id";
	public static final String ANIMATOR_LASTNAME = "ln";
	public static final String ANIMATOR_NAME = "na";
	public static final String ANIMATOR_URL = "url";
	public static final String AUTOTRANSFER = "atr";
	public static final String BEGINNING = "beg";
	public static final String BROADCAST_CLASSIFICATION = "bClas";
	public static final String BROADCAST_DESCRIPTION = "bDesc";
	public static final String BROADCAST_ID = "bId";
	public static final String BROADCAST_NEXTCHAINEDID = "bncId";
	public static final String BROADCAST_PREVIOUSCHAINEDID = "bpcId";
	public static final String BROADCAST_STATE = "bs";
	public static final String BROADCAST_TITLE = "title";
	public static final String CHANNELS = "c";
	public static final String CHANNEL_ID = "cId";
	/**
	 * "CI" and CHANNELS' "c" differ in length and letter case. Java string equality is
	 * case-sensitive, so they never match each other.
	 */
	public static final String CHANNEL_INFO = "CI";
	/**
	 * "name" is shared with GUEST_NAME and SHARED_DOCUMENT_XML_NAME.
	 */
	public static final String CHANNEL_NAME = "name";
	public static final String COMMENT_NUMBER = "cNum";
	public static final String CONF_INFO_DIRECT_CODE = "cd";
	public static final String CONF_INFO_PUB = "cp";
	public static final String CONF_INFO_QUEUE_CODE = "cq";
	public static final String DURATION = "dur";
	public static final String E_DESC = "eDesc";
	public static final String E_ID = "eId";
	public static final String E_NAME = "eName";
	public static final String E_TYPE = "eTyp";
	public static final String GUESTS = "g";
	public static final String GUEST_DESC = "desc";
	public static final String GUEST_FORENAME= "fn";
	public static final String GUEST_ID= "gID";
	public static final String GUEST_INFO = "GI";
	public static final String GUEST_LASTNAME = "ln";
	public static final String GUEST_NAME = "name";
	public static final String GUEST_UID = "guid";
	public static final String LOCALE = "lo";
	public static final String OWNER_DESCRIPTION = "uD";
	public static final String OWNER_ID = "uId";
	public static final String OWNER_NAME = "uNam";
	public static final String PROGRAM_ELEMENT = "pe";
	/**
	 * The "RI", "RId", "RIi" and "RIn" keys share a prefix but are all distinct strings. "ris"
	 * differs from "RI" by case and suffix.
	 */
	public static final String RESTRICTED_USER_GROUP_INFO = "RI";
	public static final String RESTRICTED_USER_GROUP_INFOS= "ris";
	public static final String RESTRICTED_USER_GROUP_INFO_DESCRIPTION = "RId";
	public static final String RESTRICTED_USER_GROUP_INFO_ID = "RIi";
	public static final String RESTRICTED_USER_GROUP_INFO_NAME = "RIn";
	public static final String SCORE_FIELD = "scr";
	public static final String SCORE_VALUE = "val";
	public static final String SCORE_WORDS = "wrd";
	public static final String SHARED_DOCUMENT = "sd";
	/**
	 * The XML keys "id", "name" and "url" name the same three fields as the JSON keys "i", "n" and
	 * "u". Renaming one set does not change the other.
	 */
	public static final String SHARED_DOCUMENT_XML_ID = "id";
	public static final String SHARED_DOCUMENT_XML_NAME = "name";
	public static final String SHARED_DOCUMENT_XML_URL = "url";

	public static final String SHARED_DOCUMENT_JSON_ID = "i";
	public static final String SHARED_DOCUMENT_JSON_NAME = "n";
	public static final String SHARED_DOCUMENT_JSON_URL = "u";
	/**
	 * These two follow the JSON block outside the alphabetical order.
	 */
	public static final String SOURCE_BROADCASTID = "sbId";
	public static final String SOURCE_VIDEOCASTID = "svId";

}
