/*
 * A dialog owned by a private undecorated frame. Each override below forwards title, icons,
 * visibility, close operation and dispose to that owner frame as well, so the two windows stay in
 * step. The casts of getParent() hold because the only constructor passes a DummyFrame as owner.
 */
package com.amazon.adrive.client.gui;

import java.awt.Image;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class JTaskBarDialog extends JOnTopDialog{

	private static final long serialVersionUID = 6384603206081320287L;
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		((JFrame)getParent()).setTitle(title);
	}
	
	@Override
	public void setDefaultCloseOperation(int operation) {
		((JFrame)getParent()).setDefaultCloseOperation(operation);
		// The owner gets the close operation first, and then the dialog gets it.
		super.setDefaultCloseOperation(operation);
	};
	
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		((JFrame)getParent()).setVisible(b);
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The owner frame only stands for the dialog in the taskbar, so it goes with it.
		((JFrame)getParent()).dispose();
	}
	
	@Override
	public synchronized void setIconImages(List<? extends Image> icons) {
		super.setIconImages(icons);
		((JFrame)getParent()).setIconImages(icons);
	}
	
	@Override
	public void setIconImage(Image image) {
		super.setIconImage(image);
		((JFrame)getParent()).setIconImage(image);
	}
	
	public JTaskBarDialog() {
		// The owner frame is created per dialog and exists before any of the overrides below run.
		super(new DummyFrame());
		// This goes through the override above, so DISPOSE_ON_CLOSE is set on both the dialog and
		// its owner frame.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	private static class DummyFrame extends JFrame {
		
		private static final long serialVersionUID = 6206908595539081532L;
		
		DummyFrame() {
			super();
			// A frame must be made undecorated before it becomes displayable, which is why this is
			// done in the constructor.
			setUndecorated(true);
			// A null reference centres the frame on the screen.
			setLocationRelativeTo(null);
		}
		
	}
	
}
