package com.amazon.adrive.client.auth;

/**
 * Form that shows the terms at a given address and reports whether they were accepted.
 */
public interface TOSForm {
	//Returns whether TOS is accepted
	public abstract boolean getAccepted();
}
