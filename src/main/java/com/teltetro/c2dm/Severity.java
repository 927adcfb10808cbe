package com.teltetro.c2dm;

/**
 * Urgency of a text message.
 * 
 * 
 */
public enum Severity
{
	/**
	 * Error message to be shown ASAP.
	 */
	ERR,
	/**
	 * Informational message - the phone owner may or may not perceive this.
	 */
	INF
}
