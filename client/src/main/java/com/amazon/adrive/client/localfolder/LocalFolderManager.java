package com.amazon.adrive.client.localfolder;

/**
 * Interface for managing local folders
 */
public interface LocalFolderManager {

	/**
	 * Return the default download folder
	 * @return the default download folder
	 */
	public String getDefaultSaveToFolder();
	
	/**
	 * Return the last used folder
	 * @return last used folder
	 */
	public String getLastSaveToFolder();

	/**
	 * Set the current save to destination
	 * @param saveTo location where to save the files
	 */
	public void setSaveToFolder(String saveTo);
	
	/**
	 * Prompt (if needed) user to get the save location
	 * @return default save to location
	 */
	public String getSaveToFolder();
	
	/**
	 * Clean all settings and restore to defaults
	 */
	public void cleanSettings();

	/**
	 * Prompt user for selecting a folder where files can be downloaded
	 * @return path to folder where files can be downloaded
	 */
	public String doPromptSaveToFolder();
}
