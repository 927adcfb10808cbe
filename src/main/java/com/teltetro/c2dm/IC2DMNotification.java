package com.teltetro.c2dm;

/**
 * A generic C2DM message
 * 
 */
public interface IC2DMNotification
{
	/**
	 * Get type of the notification
	 * @return the type
	 */
	public NotificationTypes getType();
	
	/**
	 * Get the epoch time of the notification.
	 * @return the epoch time
	 */
	public long getMs();
}
