/*
 * A fixed normal-priority message with owner "TimeOut", the single TIME_OUT constant as both type
 * and event, and empty title and text.
 */
package com.amazon.adrive.client.message;

public class TimeOutMessage extends Message
{
	static final String OWNER = "TimeOut";
	
	private enum TimeOut implements Type, Event
	{
		TIME_OUT("TimeOut");

		private String value;

		private TimeOut(final String text)
		{
			value = text;
		}

		@Override
		public String
		toString()
		{
			return value;
		}
	}

	public TimeOutMessage()
	{
		super(Priority.NORM, OWNER, TimeOut.TIME_OUT, TimeOut.TIME_OUT, "", "");
	}
}
