/*
 * UI window messages owned by "UI", identified by a window-like Type and a Show, Hide or HighLight
 * Event. Callers either pass the title and text directly, or use the type-and-event constructors,
 * which fill both from titleMap and messageMap. Both are static tables built at class load. Every
 * pair starts with a fallback such as "Window Show", and only the app-icon highlight pair is
 * replaced with localized strings.
 */
package com.amazon.adrive.client.message;

import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;

import java.util.EnumMap;

/** 
 * @see Message.java
 */
public class WindowMessage extends Message
{
	private static final String OWNER = "UI";
	
	public WindowMessage(Type type, Event event, String title, String message)
	{
		this(Priority.NORM, type, event, title, message);
	}
	
	public WindowMessage(Priority priority, Type type, Event event, String title, String message)
	{	
		super(priority, OWNER, type, event, title, message);	
	}

	public WindowMessage(Priority priority, Type type, Event event)
	{
		// this(...) must come first, so placeholders go to super and are overwritten right after
		// from the tables; this works because title and message are not final.
		this(priority, type, event, " ", " ");
		this.title = titleMap.get(type).get(event);
		this.message = messageMap.get(type).get(event);
	}

	public WindowMessage(Type type, Event event)
	{
		this(Priority.NORM, type, event);
	}
	
	public enum Type implements Message.Type{
		WINDOW("Window"),
		UPLOADPICKER("UploadPicker"),
		DRAGANDDROP("DragAndDrop"),
		APPICON("AppIcon");
		private String text;
		Type(String text){
			this.text = text;
		}
		
		public String toString(){
			return text;
		}
		
		/**
		 * Matching ignores case, so "dragAndDrop" gives DRAGANDDROP; null or unknown text gives
		 * null.
		 */
		public static Type fromString(String text)
		{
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
	
	public enum Event implements Message.Event{
		Show("Show"),
		Hide("Hide"),
		HighLight("HighLight");
		
		private String text;
		Event(String text){
			this.text = text;
		}
 
		public String toString(){
			return text;
		}
	}

	static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);
	static final EnumMap<Type, EnumMap<Event, String>> messageMap = new EnumMap<Type, EnumMap<Event, String>>(Type.class);
	static final EnumMap<Type, EnumMap<Event, String>> titleMap = new EnumMap<Type, EnumMap<Event, String>>(Type.class);
	static {

		for (Type type : Type.values()) {
			messageMap.put(type, new EnumMap<Event, String>(Event.class));
			titleMap.put(type, new EnumMap<Event, String>(Event.class));
			
			for (Event event : Event.values()) {
				// Event's toString returns its text, so fallbacks read like "AppIcon Show" for
				// both the title and the body.
				messageMap.get(type).put(event, type+" " +event);
				titleMap.get(type).put(event, type+" " +event);
			}
		}

		// APPICON with HighLight is the only pair with localized title and body text.
		messageMap.get(Type.APPICON).put(Event.HighLight, strResource.get(Strings.AWING_APPICON_HIGHLIGHT_MSG));
		titleMap.get(Type.APPICON).put(Event.HighLight, strResource.get(Strings.AWING_APPICON_HIGHLIGHT_TITLE));
	}
}
