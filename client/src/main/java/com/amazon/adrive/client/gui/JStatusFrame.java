/*
 * A deprecated singleton window with one progress pane for uploads and one for downloads, plus
 * Pause, Resume and Cancel buttons that act on "all" tasks. A background StatusQuerier thread
 * polls the local service's progress query in a loop. It parses each reply into TaskInfo objects
 * and stores them in the synchronized taskStatus map by task id. Every second a Swing Timer reads
 * the "upload" and "download" entries and pushes them into the panes through updateTaskStatus.
 * Activating the window restarts polling through startUpdate, and closing it stops polling through
 * stopUpdate.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.utils.Utility;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SpringLayout;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class JStatusFrame extends JFrame {
	private static final Logger logger = LoggerFactory.getLogger(JStatusFrame.class);

	/**
	 * Typed as JFrame and created lazily; after the window is disposed this field still holds the
	 * same instance.
	 */
	private static JFrame selfInstance = null;

	/**
	 * Synchronized so that two threads calling at once cannot each build a frame.
	 */
	static public synchronized JFrame getInstance() {
		if (null == selfInstance) {
			selfInstance = new JStatusFrame();
		}
		return selfInstance;
	}

	private final JInfoPane infPaneUpload;
	private final JInfoPane infPaneDownload;
	/**
	 * These ids are joined into the taskid parameter of every poll request.
	 */
	List<String> updateTaskIds = new LinkedList<String>();
	/**
	 * Keys are the lowercase ids "upload" and "download", matching the task ids the frame looks up
	 * in taskStatus.
	 */
	Map<String, JInfoPane> progPanes = new HashMap<String, JInfoPane>();
	/**
	 * Synchronized because the querier thread writes it while the timer reads it on the event
	 * thread.
	 */
	Map<String, TaskInfo> taskStatus = Collections
			.synchronizedMap(new HashMap<String, TaskInfo>());
	/**
	 * This first instance is never started; the first startUpdate interrupts it and replaces it.
	 */
	StatusQuerier statusQuerier = new StatusQuerier();
	/**
	 * Created with no listener and zero delay; the constructor adds the listener and sets both
	 * delays to 1000 ms before starting the timer.
	 */
	private final Timer timer = new Timer(0, null);

	/**
	 * @wbp.parser.entryPoint
	 */
	private JStatusFrame() {

		timer.addActionListener(new StatusUpdater());
		timer.setDelay(1000);
		timer.setInitialDelay(1000);

		updateTaskIds.add("upload");
		updateTaskIds.add("download");
		// Placeholder entries make sure the timer finds an entry for each pane before the first
		// poll reply arrives.
		taskStatus.put("upload", new TaskInfo.Builder("upload").build());
		taskStatus.put("download", new TaskInfo.Builder("download").build());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent wEvt) {
				logger.debug("Close Progress Bar {}", wEvt.toString());
				stopUpdate();
			}

			// This fires each time the window regains focus, so every activation replaces the
			// polling thread.
			public void windowActivated(final WindowEvent wEvt) {
				logger.debug("Progress bar is activated. {}", wEvt.toString());
				startUpdate();
			}
		});

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setTitle("Amazon Cloud Drive");
		setResizable(false);
		setBounds(100, 100, 576, 240);
		setIconImage(Utility.getCloudIcon());

		SpringLayout springLayout = new SpringLayout();
		this.getContentPane().setLayout(springLayout);

		JButton btnPause = new JButton("Pause");
		springLayout.putConstraint(SpringLayout.WEST, btnPause, 40, SpringLayout.WEST, this.getContentPane());
		btnPause.setName("pause");
		btnPause.addActionListener(new TaskCtrlActionListener("pause", "all"));
		btnPause.setPreferredSize(new Dimension(120, 30));

		this.getContentPane().add(btnPause);

		JButton btnResume = new JButton("Resume");
		springLayout.putConstraint(SpringLayout.WEST, btnResume, 61, SpringLayout.EAST, btnPause);
		btnResume.addActionListener(new TaskCtrlActionListener("resume", "all"));
		btnResume.setName("resume");
		btnResume.setPreferredSize(new Dimension(120, 30));

		this.getContentPane().add(btnResume);

		JButton btnCancel = new JButton("Cancel");
		// Both edges of Cancel are tied to the right side of the content pane, placing it 38 px in
		// from that edge with a width of 126 px.
		springLayout.putConstraint(SpringLayout.WEST, btnCancel, -164, SpringLayout.EAST, this.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, btnCancel, -38, SpringLayout.EAST, this.getContentPane());
		btnCancel.addActionListener(new TaskCtrlActionListener("cancel", "all"));
		btnCancel.setName("cancel");
		btnCancel.setPreferredSize(new Dimension(120, 30));
		this.getContentPane().add(btnCancel);

		// The pane ids "Upload" and "Download" are capitalised, while the frame's own maps use
		// lowercase keys.
		this.infPaneUpload = new JInfoPane("Upload");
		springLayout.putConstraint(SpringLayout.SOUTH, btnCancel, -6, SpringLayout.NORTH, this.infPaneUpload);
		springLayout.putConstraint(SpringLayout.SOUTH, btnResume, -6, SpringLayout.NORTH, this.infPaneUpload);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPause, -6, SpringLayout.NORTH, this.infPaneUpload);
		springLayout.putConstraint(SpringLayout.NORTH, this.infPaneUpload, 46, SpringLayout.NORTH, 
				this.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, this.infPaneUpload, 10, SpringLayout.WEST, 
				this.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, this.infPaneUpload, -10, SpringLayout.EAST, 
				this.getContentPane());
		this.getContentPane().add(this.infPaneUpload);

		this.infPaneDownload = new JInfoPane("Download");
		springLayout.putConstraint(SpringLayout.SOUTH, this.infPaneUpload, -6, SpringLayout.NORTH, this.infPaneDownload);
		springLayout.putConstraint(SpringLayout.WEST, this.infPaneDownload, 10, SpringLayout.WEST,
				this.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, this.infPaneDownload, -10, SpringLayout.EAST,
				this.getContentPane());
		// The download pane starts 128 px from the top and fills to the bottom; the upload pane
		// ends 6 px above it.
		springLayout.putConstraint(SpringLayout.NORTH, this.infPaneDownload, 128, SpringLayout.NORTH,
				this.getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, this.infPaneDownload, 0, SpringLayout.SOUTH, this.getContentPane());

		this.getContentPane().add(this.infPaneDownload);
		progPanes.put("upload", infPaneUpload);
		progPanes.put("download", infPaneDownload);

		// Polling starts as soon as the singleton is built, before the window is shown.
		startUpdate();
	}

	/**
	 * @wbp.parser.entryPoint
	 */
	public synchronized void startUpdate() {
		timer.start();
		if (null != statusQuerier) {
			// Interrupting the old thread keeps one querier looping. The old thread finishes its
			// current request or sleep, then leaves its loop.
			statusQuerier.interrupt();
		}
		statusQuerier = new StatusQuerier();
		logger.debug("Start status query thread {}", statusQuerier.getId());
		statusQuerier.start();
	}

	public synchronized void stopUpdate() {
		timer.stop();
		// Interrupting only sets a flag; the thread ends at its next loop check, or at once if it
		// is sleeping.
		statusQuerier.interrupt();
	}

	/**
	 * Called on the event thread by StatusUpdater. Task ids with no pane are ignored.
	 */
	public void updateTaskStatus(final TaskInfo taskStatus) {

		String taskId = taskStatus.getTaskId();
		JInfoPane infoPane = progPanes.get(taskId);
		if (null != infoPane) {

			long completedBytes = taskStatus.getByteCount(TaskInfo.Status.FINISHED);
			long totalBytes = taskStatus.getTotalByteCount();
			// The percentage is computed in double and then truncated, for example 3,000,000 of
			// 12,000,000 bytes gives 25.
			int progress = (int) ((completedBytes) * 100.0 / totalBytes);
			infoPane.setProgress(progress);
			infoPane.setTimeRemaining();
			String sizeInfo = "";
			String unit = "B";
			int unitSize = 1;

			// Mac uses decimal size units, other platforms binary ones.
			if (OS.isMac()) {
				// For example, a total of 2,500,000 bytes picks MB with a divisor of 1,000,000
				// here. On other platforms it also picks MB, since 2,500,000 / 1,048,576 is 2.
				if (taskStatus.getTotalByteCount() / 1000000 > 0) {
					unitSize = 1000000;
					unit = "MB";
				} else if (taskStatus.getTotalByteCount() / 1000 > 0) {
					unitSize = 1000;
					unit = "KB";
				}
			} else {
				if (taskStatus.getTotalByteCount() / (1024 * 1024) > 0) {
					unitSize = (1024 * 1024);
					unit = "MB";
				} else if (taskStatus.getTotalByteCount() / 1024 > 0) {
					unitSize = 1024;
					unit = "KB";
				}
			}

			// The order is finished, errored, then total, each divided with integer truncation.
			// For example, on a Mac 1,500,000 / 0 / 2,500,000 bytes shows as "1/0/2MB".
			sizeInfo = (taskStatus.getByteCount(TaskInfo.Status.FINISHED) / unitSize) + "/"
					+ (taskStatus.getByteCount(TaskInfo.Status.ERRORED) / unitSize) + "/"
					+ (taskStatus.getTotalByteCount() / unitSize) + unit;
			infoPane.setSizeInfo(sizeInfo);
			StringBuilder sb = new StringBuilder();
			// Any id other than "upload" gets the download prefix.
			sb.append(taskId.equals("upload") ? "Uploading Files: " : "Download Files:");
			sb.append(" Completed: " + taskStatus.getFileCount(TaskInfo.Status.FINISHED));
			sb.append(" Error: " + taskStatus.getFileCount(TaskInfo.Status.ERRORED));
			sb.append(" Total: " + taskStatus.getTotalFileCount());
			infoPane.setTitle(sb.toString());
		}
	}

	/**
	 * Runs on the event thread through the Swing Timer, so the pane updates stay off the polling
	 * thread.
	 */
	private class StatusUpdater implements ActionListener {

		public void actionPerformed(final ActionEvent actEvt) {
			logger.debug("StatusBar is updating now");

			TaskInfo status;
			status = taskStatus.get("upload");
			logger.debug("Upload progress is updating: {}", TaskInfo.toJsonString(status));
			updateTaskStatus(status);

			status = taskStatus.get("download");
			logger.debug("Download progress is updating: {}", TaskInfo.toJsonString(status));
			updateTaskStatus(status);
		}
	}

	private class StatusQuerier extends Thread {

		URL url = null;
		Random rand = new Random();

		public void run() {
			logger.debug("Progress query thread {} starts.", this.getId());
			while (!isInterrupted()) {

				StringBuilder sb = new StringBuilder();
				// Each id is followed by a colon, giving "upload:download:" with a trailing colon.
				for (String taskid : updateTaskIds) {
					sb.append(taskid + ":");
				}

				try {
					// The current user name is URL-encoded as UTF-8 for the token parameter; the
					// taskid string is appended as it is.
					this.url = new URL(AmznCDConstants.CD_LS_URL + "query?action=progress&token="
							+ URLEncoder.encode(OS.getCurrentUserName(), "UTF-8") + "&taskid=" + sb.toString());
				} catch (MalformedURLException | UnsupportedEncodingException malFEx) {
					logger.error("Malformed URL {}", malFEx.getMessage());
				}
				String status = null;
				OutputStreamWriter wr = null;
				BufferedReader rd = null;
				try {
					URLConnection conn = this.url.openConnection();
					// On an HTTP connection, enabling output turns the request into a POST, here
					// sent with an empty body.
					conn.setDoOutput(true);
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.flush();
					InputStreamReader sReader = new InputStreamReader(conn.getInputStream());
					rd = new BufferedReader(sReader);
					// Only the first line of the reply is read; it is expected to hold the whole
					// JSON list.
					status = rd.readLine();
					logger.debug("{} get taskStatus: {}", this.getId(), status);
					wr.close();
					sReader.close();
					rd.close();
				} catch (IOException e) {
					logger.error("Http IO exception ", e);
				} finally {
					Utility.closeQuietly(wr, rd);
				}
				// After a failed request the status stays null, so the map keeps its last values
				// and the panes show the last known numbers.
				if (status != null) {
					this.process(status);
				}
				try {
					// Each loop waits a random 0 to 1499 ms. An interrupt during the sleep sets
					// the flag again so the while test ends the loop.
					Thread.sleep(rand.nextInt(1500));
				} catch (InterruptedException e) {
					logger.warn("Thread {}, InterruptedException", this.getId());
					Thread.currentThread().interrupt();
				}
			}
			logger.debug("Progress query thread {} ends.", this.getId());
		}

		protected void process(final String statusString) {
			logger.debug("Process List: {}", statusString);
			// Each reply entry replaces the stored value for its task id. Ids missing from the
			// reply keep their old value. Ids other than upload and download are stored but never
			// shown.
			List<TaskInfo> taskStatusList = TaskInfo.jsonString2List(statusString);
			for (int i = 0; i < taskStatusList.size(); i++) {
				taskStatus.put(taskStatusList.get(i).getTaskId(), taskStatusList.get(i));
			}
		}
	}
}
