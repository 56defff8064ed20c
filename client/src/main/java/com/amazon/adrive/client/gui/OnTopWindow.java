/*
 * Defines a callback for windows that raise themselves, plus a static helper that brings a window
 * to the front. The helper shows the window and turns always-on-top on and then off. On Mac it
 * first posts a maximum-priority window Show message when a postman singleton is registered.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.WindowMessage;

import java.awt.Window;

public interface OnTopWindow
{
	public void setOnTop();

	public static class TopWindowWrapper
	{
		public static void bringToTop(Window w)
		{
			if(OS.isMac())
			{
				Postman _postman = (Postman)SingletonContainer.getInstance().get(Singleton.POSTMANWORKER);
				// If no postman is registered, the Mac message is skipped and only the AWT steps
				// below run.
				if(null != _postman)
					_postman.sendMessage(new WindowMessage(
							Message.Priority.MAX, WindowMessage.Type.WINDOW, WindowMessage.Event.Show));
			}
			w.setVisible(true);
			// Setting always-on-top and then clearing it raises the window above the others
			// without leaving it pinned there.
			w.setAlwaysOnTop(true);
			w.setAlwaysOnTop(false); 
		}
	}
}
