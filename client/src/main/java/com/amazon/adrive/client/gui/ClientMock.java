/*
 * Background thread that polls the local service for transfer status and shows or hides the status
 * frame accordingly. Each pass posts to the poll endpoint with the current user name as the token
 * and reads a single response line. It opens the frame when that line reports new work and hides
 * it three seconds after the line reports all transfers completed. The loop repeats until the
 * thread is interrupted, then hides the frame. getInstance hands out one shared instance.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
/**
 * Still looking for a use of this class.
 *
 */
public class ClientMock extends Thread {
    static Logger logger = LoggerFactory.getLogger(ClientMock.class);

    static ClientMock instance = null;

    protected ClientMock() {
    };

    /**
     * Synchronized so that concurrent first calls create only one instance; the thread is not
     * started here.
     */
    public static synchronized ClientMock getInstance() {
        if (null == instance) {
            instance = new ClientMock();
        }
        return instance;
    }

    public void run() {
        while (true) {
            URL url = null;
            OutputStreamWriter wr = null;
            BufferedReader rd = null;
            // The poll URL is rebuilt on each pass, with the user name URL-encoded as UTF-8 so
            // that characters such as a space (which becomes "+") survive in the query string.
            try {
                // TODO: url can be cached.
                url = new URL(AmznCDConstants.CD_LS_URL + AmznCDConstants.STR_CD_LS_POLL + "?" + AmznCDConstants.STR_TOKEN + "="
                        + URLEncoder.encode(OS.getCurrentUserName(), "UTF-8"));
                URLConnection conn = url.openConnection();
                // With doOutput set, opening the output stream turns the HTTP request into a POST,
                // sent with an empty body once the writer is flushed and closed.
                conn.setDoOutput(true);
                wr = new OutputStreamWriter(conn.getOutputStream());
                wr.flush();
                wr.close();

                // Get the response
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                /* this should be the only one string right now! */
                line = rd.readLine();
                rd.close();

                logger.info("taskStatus: " + line);
                if (null != line) {
                    if (line.indexOf("New") > 0) {
                        JStatusFrame.getInstance().setVisible(true);
                    }
                    // The three-second pause keeps the frame on screen briefly after completion is
                    // reported, before it is hidden.
                    if (line.indexOf("all") > 0 && line.indexOf("completed") > 0) {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            logger.warn("Sleep interrupted", e);
                            // Restored so the loop below sees the shutdown request.
                            interrupt();
                        }
                        JStatusFrame.getInstance().setVisible(false);
                    }
                }

                wr.close();
                rd.close();
            } catch (MalformedURLException malFEx) {
                logger.error("URL MalFormat, ", malFEx);
            } catch (IOException e) {
                logger.warn("Http IO exception: ", e);
            } finally {
                // Runs on every path, including exceptions, so the streams are released before the
                // next poll.
                Utility.closeQuietly(wr, rd);
            }

            // Checked only between passes, so a shutdown takes effect after the current request
            // finishes or fails.
            if (isInterrupted()) {
                break;
            }
        }
        JStatusFrame.getInstance().setVisible(false);
    }

    /**
     * Keeps calling interrupt until the flag reads as set; run then leaves its loop at the next
     * check and hides the frame.
     */
    public void shutdown() {
        while (!isInterrupted()) {
            interrupt();
        }
    }

}
