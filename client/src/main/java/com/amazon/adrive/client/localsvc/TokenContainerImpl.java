/*
 * Holds identity-to-token pairs behind the instance lock held by every method; a token is valid if
 * any identity currently holds it.
 */
package com.amazon.adrive.client.localsvc;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.annotation.GuardedBy;

/** Hold all tokens in client for validation, keyed by identity. **/
public class TokenContainerImpl implements TokenContainer {
	@GuardedBy("this")
	private final Map<String, String> tokens = new HashMap<String, String>();
	
	/**
	 * Scans all values, so a token stays valid until every identity mapped to it is removed.
	 */
	public synchronized boolean isValidToken(String token){
		return tokens.containsValue(token);
	}
	
	public synchronized void addToken(String identity, String token){
		// Adding a token for an existing identity replaces its old token.
		tokens.put(identity, token);
	}

	public synchronized void removeToken(String identity){
		tokens.remove(identity);
	}

	public synchronized void removeAll(){
		tokens.clear();
	}
}
