/*
 * Implements the platform operations for Windows with Swing choosers. A folder chooser returns the
 * local download destination. Upload prompting shows a multi-select chooser for files and folders
 * and turns the chosen absolute paths into a JSON array with Jackson. It then passes that array
 * and the cloud path to the file transfer worker from the singleton container, on a new thread.
 * Cloud picking returns null.
 */
package com.amazon.adrive.client.gui.platforms.windows;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.JCloudFolderChooser;
import com.amazon.adrive.client.gui.platforms.OSOperation;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.adrive.client.worker.FileTransferWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsOSOperation implements OSOperation {

	private static final Logger logger = LoggerFactory.getLogger(WindowsOSOperation.class);
	/**
	 * The string resource is fetched once, when the class is initialized, and supplies the upload
	 * button and dialog titles.
	 */
	private static final LocaleResource strResource = LocaleResource.getLocaleResource(LocaleResource.Type.STRING);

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
	public String showLocalDestinationPicker(final String startLocation, final String title) {
		JFileChooser folderChooser = new JCloudFolderChooser(startLocation);
		folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		folderChooser.setDialogTitle(title);

		// A null parent leaves the dialog with no owner frame, and showSaveDialog blocks until it
		// closes. Only APPROVE_OPTION yields a path; a cancel or an error returns null, as the Mac
		// picker does.
		int retVal = folderChooser.showSaveDialog(null);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			return folderChooser.getSelectedFile().getAbsolutePath();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#promptForUpload(java.lang.String)
	 */
	@Override
	public void promptForUpload(final String cloudPath) {
		/*
		 * Show swing based file chooser dialog
		 */
		final List<String> result = new ArrayList<String>();
		// The hidden frame serves only as the dialog's owner so the chooser carries the cloud
		// icon. It is disposed as soon as showDialog returns.
		JFrame iconFrame = new JFrame();
		iconFrame.setIconImage(Utility.getCloudIcon());
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setApproveButtonText(strResource.get(Strings.AWING_BTN_TITLE_UPLOAD));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setDialogTitle(strResource.get(Strings.AWING_UPLOAD_DIALOG_TITLE));
		// The null approve text keeps the label already set by setApproveButtonText.
		int retVal = fileChooser.showDialog(iconFrame, null);
		iconFrame.dispose();
		if (retVal == JFileChooser.APPROVE_OPTION) {
			// Each selected entry becomes its absolute path. For example, choosing C:\a.txt and
			// the folder C:\docs serializes to ["C:\\a.txt","C:\\docs"], because JSON escapes
			// backslashes.
			File[] selection = fileChooser.getSelectedFiles();
			for(File f: selection) {
				result.add(f.getAbsolutePath());
			}
			/*
			 * Send it off for upload
			 */
			String jsonString = null;
			ObjectMapper mapper = new ObjectMapper();
			try {
				jsonString = mapper.writeValueAsString(result);
			} catch (Exception e) {
				// If serialization fails, nothing is uploaded and the failure is only logged.
				logger.error("Exception parsing selection", e);
				return;
			}
			/*
			 * Build the parameters to call file transfer worker
			 */
			final Map<String, String> parameters = new HashMap<String, String>();
			// The worker receives the upload action, the cloud target folder, and the JSON list of
			// local paths as plain string parameters.
			parameters.put(AmznCDConstants.STR_CD_LS_ACTION, AmznCDConstants.STR_CD_LS_FT_UPLOAD);
			parameters.put(AmznCDConstants.STR_CD_LS_CLOUD_PATH, cloudPath);
			parameters.put(AmznCDConstants.STR_CD_LS_LOCAL_PATH, jsonString);
			// The transfer runs on a fresh thread, so this method returns without waiting. The
			// worker is looked up inside that thread, so it must be registered by the time the
			// thread runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					((FileTransferWorker)SingletonContainer.getInstance().get(Singleton.FILETRANSFERWORKER)).process(parameters);
				}
			}).start();
		} else {
			// A cancelled dialog sends nothing to the worker.
			logger.info("Selection cancelled");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.amazon.adrive.client.gui.platforms.OSOperation#showCloudPicker()
	 */
	@Override
	public Object showCloudPicker() {
		return null;
	}
}
