package com.amazon.adrive.client.auth;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.LoginFormImpl;
import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.worker.QueryWorker;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.http.CloudDriveHttpClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthorizationManager {
	// The authorization states
	public enum State {
		LOGGED_IN("logged_in"), LOGGED_OUT("logged_out"), LOGGING_IN(
				"logging_in"), LOGGING_OUT("logging_out");

		State(String val) {
			this.value = val;
		}

		final String value;

		public String toString() {
			return this.value;
		}
	};

	// The current authorization manager state
	private volatile State state = State.LOGGED_OUT;

	// The cache of the user's credentials
	private final Preferences prefs = Preferences
			.userNodeForPackage(AuthorizationManager.class);

	// The configuration of the device
	private final java.util.Properties config = new java.util.Properties();

	// Object holding device token and key
	private AuthClient.AuthTokenObject adpToken = null;

	// Storage information
	private final DeviceId devId;
	private final String devName;
	private final Credentials creds;

	private volatile CloudDriveClient cloudDriveClient = null;

	private final Object lock = new Object();

	private String rootObjectId = null;

	/**
	 * Holder idiom: the manager is built lazily on first getInstance call, and a constructor
	 * failure surfaces as ExceptionInInitializerError.
	 */
	private static class AuthorizationManagerHolder {
		private static final AuthorizationManager instance;
		static {
			try {
				instance = new AuthorizationManager();
			} catch (Exception e) {
				logger.warn(e.toString());
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	public static AuthorizationManager getInstance() {
		return AuthorizationManagerHolder.instance;
	}

	/**
	 * Loads the device properties resource and derives the device identity; throws IOException if
	 * the resource cannot be read.
	 */
	private AuthorizationManager() throws IOException {
		try (InputStream in = AuthorizationManager.class.getResourceAsStream(OS.getDevicePropertiesPath())) {
			config.load(in);
		}

		// The serial number is generated once and kept in preferences, so the device keeps the
		// same identity across runs.
		String generatedDSN = prefs.get("generatedDSN", null);
		if (generatedDSN == null) {
			generatedDSN = UUID.randomUUID().toString();
			// Dashes are stripped, leaving a 32-character hex string.
			generatedDSN = generatedDSN.replace("-", "");
			prefs.put("generatedDSN", generatedDSN);
		}

		devId = new DeviceId(config.getProperty("device.type"), generatedDSN);

		StringBuilder devNameBuilder = new StringBuilder();
		// Device name is the configured base name, a space, then the serial number.
		devNameBuilder.append(config.getProperty("device.basename"))
				.append(" ").append(devId.getDeviceSerialNumber());
		devName = devNameBuilder.toString();

		creds = new AccountCredentials("", "", devId.getDeviceType(),
				devId.getDeviceSerialNumber(), devName);

		logger.debug("Device information:");
		logger.debug("\t  Name: {}", devName);
		logger.debug("\t  Type: {}", devId.getDeviceType());
		logger.debug("\tSerial: {}", devId.getDeviceSerialNumber());
	}

	private Credentials getCredentials() {
		return creds;
	}

	public void setCloudDriveClient(CloudDriveClient client) {
		this.cloudDriveClient = client;
	}

	// Sets the internal manager state and raises an event
	private void setState(State state) {
		// The state is written before listeners run, so getState already reports the new value
		// inside a callback.
		this.state = state;

		AuthorizationEvent authorizationEvent = new AuthorizationEvent(this,
				this.state.toString());
		logger.debug("Enter setState. State = {}", state.toString());

		// TODO implement handling of login/logout errors
		switch (this.state) {
		case LOGGING_IN:
			for (AuthorizationEventListener listener : listeners)
				listener.beforeLogin(authorizationEvent);
			break;
		case LOGGED_IN:
			for (AuthorizationEventListener listener : listeners)
				listener.afterLogin(authorizationEvent);
			break;
		case LOGGING_OUT:
			for (AuthorizationEventListener listener : listeners)
				listener.beforeLogout(authorizationEvent);
			break;
		case LOGGED_OUT:
			for (AuthorizationEventListener listener : listeners)
				listener.afterLogout(authorizationEvent);
			break;
		}

		logger.debug("Out of setState. State = {}", state.toString());
	}

	public State getState() {
		return state;
	}

	// Prompts user for authorization
	private void prompt() throws LoginForm.LoginCancelledException
	{
		LoginForm loginForm = null;
		try {
			// Create an instance of the login form and prompt for user
			// credentials
			Constructor<?> constructorMethod = loginFormClass.getConstructor(DeviceId.class, String.class);
			// The form class is set through setLoginForm and must have a public constructor taking
			// (DeviceId, String).
			constructorMethod.setAccessible(true);
			loginForm = (LoginForm) constructorMethod.newInstance(devId, devName);
		} catch (Exception e) {

			logger.error("Can't create an instance of the LoginForm", e);
			// Any failure to build the form is reported as a cancelled login, so logIn resets to
			// logged out.
			throw new LoginForm.LoginCancelledException(e.getMessage());
		}
		try {
			// Get the device token and private key
			adpToken = loginForm.getAuthToken();

			// The client must be rebuilt with the new token before the cached endpoints are
			// cleared and storage is queried.
			updateCloudDriveClient(); // Need to create the instance

			cloudDriveClient.clearCachedEndpoints();

			// Update the storage cache
			QueryWorker qworker = (QueryWorker) SingletonContainer
					.getInstance().get(Singleton.QUERYWORKER);
			if (qworker != null)
				qworker.updateStorageCacheSync(cloudDriveClient);

			// Save the user credentials if requested
			if (loginForm.rememberCredentials()) {
				prefs.put("DeviceToken", adpToken.mDeviceToken);
				prefs.put("Key", adpToken.mPrivateKey);
				try {
					prefs.flush();
				} catch (BackingStoreException e) {
					// ignore if save fails
					logger.error("Save credentials error", e);
				}
			}
		} catch (LoginForm.LoginCancelledException e) {
			throw e;
		} finally {
			// The form is hidden on every exit path, including cancellation.
			loginForm.hideLoginForm();
			Runtime.getRuntime().gc();
		}
	}

	// Gets the user authorization
	public void logIn() throws LoginForm.LoginCancelledException {
		logger.debug("Enter logIn. State = {}", state.toString());
		synchronized (lock) {
			// Only a logged-out manager starts a login; calls in any other state return without
			// effect.
			if (!(State.LOGGED_OUT == state)) {
				// Nothing to do in this case
				return;
			}

			setState(State.LOGGING_IN);

			boolean autoLoggedIn = false;
			// Loops only on network failures, retrying every second with no limit; a false result
			// from stored credentials falls through to the prompt.
			while (!autoLoggedIn) {
				// Try to log in automatically using stored credentials
				try {
					autoLoggedIn = autoLogin();
					logger.info("Auto login: {}", Boolean.toString(autoLoggedIn));
				} catch (NetworkException e) {
					logger.error("Network disconnection caused the autologin retry", e);
					try {
						Thread.sleep(1_000);
					} catch (InterruptedException e1) {
						logger.debug("Retry login has been interrupted", e1);
						// The interrupt flag is restored, but the loop still retries.
						Thread.currentThread().interrupt();
					}
					continue;
				}
				break;
			}

			if (!autoLoggedIn) {
				// If unsuccessful, then prompt the user for credentials
				try {
					prompt();
				} catch (LoginForm.LoginCancelledException e) {
					invalidateToken();
					// Stored credentials are wiped so the next attempt does not reuse them.
					setState(State.LOGGED_OUT);

					throw e;
				}
			}

			// Check user acceptance of the TOS
			try {
				// TOS failures also wipe credentials and return to logged out, so LOGGED_IN is
				// only set after the TOS is settled.
				checkTos();
			} catch (CloudDriveException e) {
				invalidateToken();
				setState(State.LOGGED_OUT);

				logger.error("CloudDriveException", e);

				throw new LoginForm.LoginCancelledException(e.getMessage());
			} catch (LoginForm.LoginCancelledException e) {
				throw e;
			} catch (InterruptedException e) {
				logger.info("Interrupted", e);
				// An interrupt during the TOS check still ends in LOGGED_IN.
				Thread.currentThread().interrupt();
			}

			setState(State.LOGGED_IN);
		}
		logger.debug("Out of login: State {}", state.toString());
	}

	// Ensures the user has accepted the TOS, creating the account
	// first if it does not exist yet
	protected void checkTos() throws CloudDriveException, LoginForm.LoginCancelledException, InterruptedException
	{
		// The root object id keys the stored TOS version, so acceptance is remembered per account
		// root.
		String rootObjectId = null;
		try {
			rootObjectId = getRootObjectIdForTos();
		} catch (CloudDriveException e) {
			// A missing account is the only error handled here: the user must accept the TOS
			// before the account is created.
			if (e instanceof AccountNotFoundException)
			{
				// Create a new account
				logger.info("Account not found, creating");

				String acceptedTos = tosPrompt();
				if (acceptedTos == null) {
					// User didn't accept
					invalidateToken();
					setState(State.LOGGED_OUT);
					logger.info("TOS not accepted");
					throw new LoginForm.LoginCancelledException(
							"TOS not accepted");
				}
				getCloudDriveClient().createAccount("", acceptedTos);
				// The storage cache was read in prompt() before the account existed
				QueryWorker qworker = (QueryWorker) SingletonContainer.getInstance().get(Singleton.QUERYWORKER);
				if (qworker != null)
					qworker.updateStorageCacheSync(cloudDriveClient);
				rootObjectId = getRootObjectIdForTos();
				prefs.put("TOSVer_" + rootObjectId, acceptedTos);

			} 
			else
			{
				throw e;
			}
		}
		// Only ask for the TOS when no accepted version is stored for this root
		if (prefs.get("TOSVer_" + rootObjectId, null) == null) {
				// The version the service already has on record is preferred, and the user is
				// prompted only when none exists.
				String acceptedTos = getAcceptedTOSVersion();
				if (acceptedTos == null) {
					acceptedTos = tosPrompt();
				}

				if (acceptedTos == null) {
					// User didn't accept
					invalidateToken();
					setState(State.LOGGED_OUT);
					logger.info("TOS not accepted");
					throw new LoginForm.LoginCancelledException(
							"TOS not accepted");
				}

				cloudDriveClient.acceptTermsOfUse("", acceptedTos);
				prefs.put("TOSVer_" + rootObjectId, acceptedTos);
		}
	}

	public void forceReloginInThread() {
		// Runs on a new thread so the caller is not blocked by the login form; a cancelled relogin
		// is ignored.
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					// Relogin happens only when someone is logged in or logging in.
					if (!(state == State.LOGGED_OUT || state == State.LOGGING_OUT)) {
						logOut();
						try {
							logIn();
						} catch (LoginForm.LoginCancelledException e) {
						}
					}
				}
			}
		}).start();
	}

	protected TOSForm getTOSForm(String tosLocation) {
		return new TOSFormImpl(tosLocation);
	}

	protected String getAcceptedTOSVersion() throws CloudDriveException, InterruptedException {
		String version = getCloudDriveClient().getAcceptedTermsOfUse("", null);

		// A "null" string means no accepted version
		if (version.equals("null")) {
			version = null;
		}

		return version;
	}

	public TermsOfUse getLatestTos() throws CloudDriveException, InterruptedException {
		Configuration config = Configuration.getInstance();
		String marketUrl = config.getString("ADriveService.marketPlaceAsUrl."
				+ config.getMode());
		String marketId = config.getString("ADriveService.marketplaceId."
				+ config.getMode());
		// The returned terms keep the chosen version but point at the marketplace page built from
		// configuration.
		String tosUrl = "http://" + marketUrl + "/gp/drive/tou";

		// Get latest TOS
		List<TermsOfUse> tosList = cloudDriveClient.getTermsOfUse("");
		// Keep only the terms of this marketplace
		List<TermsOfUse> marketplaceTosList = new LinkedList<TermsOfUse>();
		for (TermsOfUse tos : tosList) {
			if (tos.getMarketplaceId().equals(marketId)) {
				marketplaceTosList.add(tos);
			}
		}
		// Pick the latest version
		TermsOfUse latestTos = marketplaceTosList.get(0);
		for (TermsOfUse tos : marketplaceTosList) {
			// Versions are compared as strings, and the one comparing highest is kept.
			if (tos.getVersion().compareTo(latestTos.getVersion()) > 0) {
				latestTos = tos;
			}
		}
		// Point the terms at the marketplace TOS page
		return new TermsOfUse(latestTos.getVersion(),
				tosUrl, marketId);
	}

	/**
	 * Returns the accepted version, or null if the user declines.
	 */
	protected String tosPrompt() throws CloudDriveException, InterruptedException {
		String acceptedTos = null;
		TermsOfUse latestTos = getLatestTos();

		// Prompt the user to accept the TOS
		TOSForm tosPopup = getTOSForm(latestTos.getUrl());

		if (tosPopup.getAccepted()) {
			acceptedTos = latestTos.getVersion();
		}
		return acceptedTos;
	}

	// Logs the user out
	public void logOut() {
		synchronized (lock) {

			// Repeated or overlapping logouts do nothing.
			if (State.LOGGED_OUT == state || State.LOGGING_OUT == state) {
				return;
			}

			setState(State.LOGGING_OUT);

			invalidateToken();
			// Clearing the client forces it to be rebuilt with a fresh token on the next login.
			cloudDriveClient = null;

			setState(State.LOGGED_OUT);
		}
	}

	// Try to login using stored credentials
	private boolean autoLogin() throws NetworkException {
		String deviceToken = prefs.get("DeviceToken", "");
		String key = prefs.get("Key", "");

		// Blank values mean no stored credentials; invalidateToken writes empty strings rather
		// than removing the keys.
		if (StringUtils.isBlank(deviceToken) || StringUtils.isBlank(key)) {
			// Credentials aren't set
			adpToken = null;
			return false;
		}

		// Set the device and key token
		adpToken = new AuthClient.AuthTokenObject(deviceToken, key);
		updateCloudDriveClient();

		// Test the authorization by calling the service
		if (validateToken(cloudDriveClient)) {
			// Login successful
			return true;
		}

		// Failed so reset the token
		adpToken = null;
		return false;
	}

	// Ensure the user has a valid token by
	// calling the service
	private boolean validateToken(CloudDriveClient cloudDriveClient)
			throws NetworkException {
		ObjectInfo objectInfo = null;
		boolean success = false;

		try {
			// Any successful root lookup proves the token; it also caches the root id.
			objectInfo = AuthorizationManager.getInstance()
					.getCloudDriveClient()
					.getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS,
							new SimpleMonitor());
			rootObjectId = objectInfo.getObjectId();
			success = true;
		} catch (CloudDriveException e) {
			logger.error("The cloud exception", e);
			Throwable cause = e.getCause();
			// Only connection-level causes become NetworkException, which makes logIn retry; other
			// cloud errors just give false.
			if (cause instanceof HttpHostConnectException ||
					cause instanceof NoRouteToHostException ||
					cause instanceof UnknownHostException
			)
			{
				throw new NetworkException(cause);
			}
		} catch (InterruptedException e) {
			logger.debug("Interruption", e);
			Thread.currentThread().interrupt();
		}

		// Returns false on interruption too.
		return success;
	}

	private String getRootObjectIdForTos() throws CloudDriveException {
		try {
			ObjectInfo objectInfo = getCloudDriveClient().getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS, new SimpleMonitor());
			rootObjectId = objectInfo.getObjectId();
		} catch (InterruptedException e) {
			logger.error("Interruption", e);
			Thread.currentThread().interrupt();
		}
		return rootObjectId;
	}

	// Accessor for the root object ID
	public String getRootObjectId() {
		// Null unless logged in; the root id is then fetched on demand and cached.
		if (!state.equals(State.LOGGED_IN))
			return null;
		if (null == rootObjectId) {
			// get it first
			ObjectInfo objectInfo = null;

			try {
				objectInfo = AuthorizationManager.getInstance()
						.getCloudDriveClient()
						.getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS,
								new SimpleMonitor());
				rootObjectId = objectInfo.getObjectId();
			} catch (CloudDriveException e) {
				logger.error("The cloud exception", e);
			} catch (InterruptedException e) {
				logger.error("Interruption", e);
				Thread.currentThread().interrupt();
			}
		}
		return rootObjectId;
	}

	// Clears the stored credentials
	private void invalidateToken() {
		adpToken = null;
		// The cached root id belongs to the account, so it is cleared together with the token.
		rootObjectId = null;

		// Clear out the preferences when user logs out
		prefs.put("DeviceToken", "");
		prefs.put("Key", "");

		try {
			prefs.flush();

		} catch (BackingStoreException e) {
			// ignore if save fails
			logger.error("Preference stores fails.", e);
		}
	}

	public void invalidateTos() {
		// The root id is read before logging out, which makes getRootObjectId return null.
		String tosKey = "TOSVer_" + getRootObjectId();
		logOut();

		prefs.remove(tosKey);
	}

	private void updateCloudDriveClient() {
		// The client is replaced rather than updated, so holders of the old client keep the old
		// token.
		cloudDriveClient = new CloudDriveHttpClient(getCredentials(), adpToken);
	}

	public CloudDriveClient getCloudDriveClient() {
		synchronized (lock) {
			return cloudDriveClient;
		}
	}

	private Class<?> loginFormClass = LoginFormImpl.class;
	
	public void setLoginForm(Class<?> loginFormClass) {
		this.loginFormClass = loginFormClass;
	}
	
	// Listener section
	// Manage notifications about authorization events
	// using the listener pattern
	private final List<AuthorizationEventListener> listeners = Collections
			.synchronizedList(new LinkedList<AuthorizationEventListener>());

	public void addAuthorizationEventListener(
			AuthorizationEventListener loginActionListener) {
		listeners.add(loginActionListener);
	}

	public void removeAuthorizationEventListener(
			AuthorizationEventListener loginActionListener) {
		listeners.remove(loginActionListener);
	}

	private static final Logger logger = LoggerFactory
			.getLogger(AuthorizationManager.class);
}
