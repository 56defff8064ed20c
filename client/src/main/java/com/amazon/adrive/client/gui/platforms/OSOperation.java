package com.amazon.adrive.client.gui.platforms;

/*
 * Interface providing operations specific to an OS 
 */
public interface OSOperation {

	/**
	 * Initialize any resources
	 */
	public void initializeResources();
	
	/**
	 * Show local destination picker
	 * @param startLocation Start location for the picker
	 * @param title Title of the picker
	 * @return Selected destination
	 */
	public String showLocalDestinationPicker(String startLocation, String title);
	
	/**
	 * Show cloud picker
	 * @return cloud picker
	 */
	public Object showCloudPicker();
	
	/**
	 * Show the dialog to prompt for picking files and upload
	 * @param cloudPath cloud path where the file should be uploaded
	 */
	public void promptForUpload(String cloudPath);
}
