/*
 * Builds and opens browser URLs adjusted to the user's marketplace. Links stored for the US
 * marketplace host are rewritten by getMarketUrlFromUsURL, which substitutes the host from
 * getMarketBaseUrl. That host is the configured marketplace when one is set and the user is logged
 * in, otherwise the localized link resource, otherwise the US host. launch hands the result to the
 * platform launcher and reports failure as false. Help links also get a market-specific node id
 * appended.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.i18n.Links;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Launches a preconfigured URL **/
public final class UrlLauncher{
	private static Logger logger = LoggerFactory.getLogger(UrlLauncher.class);
	/**
	 * Localized link table, used both for page links and as the fallback market host.
	 */
	private LocaleResource lnkResources = LocaleResource.getLocaleResource(LocaleResource.Type.LINK);

	/**
	 * Rewrites the host, then returns Utility.launchUri's result; it returns false when the URI
	 * syntax is invalid or opening it throws IOException.
	 */
	public boolean launch(final String usUrl){
		String url = getMarketUrlFromUsURL(usUrl);
		try {
			return Utility.launchUri(url);
		} catch (URISyntaxException e) {
			logger.error("Not an valid URI", e);
        } catch (IOException e) {
			logger.error("Cann't open this link", e);
		}
		
		return false;
	}
	
	public String getMarketBaseUrl(){
		AuthorizationManager authM = (AuthorizationManager)SingletonContainer.getInstance().get(Singleton.AUTHORIZATIONMANAGER);
		Configuration config = PropertyConfiguration.getInstance();
		// Configuration key holding the signed-in user's marketplace host.
		final String marketplaceAsUrl = "ADriveService.marketPlaceAsUrl";
		String userBaseUrl = config.getValue(marketplaceAsUrl);

		//if no marketplace is configured or the user isn't signed in, fall back to the localized link
		if(StringUtils.isBlank(userBaseUrl) || !authM.getState().equals(AuthorizationManager.State.LOGGED_IN) ) {
			userBaseUrl = lnkResources.get(Links.AWING_WWW_AMAZON_COM);
			if(StringUtils.isBlank(userBaseUrl)){
				userBaseUrl = "www.amazon.com";
			}
		}
		return userBaseUrl;
	}

	public String getMarketUrlFromUsURL(String usUrl){
		String marketBaseUrl = getMarketBaseUrl();
		logger.debug("marketUrl: " + marketBaseUrl);
		String url = usUrl; //default is US marketplace
		//If we have a MarketBase url, we replace the US marketplace url by the REAL amazon url
		if(!StringUtils.isBlank(marketBaseUrl)){
			url = usUrl.replace("www.amazon.com", marketBaseUrl);
		}
		return url;
	}
	
	/**
	 * Returns null when no authorization manager is registered or getLatestTos throws, so callers
	 * must handle null.
	 */
	public String getTOU(){
		AuthorizationManager authM = (AuthorizationManager)SingletonContainer.getInstance().get(Singleton.AUTHORIZATIONMANAGER);
		String TOU = null;
		if(authM != null) {
			try {
				TermsOfUse termsOfUse = authM.getLatestTos();
				TOU = termsOfUse.getUrl();
			} catch (Exception e) {
				logger.error("User doesn't sign in. Can't get TOU from user account. Try to get TOU from locale", e);
			}
		}
		return TOU;
	}
	
	/**
	 * Builds the attribution page on the current market host; returns null when no authorization
	 * manager is registered or building the URL throws.
	 */
	public String getTPL(){
		AuthorizationManager authM = (AuthorizationManager) SingletonContainer.getInstance().get(Singleton.AUTHORIZATIONMANAGER);
		String TPL = null;
		if(authM != null) {
			try {
				TPL = "http://" + getMarketBaseUrl() + "/gp/drive/attribution";
			} catch (Exception e) {
				logger.error("User doesn't sign in. Can't get TPL from user account. Try to get TPL from locale", e);
			}
		}
		return TPL;
	}

    /**
     * Keys must match getMarketBaseUrl's output exactly; a configured host written differently
     * finds no node id.
     */
    static Map<String,String> helpNodeIds = new HashMap<String,String>();

    static{
        helpNodeIds.put("www.amazon.com",    "200557340");
        helpNodeIds.put("www.amazon.co.uk",  "200896440");
        helpNodeIds.put("www.amazon.de",     "200896830");
        helpNodeIds.put("www.amazon.fr",     "200910950");
        helpNodeIds.put("www.amazon.jp",     "200954610");
        helpNodeIds.put("www.amazon.it",     "200911200");
        helpNodeIds.put("www.amazon.es",     "200911080");
    }
	
    private boolean openHelp(){
        String lnkBase = getMarketUrlFromUsURL(lnkResources.get(Links.AWING_ALLHELPTOPICS_LINK));
        String nodeId  = helpNodeIds.get(getMarketBaseUrl());
        // A host missing from the map appends nothing, which leaves the generic help-topics link.
        String lnkHelp = lnkBase + (nodeId == null ? "" : nodeId);
		logger.debug("open url: {}", lnkHelp);
		return launch(lnkHelp);
	}

	public boolean openPage(final Links lnk){
		// Only the help-topics link is handled specially; every other link is looked up in the
		// localized table and rewritten for the market.
		switch(lnk){
		case AWING_ALLHELPTOPICS_LINK:
			return openHelp();
		default:
			String url = getMarketUrlFromUsURL(lnkResources.get(lnk));
			return launch(url);
        }
    }
    
    
    //launch a web page from the left side NavBar, parameter "path" is the subpath of the webpage
    public boolean openCloud(String path){
    	// The path is appended after the host rewrite, so the rewrite never alters it.
    	String lnkCloudPath= getMarketUrlFromUsURL(lnkResources.get(Links.AWING_CLOUD_DRIVE_WEBPAGE))+path;
    	return launch(lnkCloudPath);
    }
}
