/*
 * Callbacks bracketing login and logout, each with a before hook and an after hook.
 */
package com.amazon.adrive.client.auth;

public interface AuthorizationEventListener {
	public void beforeLogin(AuthorizationEvent evt);

	public void afterLogin(AuthorizationEvent evt);

	public void beforeLogout(AuthorizationEvent evt);

	public void afterLogout(AuthorizationEvent evt);
}
