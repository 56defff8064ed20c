/*
 * Event handed to authorization listeners, holding its source and a fixed text message.
 */
package com.amazon.adrive.client.auth;

import java.util.EventObject;

public class AuthorizationEvent extends EventObject {

	private static final long serialVersionUID = 4008665382139967207L;
	/**
	 * Package-private, so only same-package code can read it.
	 */
	final String message;

	public AuthorizationEvent(Object source, String message) {
		super(source);
		this.message = message;
	}

}
