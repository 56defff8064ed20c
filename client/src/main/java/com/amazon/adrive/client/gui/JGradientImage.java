package com.amazon.adrive.client.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Paints a gradient image across the top of the component, over a background colour that fills
 * the rest.
 */
public class JGradientImage extends JComponent {
	private static final long serialVersionUID = 2417791432510238794L;

	private final Image image;
	private final Color background;

	public JGradientImage(Image image, Color background) {
		this.image = image;
		this.background = background;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The whole component is filled first, so the area below the image shows the background
		// colour.
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		// With no image, only the background is painted.
		if (null != this.image) {
			// Stretched to the full width; the height is the image's own.
			g.drawImage(this.image, 0, 0, getWidth(), this.image.getHeight(null), null);
		}
		super.paintComponent(g);
	}
}
