/*
 * A Swing component that paints one image at its top-left corner at the image's own size, or
 * paints nothing while the image is null; setImage swaps the image and asks for a fresh layout and
 * repaint.
 */
package com.amazon.adrive.client.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class JImageComponent extends JComponent {
	private static final long serialVersionUID = 3722948463577650782L;
	
	private Image image = null;
	public JImageComponent(Image image) {
		this.image = image;
	}
	public void setImage(Image image) {
		this.image = image;
		this.invalidate();
		this.repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if( null == this.image ) {
			return;
		}
		// With a null observer, image data that loads later does not trigger a repaint by itself.
		g.drawImage(this.image, 0, 0, null);
		super.paintComponent(g);
	}
}
