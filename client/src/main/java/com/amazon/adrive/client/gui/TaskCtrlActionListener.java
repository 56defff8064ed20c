/*
 * Sends a control request for one task to a local HTTP service when an action fires. It builds a
 * localhost URL on a configured port carrying the action, a token and the task id. It then opens a
 * connection, writes an empty body and reads one response line, which it discards. A JButton
 * source is disabled for the duration of the request and re-enabled afterwards, even on failure.
 * The request runs on the caller's thread, which for a button click is the Swing event thread.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TaskCtrlActionListener implements ActionListener
{
	private static final Logger logger= LoggerFactory.getLogger(TaskCtrlActionListener.class);

	protected String action= null;
	protected String taskId= null;

	/**
	 * Both values are lowercased once here, so a null argument throws NullPointerException at
	 * construction.
	 */
	public TaskCtrlActionListener(String action,String taskId)
	{
		this.action= action.toLowerCase();
		this.taskId= taskId.toLowerCase();
	}

	public void actionPerformed(ActionEvent evt)
	{
		// Send a POST message to a specified HTTP service
		JButton button= null;
		OutputStreamWriter wr= null;
		BufferedReader rd= null;
		try
		{
			// Only JButton sources are disabled; other sources are left untouched.
			if(evt.getSource() instanceof JButton)
			{
				button= (JButton)evt.getSource();
				button.setEnabled(false);
			}

			logger.info("Performing action {} on {}", action, taskId);

			StringBuilder builder= new StringBuilder();
			builder.append("http://").append("localhost").append(":");
			builder.append(AmznCDConstants.CD_LS_PORT).append("/").append(AmznCDConstants.STR_CD_LS_CTRL);
			builder.append("?").append(AmznCDConstants.STR_CD_LS_ACTION).append("=").append(action);
			// The current user name is passed as the token, URL encoded.
			builder.append("&").append(AmznCDConstants.STR_TOKEN).append("=").append(URLEncoder.encode(OS.getCurrentUserName(), "UTF-8"));
			// Action and task id go into the query unencoded, unlike the token.
			builder.append("&").append(AmznCDConstants.STR_CD_LS_TASK_ID).append("=").append(taskId);
			URL url= new URL(builder.toString());
			logger.debug("Action URL: {}", url.toString());
			URLConnection conn= url.openConnection();
			// Enabling output makes the HTTP connection send a POST; the body written below is
			// empty.
			conn.setDoOutput(true);
			wr= new OutputStreamWriter(conn.getOutputStream());
			wr.flush();
			wr.close();

			// Read the response
			InputStreamReader sReader= new InputStreamReader(conn.getInputStream());
			rd= new BufferedReader(sReader);
			// Reading the response is what completes the exchange; the first line is read and
			// ignored.
			rd.readLine();
			sReader.close();
			rd.close();

		}
		catch(MalformedURLException e)
		{
			logger.warn("Malformed URL", e);
		}
		catch(IOException e)
		{
			logger.warn("IOException", e);
		}
		finally
		{
			// Closes any stream an exception left open, then re-enables and refocuses the button
			// whether the request succeeded or not.
			Utility.closeQuietly(wr, rd);
			if(null != button)
			{
				button.setEnabled(true);
				button.requestFocusInWindow();
			}
		}
	}
}
