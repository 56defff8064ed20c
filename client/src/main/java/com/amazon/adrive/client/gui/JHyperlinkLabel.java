/*
 * A JLabel that acts as a clickable link. A click hands the stored link string to the UrlLauncher
 * fetched from SingletonContainer. Hovering turns the text a fixed blue and underlines it. The
 * inner mouse adapter saves the label's color and font on enter and restores them on exit, so the
 * look comes back only when each enter is followed by its exit.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localsvc.UrlLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JHyperlinkLabel extends JLabel {
	
	private static Logger logger = LoggerFactory.getLogger(JHyperlinkLabel.class);
	
	private Color originalColor;
	private Font originalFont;
	/**
	 * Built once by the static block and shared by every label. It holds only the underline-on
	 * attribute, so a derived font changes nothing else.
	 */
	private static Map<TextAttribute, Object> hoverFontAttributes = new HashMap<TextAttribute, Object>();
	
	private class HyperlinkLabelMouseAdapter extends MouseAdapter {
		
		/**
		 * The launcher is looked up again on each click, so a link changed through setLink is used
		 * from the next click on.
		 */
		public void mouseClicked(MouseEvent evt) {
			((UrlLauncher) SingletonContainer.getInstance().get(Singleton.URLLAUNCHER)).launch(getLink());
		}

		public void mouseEntered(MouseEvent e) {
			JHyperlinkLabel linkLabel = (JHyperlinkLabel) e.getSource();
			// Saved in the outer label's fields before anything changes; mouseExited reads these
			// back to undo the hover look.
			originalColor = linkLabel.getForeground();
			originalFont = linkLabel.getFont();
			linkLabel.setForeground(new Color(0x3399ff));
			// Derive the hover font from an attribute map so the current font's attributes are kept
			linkLabel.setFont(getFont().deriveFont(hoverFontAttributes));
			super.mouseEntered(e);
		}
		
		public void mouseExited(MouseEvent e) {
			JHyperlinkLabel linkLabel = (JHyperlinkLabel) e.getSource();
			linkLabel.setFont(originalFont);
			linkLabel.setForeground(originalColor);
			super.mouseExited(e);
		}	

	}
	
	public JHyperlinkLabel(String text, String link) {
		super(text);
		this.setLink(link);
		// The hand cursor is set once here and stays whether or not the mouse hovers.
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.addMouseListener(new HyperlinkLabelMouseAdapter());
	}
	
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	/**
	 * This initializer runs before the constructor body, so the setLink call in the constructor is
	 * not overwritten with null.
	 */
	private String link = null;
	
	static {
		hoverFontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
	}
	
	private static final long serialVersionUID = -3853156420899043625L;

}
