package com.teltetro.c2dm;

/**
 * A libvox message.
 */
public interface IC2DMMessage extends IC2DMNotification
{
	/**
	 * Get the message severity
	 * @return the severity
	 */
	public Severity getSeverity();
	/**
	 * Get the message text
	 * @return the text
	 */
	public String getTxt();
	/**
	 * get the channel ID this message is related to.
	 * @return the channel ID
	 */
	public long getChannelId();
}
