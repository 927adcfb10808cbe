package com.teltetro.c2dm;

/**
 * A base interface for broadcast start and update messages
 */
public interface IC2DMBroadcastNotification extends IC2DMNotification
{
	/**
	 * Get the broadcast ID that this message concerns.
	 * @return the broadcast ID
	 */
	public long getBroadcastId();
}
