/*
 * Downloads a selection of cloud objects. The task id carries a JSON selection, and parseSelection
 * turns it into object ids. Those ids come either straight from its inclusion list or from running
 * its query through the client's metadata select, minus excluded ids. run looks up each id and
 * skips hidden, pending or unresolvable objects, as well as names that would land outside
 * localPath. Each remaining object becomes a FolderDownloadTask or FileDownloadTask sub-task.
 * Interrupts end the walk as PENDING or PAUSED; otherwise the task ends FINISHED.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionDownloadTask extends FolderDownloadTask implements Download {
	private static Logger logger = LoggerFactory.getLogger(SelectionDownloadTask.class);

	public static abstract class Builder<T extends Builder<T>> extends FolderDownloadTask.Builder<T> {
		public Builder(String localPath, String objectId, CloudDriveClient client) {
			super(localPath, objectId, client);
		}

		@Override
		public SelectionDownloadTask build() {
			// With no explicit id, the cloudPath argument becomes the task id, which run later
			// parses as the selection JSON.
			if (taskId == null) {
				taskId(cloudPath);
			}
			return new SelectionDownloadTask(this);
		}
	}

	public static Builder<?> builder(String localPath, String cloudPath, CloudDriveClient client) {
		// Blank paths or a null client are rejected before any builder exists.
		if (StringUtils.isBlank(localPath) || StringUtils.isBlank(cloudPath) || (null == client)) {
			throw new IllegalArgumentException("Parameters can not be null or empty");
		}

		return new Builder2(localPath, cloudPath, client);
	}

	private SelectionDownloadTask(Builder<?> builder) {
		super(builder);
	}

	@Override
	public void run() {
		// Stays FINISHED even when single objects are skipped or fail to resolve; only interrupts
		// change it.
		TaskInfo.Status retStatus = TaskInfo.Status.FINISHED;

		// The task id holds the selection as JSON
		String selection = taskInfo.getTaskId();

		// Get the ids of the selected objects
		ArrayList<String> objectIdList = parseSelection(selection);
		// Interrupted during the lookup -> mark as pending, or as paused below if ids were found
		if (Thread.currentThread().isInterrupted()) {
			retStatus = TaskInfo.Status.PENDING;
		}

		for (String objectId : objectIdList) {
			// Interrupted -> stop and mark the selection as paused
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("Download selectin task has been interrupted.");
				retStatus = TaskInfo.Status.PAUSED;
				break;
			}

			ObjectInfo objectInfo = null;
			try {
				// Lookups go through the AuthorizationManager's client rather than this task's
				// client field.
				objectInfo = AuthorizationManager.getInstance().getCloudDriveClient().getInfoById("", objectId, AmznCDConstants.ACD_DOMAINS, new SimpleMonitor());
			} catch (CloudDriveException e) {
				if (e instanceof AccessDeniedException) {
					// After starting a relogin, run returns without calling setCompletionStatus.
					AuthorizationManager.getInstance().forceReloginInThread();
					return;
				}
				logger.error("I can't get information about this objectId : {}, it is ignored.", objectId, e);
				// Other lookup errors drop only this object, and the rest of the selection still
				// proceeds.
				continue;
			} catch (InterruptedException e) {
				// Download interrupted -> mark as pending and quit
				logger.debug("Interruption ", e);
				retStatus = TaskInfo.Status.PENDING;
				Thread.currentThread().interrupt();
				break;
			}

			assert (objectInfo != null);

			// Hidden and pending objects are skipped
			if (objectInfo.isHidden() || objectInfo.getObjectStatus() == ObjectStatus.PENDING) {
				logger.debug("Pending or hidden object: {}", objectInfo.getObjectId());
				continue;
			}
			boolean isDirectory = objectInfo.getType().isFolder();
			String newLocalPath = localPath + File.separatorChar + objectInfo.getName();
			// Rejects names such as "../x" that would resolve outside localPath.
			if (!isInsideFolder(localPath, newLocalPath)) {
				logger.warn("Object name {} leads outside the download folder, it is ignored.", objectInfo.getName());
				continue;
			}
			String newCloudPath = objectInfo.getPath();
			TransferTask task = null;

			if (isDirectory) {
				// Each child uses its object id as task id instead of the builder's default.
				task = FolderDownloadTask.builder(newLocalPath, newCloudPath, client).taskId(objectId).build();
			} else {
				task = FileDownloadTask.builder(newLocalPath, newCloudPath, client, objectInfo.getSize()).taskId(objectId).build();
			}

			fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
		}
		setCompletionStatus(retStatus);
	}

	private ArrayList<String> parseSelection(String selectionStr) {
		assert (!StringUtils.isBlank(selectionStr));
		String query = null;
		ArrayList<String> objectIdList = new ArrayList<String>();
		List<String> inclusionIds = new LinkedList<String>();
		List<String> exclusionIds = new LinkedList<String>();

		Map<String, Object> selection = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();

		logger.info("--Selection--: {}", selectionStr);

		try {
			// A missing inclusionIds or exclusionIds makes size() throw inside this try, and the
			// catch returns an empty list, so past this block both lists are non-null.
			selection = mapper.readValue(selectionStr, Map.class);
			query = (String) selection.get("query");
			inclusionIds = (List<String>) selection.get("inclusionIds");
			exclusionIds = (List<String>) selection.get("exclusionIds");

			logger.debug("Selection Object: Query: {}", query);
			logger.debug("InclusionIds size : {}", inclusionIds.size());
			logger.debug("ExclusionIds size : {}", exclusionIds.size());
		} catch (Exception e) {
			logger.error("Json Exception: {}", e.toString());
			return objectIdList;
		}

		if (StringUtils.isBlank(query)) {
			// Without a query the inclusion ids are returned as given, and exclusions are not
			// applied on this path.
			objectIdList.addAll(inclusionIds);
			return objectIdList;
		}
		// The query text is appended verbatim, so query Q yields "select objectId Q".
		String sql = "select objectId " + query;
		// On error this is an empty list, so the loop is skipped and run sees any restored
		// interrupt flag.
		List<String> result = callSelectMetadata(sql);
		JSONObject jsonObject;
		for (String metaData : result) {
			try {
				jsonObject = new JSONObject(metaData);
				try {
					String objectId = jsonObject.getString("objectId");
					// skip blank ids and excluded ones
					if (!StringUtils.isBlank(objectId) && !exclusionIds.contains(objectId)) {
						objectIdList.add(objectId);
					}
				} catch (JSONException e) {
					logger.warn("Json Exception: {}", e.toString());
				}
			} catch (JSONException e) {
				logger.warn("Json Exception: {}", e.toString());
			}

			// Checked once per row, so an interrupt returns the ids gathered so far.
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("Analyzing meta data has been interrupted");
				return objectIdList;
			}
		}

		return objectIdList;
	}

	private static boolean isInsideFolder(String folder, String childPath) {
		try {
			// Canonical forms resolve "." and ".." segments, so "/d/../x" becomes "/x" before the
			// comparison.
			String base = new File(folder).getCanonicalPath();
			String child = new File(childPath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data2/f" from matching base
			// "/data"; a child equal to the base itself is also rejected.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return child.startsWith(prefix);
		} catch (IOException e) {
			logger.warn("Can't resolve local path {}", childPath, e);
			// A path that cannot be resolved is treated as outside and skipped.
			return false;
		}
	}

	/*
	 * Select metadata...
	 */
	protected List<String> callSelectMetadata(String sql) {
		// Starts empty so every failure path returns an empty list rather than null.
		List<String> result = new LinkedList<String>();
		try {
			result = client.selectMetadata("", sql, new SimpleMonitor());
		} catch (CloudDriveException e) {
			if (e instanceof AccessDeniedException) {
				// Denied access starts a relogin, yet the error is still logged and an empty list
				// is returned.
				AuthorizationManager.getInstance().forceReloginInThread();
			}
			logger.error("Can't select Meta data for selection", e);
		} catch (InterruptedException e) {
			logger.error("Selection meta data has been interrupted", e);
			// Restores the interrupt flag so parseSelection and run can see it.
			Thread.currentThread().interrupt();
		}
		return result;
	}

	public boolean equals(Object obj) {
		// Adds a type check to the inherited equality on task ids.
		return super.equals(obj) && obj instanceof SelectionDownloadTask;
	}

	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("SelectionDownloadTask:");
		out.append(super.toString());
		return out.toString();
	}

	private static class Builder2 extends Builder<Builder2> {
		public Builder2(String localPath, String cloudPath, CloudDriveClient client) {
			super(localPath, cloudPath, client);
		}

		@Override
		protected Builder2 self() {
			return this;
		}
	}
}
