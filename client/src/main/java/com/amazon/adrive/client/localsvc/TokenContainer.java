package com.amazon.adrive.client.localsvc;

/**
 * Hold all tokens in client for validation.
 */
public interface TokenContainer{
	public static final String NATIVE = "native";
	public static final String BROWSER = "browser";
	
	/** validate a token */
	public boolean isValidToken(String token);
	/**
	 * One token per identity: adding again replaces the earlier token.
	 */
	public void addToken(String identity, String token);
	public void removeToken(String identity);
	public void removeAll();
}
