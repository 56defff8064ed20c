package com.amazon.adrive.client.message;

/**
 * A Postman takes messages from the local service and delivers them to the UI.
 */
public interface Postman
{
	/**
	 * Hands one message to the UI side; clearMessages drops those already sent.
	 */
	public void sendMessage(Message message);
	public void clearMessages();
}
