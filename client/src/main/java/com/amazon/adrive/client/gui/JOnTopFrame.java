/*
 * A JFrame that implements OnTopWindow. The constructors pass straight to JFrame. Unlike
 * JOnTopDialog, setOnTop does not call setVisible; it only hands this frame to
 * TopWindowWrapper.bringToTop.
 */
package com.amazon.adrive.client.gui;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JFrame;

public class JOnTopFrame extends JFrame implements OnTopWindow {

	private static final long serialVersionUID = 1L;

	public JOnTopFrame() throws HeadlessException {
		super();
	}

	public JOnTopFrame(GraphicsConfiguration gc) {
		super(gc);
	}

	public JOnTopFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
	}

	public JOnTopFrame(String title) throws HeadlessException {
		super(title);
	}

	@Override
	public void setOnTop() {
		TopWindowWrapper.bringToTop(this);
	}

}
