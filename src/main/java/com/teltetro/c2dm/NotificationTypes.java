package com.teltetro.c2dm;

/**
 * Enumeration of push notification types.
 */
public enum NotificationTypes
{
	/**
	 * Normal broadcast start notification
	 */
	BSTART,
	/**
	 * Update to broadcast (ex: WEB user changes broadcast informational content)
	 */
	BUPDATE,
	/**
	 * Broadcast end notification
	 */
	BEND,
	/**
	 * A user text broadcasted in to from another Libvox user.
	 */
	MESSAGE,
	/**
	 * An alert/warning from the system or other system users.
	 */
	ALERT
}
