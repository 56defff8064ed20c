/*
 * Shows a fixed-size frame with a title, a link to the terms page, an agreement checkbox, and
 * Continue and Cancel buttons. The constructor builds and shows the frame. getAccepted then blocks
 * the calling thread on the locked monitor until one of three event handlers clears the flag and
 * notifies: Continue with the box ticked, Cancel, or closing the window. Only Continue sets
 * accepted to true. Those handlers run on the Swing event thread, so calling getAccepted on that
 * thread would block them and never return.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.TOSForm;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple frame to show the amazon Terms of Use prompt
 * 
 */
public class TOSFormImpl extends JFrame implements TOSForm
{
	private static final long serialVersionUID= -8682902347374959395L;
	private static final Logger logger= LoggerFactory.getLogger(TOSFormImpl.class);
	private static final LocaleResource strResource= LocaleResource.getLocaleResource(LocaleResource.Type.STRING);

	/**
	 * Written only by the Continue handler while holding locked, and read by getAccepted after its
	 * wait ends.
	 */
	private boolean accepted= false;
	/**
	 * True while the form is waiting for an answer. The object is both the flag and the monitor
	 * that getAccepted waits on, and every exit path sets it false and calls notifyAll under that
	 * monitor.
	 */
	private final AtomicBoolean locked= new AtomicBoolean(true);
	/**
	 * Shared by all instances; holds only the underline attribute that is applied to the link
	 * font.
	 */
	private static Map<TextAttribute,Object> hoverFontAttributes= new HashMap<TextAttribute,Object>();

	static
	{
		hoverFontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
	}

	/**
	 * Standalone launch: shows the form with a fixed URL, blocks the main thread until the user
	 * answers, then exits. A look-and-feel failure is logged and the default look is kept.
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(ClassNotFoundException e)
		{
			logger.error("ClassNotFoundException", e);
		}
		catch(InstantiationException e)
		{
			logger.error("InstantiationException", e);
		}
		catch(IllegalAccessException e)
		{
			logger.error("IllegalAccessException", e);
		}
		catch(UnsupportedLookAndFeelException e)
		{
			logger.warn("UnsupportedLookAndFeelException", e);
		}

		String tos= "http://www.google.com/";

		TOSForm form= new TOSFormImpl(tos);
		((JFrame)form).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The result is discarded; this call only waits for the user to close, cancel or continue.
		form.getAccepted();

		System.exit(0);
	}

	/**
	 * Creates a TOS form, with the tos page linked to the path specified by the parameter. After creating, use
	 * getAccepted() to see whether the user confirmed their acceptance.
	 * 
	 * @param tosPath
	 *            The path of the TOS page to link to
	 */
	@SuppressWarnings("serial")
	public TOSFormImpl(String tosPath)
	{
		// instantiate all elements
		final JLabel lblAmazonCloudDrive= new JLabel(strResource.get(Strings.AWING_TOS_LBL_TITLE));
		final JHyperlinkLabel lblTosLink=
				new JHyperlinkLabel(strResource.get(Strings.AWING_TOS_LBL_VIEW), tosPath);
		final JCheckBox chckbxAcceptTOU= new JCheckBox(strResource.get(Strings.AWING_TOS_CHKBOX_READ_AND_AGREE));
		final JPanel buttonPane= new JPanel();
		final JPanel buttonGroup= new JPanel();

		final JButton continueButton= new JButton(strResource.get(Strings.AWING_TOS_BTN_CONTINUE));
		final JButton cancelButton= new JButton(strResource.get(Strings.AWING_TOS_BTN_CANCEL));

		final GridBagLayout layout= new GridBagLayout();

		// add these to the frame,
		// and set sizes/styles as needed
		setResizable(false);
		setTitle(strResource.get(Strings.AWING_TITLE));
		setIconImage(Utility.getCloudIcon());
		// Closing the window counts as declining: it wakes the waiter without setting accepted.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				// The monitor must be held here, because notifyAll throws
				// IllegalMonitorStateException when called without it.
				synchronized(locked)
				{
					locked.set(false);
					locked.notifyAll();
				}
			}
		});

		// The background image path comes from the locale image resource. If the image is missing
		// or unreadable, the error is logged and the default content pane is kept, so the form
		// still appears without the gradient.
		URL imgUrl=
				TOSFormImpl.class.getResource(LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE).get(
						Images.AWING_TOU_GRADIENT));
		if(imgUrl != null)
		{
			try
			{
				BufferedImage bgImage= ImageIO.read(imgUrl);
				setContentPane(new JGradientImage(bgImage, Color.WHITE));
			}
			catch(IOException e)
			{
				logger.error("Couldn't load gradient for TOS", e);
			}
		}
		else
		{
			logger.error("Couldn't load gradient for TOS");
		}

		// The layout is set after the content pane may have been replaced, so it applies to
		// whichever pane is actually in use.
		getContentPane().setLayout(layout);

		lblAmazonCloudDrive.setHorizontalAlignment(SwingConstants.CENTER);
		lblAmazonCloudDrive.setFont(new Font(UISetting.FONT_NAME, Font.BOLD, 18));
		lblAmazonCloudDrive.setForeground(new Color(80, 150, 209));
		lblAmazonCloudDrive.setPreferredSize(new Dimension(432, 49));
		lblAmazonCloudDrive.setOpaque(false);
		// All four rows share column 0 and stack by gridy: title 0, link 1, checkbox 2, buttons 3.
		GridBagConstraints c= new GridBagConstraints();
		c.gridheight= 1;
		c.gridwidth= 1;
		c.gridx= 0;
		c.gridy= 0;
		layout.setConstraints(lblAmazonCloudDrive, c);
		getContentPane().add(lblAmazonCloudDrive);

		lblTosLink.setHorizontalAlignment(SwingConstants.CENTER);
		// deriveFont with the underline map makes the link text bold and underlined.
		lblTosLink.setFont(new Font(UISetting.FONT_NAME, Font.BOLD, UISetting.FONT_SIZE_13).deriveFont(hoverFontAttributes));
		lblTosLink.setForeground(new Color(0, 0, 204));
		lblTosLink.setPreferredSize(new Dimension(432, 43));
		lblTosLink.setOpaque(false);
		c= new GridBagConstraints();
		c.gridheight= 1;
		c.gridwidth= 1;
		c.gridx= 0;
		c.gridy= 1;
		c.insets= new Insets(0, 16, 0, 0);
		c.anchor= GridBagConstraints.CENTER;
		layout.setConstraints(lblTosLink, c);
		getContentPane().add(lblTosLink);

		chckbxAcceptTOU.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxAcceptTOU.setFont(new Font(UISetting.FONT_NAME, Font.BOLD, UISetting.FONT_SIZE_13));
		chckbxAcceptTOU.setForeground(new Color(45, 45, 45));
		chckbxAcceptTOU.setOpaque(false);
		c= new GridBagConstraints();
		c.gridheight= 1;
		c.gridwidth= 1;
		c.gridx= 0;
		c.gridy= 2;
		c.insets= new Insets(0, 16, 0, 0);
		c.anchor= GridBagConstraints.WEST;
		layout.setConstraints(chckbxAcceptTOU, c);
		// Keeps Continue enabled exactly while the box is ticked.
		chckbxAcceptTOU.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(chckbxAcceptTOU.isSelected())
					continueButton.setEnabled(true);
				else
					continueButton.setEnabled(false);
			}
		});
		getContentPane().add(chckbxAcceptTOU);

		// The frame's preferred width at this point comes from the three rows already added. The
		// button bar takes that width with a fixed height of 50.
		buttonPane.setPreferredSize(new Dimension(getPreferredSize().width, 50));
		c= new GridBagConstraints();
		c.gridheight= 1;
		c.gridwidth= 1;
		c.gridx= 0;
		c.gridy= 3;
		layout.setConstraints(buttonPane, c);
		buttonPane.setBorder(new MatteBorder(1, 0, 0, 0, new Color(205, 205, 205)));
		buttonPane.setForeground(new Color(223, 223, 223));
		buttonPane.setOpaque(true);
		buttonPane.setLayout(new BorderLayout());
		buttonGroup.setBorder(new EmptyBorder(0, 0, 0, 2));
		buttonGroup.setLayout(new GridLayout(1, 2, 0, 0));

		continueButton.setOpaque(true);
		continueButton.setFont(UISetting.FONT_BTN);
		final JPanel continuePanel= new JPanel(new GridLayout(1, 1, 0, 0));
		continuePanel.setBorder(new EmptyBorder(10, 0, 10, 7));
		continuePanel.add(continueButton);
		continueButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The box is checked again so that accepted becomes true only if it is ticked at
				// the moment of the click.
				if(chckbxAcceptTOU.isSelected())
				{
					synchronized(TOSFormImpl.this.locked)
					{
						accepted= true;
						locked.set(false);
						locked.notifyAll();
					}
				}
			}
		});
		// Continue starts disabled until the checkbox is first ticked.
		continueButton.setEnabled(false);

		cancelButton.setOpaque(true);
		final JPanel cancelPanel= new JPanel(new GridLayout(1, 1, 0, 0));
		cancelPanel.setBorder(new EmptyBorder(10, 0, 10, 7));
		cancelPanel.add(cancelButton);
		cancelButton.setFont(UISetting.FONT_BTN);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel wakes the waiter and leaves accepted false.
				synchronized(TOSFormImpl.this.locked)
				{
					locked.set(false);
					locked.notifyAll();
				}
			}
		});

		// Continue comes first on Windows and Cancel comes first on every other platform.
		if(OS.isWindows())
		{
			buttonGroup.add(continuePanel);
			buttonGroup.add(cancelPanel);
		}
		else
		{
			buttonGroup.add(cancelPanel);
			buttonGroup.add(continuePanel);
		}
		buttonPane.add(buttonGroup, BorderLayout.EAST);
		getContentPane().add(buttonPane);

		pack();
		// Passing null centres the packed frame on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
		// Continue becomes the default button, so Enter triggers it whenever it is enabled.
		getRootPane().setDefaultButton(continueButton);
		chckbxAcceptTOU.requestFocus();

	}

	/**
	 * The loop re-checks the flag after each wakeup, so spurious wakeups cannot end the wait
	 * early. If the user has already answered, it returns at once. If the thread is interrupted,
	 * the result is forced to false. The frame is hidden but not disposed.
	 */
	public boolean getAccepted()
	{
		try
		{
			synchronized(locked)
			{
				while(locked.get())
					locked.wait();
			}
		}
		catch(InterruptedException e)
		{
			logger.warn("TOS form interrupted", e);
			this.accepted= false;
		}
		setVisible(false);
		return accepted;
	}
}
