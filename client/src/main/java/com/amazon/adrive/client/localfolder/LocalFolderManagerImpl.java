/*
 * Stores the download destination folder in the per-user Preferences node for this package,
 * falling back to the OS default download directory. getSaveToFolder returns the stored folder
 * when it exists on disk; otherwise it prompts through the platform picker, which saves any chosen
 * folder back.
 */
package com.amazon.adrive.client.localfolder;

import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Manager class for managing local folders
 */
public final class LocalFolderManagerImpl implements LocalFolderManager {

	private final String DOWNLOAD_DESTINATION_PREF = "Download destination";
	private final Preferences prefs = Preferences.userNodeForPackage(LocalFolderManagerImpl.class);
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still share one
	 * instance.
	 */
	private static LocalFolderManagerImpl instance = null;
	
	/*
	 * Singleton
	 */
	private LocalFolderManagerImpl() {
	}
	
	/**
	 * Get instance of LocalFolderManager
	 * @return instance of LocalFolderManager
	 */
	public synchronized static LocalFolderManager getInstance() {
		if (instance == null) {
			instance = new LocalFolderManagerImpl();
		}
		return instance;
	}
	
	public synchronized String getDefaultSaveToFolder() {
		return OS.getDefaultDownloadDirectory();
	}
	
	@Override
	public synchronized String getSaveToFolder() {
		String dest = getLastSaveToFolder();
		// A folder that has been deleted, or a default that was never created, leads to a prompt;
		// the result is null if the user cancels.
		if(!new File(dest).exists()) {
			dest = doPromptSaveToFolder();
		}		
		return dest;
	}

	@Override
	public String doPromptSaveToFolder() {
		String target = getLastSaveToFolder();
		// The picker opens at the stored folder if it still exists, and otherwise at the OS
		// default.
		if(!new File(target).exists()) {
			target = getDefaultSaveToFolder();
		}
		target = OS.getOSOperation().showLocalDestinationPicker(target, LocaleResource.getLocaleResource(LocaleResource.Type.STRING).get(Strings.AWING_DOWNLOAD_DIALOG_TITLE));
		// On cancel the stored preference is left unchanged and null is returned.
		if (target != null) {
			setSaveToFolder(target);
		}
		return target;
	}
	
	public synchronized void setSaveToFolder(String saveTo) {
		prefs.put(DOWNLOAD_DESTINATION_PREF, saveTo);
	}

	public synchronized String getLastSaveToFolder() {
		// When nothing is stored, the OS default is computed on each read and not written to the
		// preferences.
		return prefs.get(DOWNLOAD_DESTINATION_PREF, getDefaultSaveToFolder());
	}

	public synchronized void cleanSettings() {
		prefs.remove(DOWNLOAD_DESTINATION_PREF);
	}
}
