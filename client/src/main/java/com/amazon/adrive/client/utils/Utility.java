package com.amazon.adrive.client.utils;

import com.amazon.adrive.client.i18n.Images;
import com.amazon.adrive.client.i18n.LocaleResource;

import java.awt.Desktop;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Misc utility function
 *
 */
public final class Utility {
    private static Logger logger = LoggerFactory.getLogger(Utility.class);

    /**
     * Return the image icon of cloud
     * @return The image icon of cloud
     */
    public static Image getCloudIcon(){
	    return loadImage(
	    		LocaleResource.getLocaleResource(LocaleResource.Type.IMAGE).get(Images.AWING_APP_ICON_64));
    }

    /**
     * Load a image based on the path
     * @param path The path of image
     * @return Image of the input path
     */
    public static Image loadImage(String path) {
        URL url = Utility.class.getResource(path);
        Image image = null;
        // Returns null when the resource is not found. A path without a leading "/" is resolved
        // relative to this class's package.
        if (url != null) {
            image = Toolkit.getDefaultToolkit().getImage(url);
        }
        return image;
    }

	/**
	 * Get current timestamp
	 * @return current time in format MM-dd-yyyy hhmma
	 */
	public static String getCurrentTimestamp() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. "hh"
		// with "a" gives a 12-hour clock with an AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy hhmma");
		Date currentTime = new Date();
		return formatter.format(currentTime);
	}

	/**
	 * Open a URL in the desktop's browser
	 * @param link the URL to be opened
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */
	public static boolean launchUri(String link) throws URISyntaxException, IOException {
		Desktop desktop = Desktop.getDesktop();
		// Returns false when browsing is unsupported. A malformed link still throws
		// URISyntaxException.
		if (! desktop.isSupported(Desktop.Action.BROWSE)) {
			logger.error("Desktop doesn't support the browse action ");
			return false;
		}
		else {
			desktop.browse(new URI(link));
			return true;
		}
	}
	
	public static Icon getSystemFileIcon(String fileName) {
		int dotPos = fileName.lastIndexOf(".");
		if (dotPos < 0)
			return null;

		// The extension keeps its dot, so "a.txt" gives ".txt", which becomes the temp file
		// suffix. A name without a dot returns null.
		String ext = fileName.substring(dotPos, fileName.length());
		try {
			// The temp file exists only so the platform can report the icon for this extension. It
			// is deleted as soon as the icon is read.
			File file = File.createTempFile("icon", ext);
			FileSystemView view = FileSystemView.getFileSystemView();
			Icon icon = view.getSystemIcon(file);
			file.delete();
			return icon;
		} catch (IOException e) {
			logger.error("Cann't create a temp file to get the file iconz", e);
			return null;
		}
	}
	
	public static int getTextWidth(String str, FontMetrics fontMetrics) {
		return fontMetrics.stringWidth(str);
	}

	/**
	 * Closes each stream that was opened, ignoring failures to close
	 */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (null != stream) {
					stream.close();
				}
			} catch (IOException e) {
				logger.debug("Closing a stream failed", e);
			}
		}
	}
}
