/*
 * Callback that receives the outcome of an authentication check: allowed or denied.
 */
package com.teltetro.android.auth;

public interface IAuthListener2 {

	void accessAllowed(AuthData user);

	void accessDenied(String reason);
}
