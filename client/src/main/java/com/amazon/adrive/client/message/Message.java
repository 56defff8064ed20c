/*
 * Base class for messages passed to the UI. Jackson serializes the annotated owner, type, event,
 * title and message fields and skips priority. Subclasses supply their own Type and Event enums
 * through the marker interfaces. Ordering uses priority only, while equality and hashing compare
 * every field by reflection, so two messages can compare as 0 and still be unequal.
 */
package com.amazon.adrive.client.message;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** AWing basic message, all other AWing message should inherit from this class. **/
public abstract class Message implements Comparable<Message>
{
    private static final Logger logger = LoggerFactory.getLogger(Message.class);

	/**
	 * Left out of the JSON; it is used only for ordering.
	 */
	@JsonIgnore
	protected final Priority priority;

	public Message(final Priority priority, final String owner, final Type type, final Event event, final String title,
			final String message)
	{
		this.priority = priority;
		this.owner = owner;
		this.type = type;
		this.event = event;
        this.title = title;
		this.message = message;
	}

	public Message(final String owner, final Type type, final Event event, final String title, final String message)
	{
		this(Priority.NORM, owner, type, event, title, message);
	}

	public enum Priority
	{
		MIN, NORM, MAX
	}

	/**
	 * Marker interfaces that let each subclass supply its own enum for the type and event fields.
	 */
	protected interface Type
	{
	}

	protected interface Event
	{

	}

	@JsonProperty
	protected final String owner;
	@JsonProperty
	protected final Type type;
	@JsonProperty
	protected final Event event;
	@JsonProperty
	protected String title;
	@JsonProperty
	protected String message = "";
	
    public String toString()
    {
        return toJsonString();
    }

    /**
     * A single static mapper is shared; Jackson's ObjectMapper can be used from several threads
     * once it is configured.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    public String toJsonString(){
        String jsonString = null;
        // If serialization fails, the method returns null, so toString can also return null.
        try {
            jsonString = jsonMapper.writeValueAsString(this);
        } catch (Exception e) {
        	logger.error("Can't convert message to json string", e);
        }
        return jsonString;
    }

	public int compareTo(Message msg)
	{
		// Uses declaration order MIN < NORM < MAX; for example, NORM against MAX gives a negative
		// value, so ascending sorts put MIN first.
		return priority.compareTo(msg.priority);
	}

	@Override
	public int hashCode()
	{
		// Reflection hashing covers the same fields as reflectionEquals, priority included, which
		// keeps hashCode consistent with equals.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		return EqualsBuilder.reflectionEquals(this, obj);
	}
}
