package com.amazon.adrive.client.auth;

import com.amazon.clouddrive.device.account.auth.AuthClient;

/**
 * Implementations are created reflectively by the manager and may block until the user acts.
 */
public interface LoginForm {
	// Gets the authorization token
	public abstract AuthClient.AuthTokenObject getAuthToken() throws LoginCancelledException;

	// Returns whether the user wants to cache his credentials
	public abstract boolean rememberCredentials();

	// Hide the login form
	public abstract void hideLoginForm();

	// Exception to indicate login has been cancelled
	public static class LoginCancelledException extends Exception {
		private static final long serialVersionUID = 8391708155727966289L;
		public LoginCancelledException(String message) {
			super(message);
		}

		public LoginCancelledException() {
			super();
		}
	}

}
