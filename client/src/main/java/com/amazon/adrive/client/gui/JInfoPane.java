/*
 * A deprecated panel showing the state of one transfer task: a title line, a progress bar with its
 * percentage painted, a right-aligned size label, a Pause/Resume button and a remaining-time
 * label. Components are placed with SpringLayout, each anchored to the panel edges or to a
 * neighbour. An owner such as JStatusFrame.updateTaskStatus pushes values through the setters. The
 * button sends control requests through TaskCtrlActionListener, and setTimeRemaining asks the
 * FileTransferManager singleton for the time left. Both use the task id given at construction.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JInfoPane extends JPanel {
	
	private static final Logger logger = LoggerFactory.getLogger(JInfoPane.class);
	
	/**
	 * Used both as the target of the button's control requests and, converted to CtrlTaskId, as
	 * the key for the remaining-time lookup.
	 */
	private final String taskId;	// The Daemon Task Id.
	private final JLabel lblNumoffiles;
	private final JProgressBar progressBar;
	private final JLabel lblSize;
	private final JLabel lblTimeRemaining;
	
	/**
	 * Construct an instance of JInfoPane
	 * @param task the internal Task Id of the Daemon
	 */
	public JInfoPane(String task) {
		this.taskId = task;
		
		SpringLayout springLayout = new SpringLayout();
		this.setLayout(springLayout);
		
		lblNumoffiles = new JLabel("Operation");
		// The title label is the anchor: it sits 10 px in from the top and left, and the bar and
		// time label align to its left edge.
		springLayout.putConstraint(SpringLayout.NORTH, lblNumoffiles, 10, SpringLayout.NORTH, this);
		springLayout.putConstraint(SpringLayout.WEST, lblNumoffiles, 10, SpringLayout.WEST, this);
		
		this.add(lblNumoffiles);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// The bar starts 6 px under the title; its bottom and right edge are fixed later against
		// the button.
		springLayout.putConstraint(SpringLayout.NORTH, progressBar, 6, SpringLayout.SOUTH, lblNumoffiles);
		springLayout.putConstraint(SpringLayout.WEST, progressBar, 0, SpringLayout.WEST, lblNumoffiles);
		this.add(progressBar);
		
		lblSize = new JLabel("Size");
		springLayout.putConstraint(SpringLayout.NORTH, lblSize, 0, SpringLayout.NORTH, lblNumoffiles);

		// A negative offset pulls the label's right edge 10 px inside the panel's east edge;
		// trailing alignment keeps the text flush right.
		springLayout.putConstraint(SpringLayout.EAST, lblSize, -10, SpringLayout.EAST, this);
		lblSize.setHorizontalAlignment(SwingConstants.TRAILING);
		this.add(lblSize);
		
		
		JButton btnPauseandresume = new JButton("Pause");
		springLayout.putConstraint(SpringLayout.SOUTH, btnPauseandresume, 25, SpringLayout.SOUTH, lblSize);
		// "null" is only a placeholder; each click overwrites the action from the button text
		// before the parent listener sends the request.
		btnPauseandresume.addActionListener(new TaskCtrlActionListener("null", this.taskId) {
			public void actionPerformed(final ActionEvent actEvt) {
				JButton button = (JButton) actEvt.getSource();
				// The button text drives the request: "Pause" becomes "pause" and "Resume" becomes
				// "resume".
				this.action = button.getText().toLowerCase();
				logger.debug("{} has been required for {}", this.action, this.taskId);
				super.actionPerformed(actEvt);
				// After a pause the button offers Resume, and any other action puts Pause back, so
				// the text flips on every click.
				if( this.action.equals("pause") ) {
					button.setText("Resume");
				} else {
					button.setText("Pause");
				}
			}
		});
		// Tying the bar's bottom to the button's bottom and its right edge to 6 px left of the
		// button stretches the bar across the free width.
		springLayout.putConstraint(SpringLayout.SOUTH, progressBar, 0, SpringLayout.SOUTH, btnPauseandresume);
		springLayout.putConstraint(SpringLayout.EAST, progressBar, -6, SpringLayout.WEST, btnPauseandresume);
		springLayout.putConstraint(SpringLayout.NORTH, btnPauseandresume, 6, SpringLayout.SOUTH, lblSize);
		springLayout.putConstraint(SpringLayout.EAST, btnPauseandresume, 0, SpringLayout.EAST, lblSize);
		this.add(btnPauseandresume);
		
		lblTimeRemaining = new JLabel("");
		// The time label sits 2 px under the bar, aligned with the title's left edge.
		springLayout.putConstraint(SpringLayout.NORTH, lblTimeRemaining, 2, SpringLayout.SOUTH, progressBar);
		springLayout.putConstraint(SpringLayout.WEST, lblTimeRemaining, 0, SpringLayout.WEST, lblNumoffiles);
		this.add(lblTimeRemaining);
	}

	/**
	 * Set the progress of operation done
	 * @param progress the value shown by the progress bar
	 */
	public void setProgress(final int progress) {
		// The bar keeps JProgressBar's default range of 0 to 100, so the percentage from
		// JStatusFrame maps directly.
		this.progressBar.setValue(progress);
	}
	
	/**
	 * Set the comment to the Size of downloading
	 * @param sizeStatus
	 */
	public void setSizeInfo(final String sizeStatus) {
		this.lblSize.setText(sizeStatus);
	}
	
	/**
	 * Set the comment to the general status and Message of TASK
	 * @param title
	 */
	public void setTitle(final String title) {
		this.lblNumoffiles.setText(title);
	}
	
	public void setTimeRemaining() {
		// Reads the task id string through CtrlTaskId.fromString on every call and shows the
		// result immediately.
		this.lblTimeRemaining.setText(formatRemainingTime(AmznCDConstants.CtrlTaskId.fromString(this.taskId)));
	}
	
	/**
	 * Filled from the FileTransferManagerImpl singleton when the pane is built, since field
	 * initializers run before the constructor body.
	 */
	FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();

	/**
	 * Format the remaining time of a task.
	 * 
	 * @param taskId
	 * @return the string of the remaining time.
	 */
	private String formatRemainingTime(AmznCDConstants.CtrlTaskId taskId) {

		// Checked only when the JVM runs with assertions enabled.
		assert (null != taskId);

		long timeRemaining = fileTransferManager.getTimeRemaining(taskId);

		// The time is shown as the bare long value, with no unit or formatting.
		return (timeRemaining + "");
	}
}
