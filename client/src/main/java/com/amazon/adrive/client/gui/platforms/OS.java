package com.amazon.adrive.client.gui.platforms;

import com.amazon.adrive.client.gui.platforms.mac.MacOSOperation;
import com.amazon.adrive.client.gui.platforms.windows.WindowsOSOperation;
import com.amazon.adrive.client.i18n.LocaleResource;
import com.amazon.adrive.client.i18n.Strings;

import java.io.File;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

/*
 * Class to perform platform specific ops for Operating System
 */
public final class OS {

	/*
	 * Name of the app - for use in path names
	 */
	private static final String appPath = "Amazon Cloud Drive";

	private static final String propertiesLocation = "/resources/properties/";
	private static final String logConfigBaseName = "log4j.properties";

	// Set of supported OSes
	public enum SupportedOS {
		WIN("win"),
		MAC("mac");

		private final String name;

		SupportedOS(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	};

	// Instance of the operation class
	private static OSOperation operation = null;
	static {
		// Chosen once when the class loads, so every later call to getOSOperation returns the same
		// instance. Any OS that is not Mac, Linux included, gets the Windows implementation.
		if (isMac()) {
			operation = new MacOSOperation();
		} else {
			operation = new WindowsOSOperation();
		}
	}

	/**
	 * Check if this OS is mac
	 * 
	 * @return true if this is mac
	 */
	public static boolean isMac() {
		// Matching is case-insensitive and by substring, so "Mac OS X" and "mac" both count. A
		// missing os.name property would throw here.
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("mac") >= 0);
	}

	/**
	 * The two values cover every platform: anything not detected as Mac reports WIN, even when
	 * isWindows() is false.
	 */
	public static SupportedOS getOS() {
		if (isMac()) {
			return SupportedOS.MAC;
		} else {
			return SupportedOS.WIN;
		}
	}

	/**
	 * Check if this OS is windows
	 * 
	 * @return true if this is windows
	 */
	public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		return (os.indexOf("windows") >= 0);
	}

	/**
	 * Check if this OS is win XP
	 * 
	 * @return true if is is win XP
	 */
	public static boolean isXP() {
		String os = System.getProperty("os.name").toLowerCase();
		// Matched as a substring of the lowercased name, so "Windows XP" and longer names that
		// start with it both match.
		return (os.indexOf("windows xp") >= 0);
	}

	/**
	 * Get current user name
	 * 
	 * @return current user name
	 */
	public static String getCurrentUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * Get instance of the OS specific operation class
	 * 
	 * @return Instance of the OS specific operation class
	 */
	public static OSOperation getOSOperation() {
		return operation;
	}
	
	/**
	 * Configure logger on the platform
	 */
	public static void configurePlatformLogger() {
		URL configLocation;
		// Only a Windows os.name picks the Windows config; every other OS, not just macOS, loads
		// the osx file.
		if (isWindows()) {
			configLocation = OS.class.getResource(propertiesLocation + "windows." + logConfigBaseName);
		} else {
			configLocation = OS.class.getResource(propertiesLocation + "osx." + logConfigBaseName);
		}
		// The resource lookup gives null if the properties file is not on the classpath, so the
		// file must ship with the class.
		PropertyConfigurator.configure(configLocation);
	}
	
	public static String getDataPath() {
		StringBuilder path = new StringBuilder();
		if (isWindows()) {
			// On Windows data lives relative to the working directory, so the result depends on
			// where the process was started.
			path.append(".");
		} else {
			// A null HOME is appended as the text "null", giving a path like "null/Library/...".
			path.append(System.getenv("HOME"));
			path.append(File.separatorChar).append("Library")
				.append(File.separatorChar).append("Application Support")
				.append(File.separatorChar).append(appPath);
		}
		// The result always ends with a separator, so callers can append a file name directly,
		// e.g. ".\" followed by "settings".
		path.append(File.separatorChar);
		return path.toString();
	}
	
	public static String getDefaultDownloadDirectory() {
		StringBuilder path = new StringBuilder();
		if (isWindows()) {
			path.append(System.getenv("USERPROFILE"));
			// Only XP gets "My Documents"; on later Windows versions the folder sits directly
			// under USERPROFILE.
			if (isXP()) {
				path.append(File.separatorChar).append("My Documents");
			}
		} else {
			path.append(System.getenv("HOME"));
		}
		path.append(File.separatorChar)
			.append(LocaleResource.getLocaleResource(LocaleResource.Type.STRING).get(Strings.AWING_DOWNLOAD_DEFAULT_FOLDER));
		return path.toString();
	}

	/**
	 * Get path to the device properties properties
	 * @return path to the device properties properties
	 */
	public static String getDevicePropertiesPath() {
		// Yields "/resources/properties/windows.device.properties" or ".../osx.device.properties",
		// matching the names used for the log config.
		StringBuilder resourcePath = new StringBuilder(propertiesLocation);
		if (isWindows()) {
			resourcePath.append("windows");
		} else {
			resourcePath.append("osx");
		}
		resourcePath.append(".device.properties");
		return resourcePath.toString();
	}
}
