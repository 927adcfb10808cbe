/*
 * Authentication modes as three enum constants with no behaviour.
 */
package com.teltetro.android.auth;

/**
 * Authentication modes.
 */
public enum AuthenticationType {
	NONE,
	LOGIN_PASSWORD,
	LOGIN_PASSWORD_MANDATORY,
}
