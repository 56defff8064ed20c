/*
 * A JDialog that implements OnTopWindow. setOnTop shows the dialog and then hands its owner window
 * to TopWindowWrapper.bringToTop, or the dialog itself when it has no owner.
 */
package com.amazon.adrive.client.gui;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

public class JOnTopDialog extends JDialog implements OnTopWindow {

	private static final long serialVersionUID = 6098161841215571860L;

	/**
	 * @wbp.parser.constructor
	 */
	public JOnTopDialog() {
		super();
	}

	public JOnTopDialog(Frame owner) {
		super(owner);
	}

	@Override
	public void setOnTop() {
		setVisible(true);
		Window window = getOwner();
		if (window == null)
			window = this;

		TopWindowWrapper.bringToTop(window);
	}
}
