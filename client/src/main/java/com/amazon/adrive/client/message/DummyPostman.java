/*
 * A Postman that does nothing: sent messages are dropped and clearing does nothing.
 */
package com.amazon.adrive.client.message;

/** Do nothing */
public class DummyPostman implements Postman
{
	public DummyPostman()
	{
	}

	public void sendMessage(Message message)
	{
	}

	public void clearMessages()
	{
	}
}
