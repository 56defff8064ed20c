/*
 * Supplies the Mac versions of the platform operations. A native AWT file dialog, switched into
 * folder mode, picks a local destination. Upload prompting opens no chooser here; it is handed off
 * as a window message to the postman worker taken from the singleton container. Cloud picking
 * returns null.
 */
package com.amazon.adrive.client.gui.platforms.mac;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OSOperation;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.WindowMessage;

import java.awt.FileDialog;

import javax.swing.JFrame;

/*
 * Mac specific operations
 */
public class MacOSOperation implements OSOperation {

	/* (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#initializeResources()
	 */
	@Override
	public void initializeResources() {
	}

	/* (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#showLocalDestinationPicker(java.lang.String, java.lang.String)
	 */
	@Override
	public String showLocalDestinationPicker(String startLocation, String title) {
		JFrame frame = new JFrame();
		// This Apple system property makes the AWT FileDialog pick folders instead of files, so it
		// must be set before the dialog is shown.
		System.setProperty("apple.awt.fileDialogForDirectories", "true");
		FileDialog folderPicker = new FileDialog(frame, title, FileDialog.LOAD);
		folderPicker.setDirectory(startLocation);
		// setVisible blocks until the modal dialog closes, so getFile below reads the user's
		// finished choice.
		folderPicker.setVisible(true);
		frame.toFront();
		String file = folderPicker.getFile();
		frame.dispose();
		// Cancelling leaves getFile null. Otherwise the directory string and the chosen name are
		// joined with no separator added here.
		if (file == null) {
			return null;
		}
		return folderPicker.getDirectory() + file;
	}

	/* (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#showCloudPicker()
	 */
	@Override
	public Object showCloudPicker() {
		return null;
	}
	
	/**
	 * Volatile, so a value written by setDestinationFolder on one thread is seen by readers on
	 * other threads.
	 */
	public volatile static String destinationFolder = null;
	
	public static void setDestinationFolder(String destFolder) {
		destinationFolder = destFolder;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#promptForUpload(java.lang.String)
	 */
	public void promptForUpload(String cloudPath) {
		Postman postman = (Postman)SingletonContainer.getInstance().get(Singleton.POSTMANWORKER);
		// Sends a maximum-priority Show message for the upload picker window, with the cloud path
		// under the cloud path key. If nothing is registered under POSTMANWORKER, get returns null
		// and this call throws NullPointerException.
		postman.sendMessage(new WindowMessage(Message.Priority.MAX, WindowMessage.Type.UPLOADPICKER, WindowMessage.Event.Show, AmznCDConstants.STR_CD_LS_CLOUD_PATH, cloudPath));
	}
}
