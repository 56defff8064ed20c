/*
 * File-transfer notifications owned by "FileTransfer", each identified by an upload, download or
 * transfer Type and a lifecycle Event. Constructors without explicit text take the title from the
 * type's display text and the body from messageMap. messageMap is a static table built once at
 * class load. It first gives every type-event pair a fallback string, then overrides selected
 * pairs with localized text, so every pair has an entry.
 */
package com.amazon.adrive.client.message;

import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;

import java.util.EnumMap;

public class TransferMessage extends Message
{
	private static final String OWNER = "FileTransfer";

	public TransferMessage(Priority priority, Type type, Event event, String title, String message)
	{
		super(priority, OWNER, type, event, title, message);
	}

	public TransferMessage(Type type, Event event, String title, String message)
	{
		this(Priority.NORM, type, event, title, message);
	}

	public TransferMessage(Type type, Event event)
	{
		this(Priority.NORM, type, event);
	}

	public TransferMessage(Priority priority, Type type, Event event)
	{
		// For example, UPLOAD with COMPLETED gets the title "Upload" and the localized body, while
		// TRANSFER with COMPLETED has no override and gets "Transfer COMPLETED".
		this(priority, type, event, type.toString(), messageMap.get(type).get(event));
	}

	public enum Type implements Message.Type
	{
		UPLOAD("upload"), DOWNLOAD("download"), TRANSFER("Transfer");
		private String text;

		private Type(String text)
		{
			// Capitalizes only the first letter: "upload" becomes "Upload" and "Transfer" stays
			// "Transfer".
			this.text = Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase();
		}

		public String
		toString()
		{
			return text;
		}
	}

	public enum Event implements Message.Event
	{
		IDLE("Idle"), SCHEDULED("Scheduled"), PAUSED("Paused"), RESUMED("Resumed"), COMPLETED("Completed"), CANCELLED(
				"Cancelled"), ERRORED("Errored"), OUT_OF_QUOTA("OutOfQuota"),OUT_OF_DISKSPACE("OutOfDiskSpace");

		/**
		 * This text is reached only through getText; toString keeps the enum name, which the
		 * fallback strings use.
		 */
		private String text;

		private Event(String text)
		{
			this.text = text;
		}

		public String getText()
		{
			return this.text;
		}

		/** Looks up a Type by its text, ignoring case; null if none matches. */
		public static Type fromString(String text)
		{
			// Compares against the normalized Type text, so "UPLOAD" and "upload" both give
			// UPLOAD; null input gives null.
			if (text != null) {
		         for (Type b : Type.values()) {
		             if (text.equalsIgnoreCase(b.text)) {
		                 return b;
		             }
		         }
		     }
		     return null;
		}
		
	}

	/**
	 * Localized strings are read once while the class loads, so messageMap keeps the values from
	 * that moment.
	 */
	static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
	static final EnumMap<Type, EnumMap<Event, String>> messageMap = new EnumMap<Type, EnumMap<Event, String>>(Type.class);
	static {

		// Fallback text is the type text, a space and the enum name, for example "Download
		// PAUSED".
		for (Type type : Type.values()) {
			messageMap.put(type, new EnumMap<Event, String>(Event.class));

			for (Event event : Event.values()) {
				messageMap.get(type).put(event, type+" " +event);
			}
		}

		// Only the pairs listed below get localized text; IDLE and OUT_OF_DISKSPACE keep their
		// fallback for every type.
		messageMap.get(Type.UPLOAD).put(Event.SCHEDULED, strResource.get(Strings.AWING_UPLOAD_SCHEDULED));
		messageMap.get(Type.UPLOAD).put(Event.COMPLETED, strResource.get(Strings.AWING_UPLOAD_COMPLETED));
		messageMap.get(Type.UPLOAD).put(Event.RESUMED, strResource.get(Strings.AWING_UPLOAD_RESUMED));
		messageMap.get(Type.UPLOAD).put(Event.PAUSED, strResource.get(Strings.AWING_UPLOAD_PAUSED));
		messageMap.get(Type.UPLOAD).put(Event.CANCELLED, strResource.get(Strings.AWING_UPLOAD_CANCELLED));
		messageMap.get(Type.UPLOAD).put(Event.OUT_OF_QUOTA, strResource.get(Strings.AWING_UPLOAD_OUTOFQUOTA));
		
		messageMap.get(Type.DOWNLOAD).put(Event.SCHEDULED, strResource.get(Strings.AWING_DOWNLOAD_SCHEDULED));
		messageMap.get(Type.DOWNLOAD).put(Event.COMPLETED, strResource.get(Strings.AWING_DOWNLOAD_COMPLETED));
		messageMap.get(Type.DOWNLOAD).put(Event.RESUMED, strResource.get(Strings.AWING_DOWNLOAD_RESUMED));
		messageMap.get(Type.DOWNLOAD).put(Event.PAUSED, strResource.get(Strings.AWING_DOWNLOAD_PAUSED));
		messageMap.get(Type.DOWNLOAD).put(Event.CANCELLED, strResource.get(Strings.AWING_DOWNLOAD_CANCELLED));
		
		messageMap.get(Type.TRANSFER).put(Event.RESUMED, strResource.get(Strings.AWING_TRANSFER_RESUMED));
		messageMap.get(Type.TRANSFER).put(Event.PAUSED, strResource.get(Strings.AWING_TRANSFER_PAUSED));
		messageMap.get(Type.TRANSFER).put(Event.CANCELLED, strResource.get(Strings.AWING_TRANSFER_CANCELLED));
		
		// ERRORED is localized only for upload and download; TRANSFER with ERRORED stays "Transfer
		// ERRORED".
		messageMap.get(Type.UPLOAD).put(Event.ERRORED, strResource.get(Strings.AWING_UPLOAD_ERRORED));
		messageMap.get(Type.DOWNLOAD).put(Event.ERRORED, strResource.get(Strings.AWING_DOWNLOAD_ERRORED));
		
	}
}
