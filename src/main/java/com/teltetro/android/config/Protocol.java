/*
 * Two URL scheme constants, in lowercase so name() gives the scheme text.
 */
package com.teltetro.android.config;

public enum Protocol {
    http, https
}
