/*
 * Uploads a local folder by walking its direct entries and handing one sub-task per entry to the
 * file transfer manager. Each subdirectory gets a nested FolderUploadTask, which repeats this walk
 * one level down. Each file gets a FileUploadTask. An empty folder is created in the cloud
 * directly, because no child task would create it. The task marks itself FINISHED once every child
 * has been submitted.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderUploadTask extends FolderTask implements Upload {
	private static Logger logger = LoggerFactory.getLogger(FolderUploadTask.class);

	public static abstract class Builder<T extends Builder<T>> extends FolderTask.Builder<T> {
		public Builder(String localPath, String cloudPath, CloudDriveClient client) {
			super(localPath, cloudPath, client);
		}

		@Override
		public FolderUploadTask build() {
			// Without an explicit id, the local path becomes the task id, so two uploads of the
			// same folder compare equal through Task.equals.
			if (taskId == null) {
				taskId(localPath);
			}
			return new FolderUploadTask(this);
		}
	}

	public static Builder<?> builder(String localPath, String cloudPath, CloudDriveClient client) {
		// Builder2 closes the self-type, so callers can chain setters and call build() without
		// naming a type argument.
		return new Builder2(localPath, cloudPath, client);
	}

	private FolderUploadTask(Builder<?> builder) {
		super(builder, Direction.UP);
	}

	@Override
	public void run() {
		// A task already ERRORED or FINISHED is never redone; a task in any other status runs
		// again.
		if (NonRetryStatus.contains(status)) {
			return;
		}
		throttle();

		setCompletionStatus(TaskInfo.Status.RUNNING);

		File file = new File(getLocalPath());
		// listFiles returns null when the path is not a directory or cannot be read, and that case
		// is reported as FILE_NOT_FOUND.
		File[] children = file.listFiles();
		if (null == children) {
			markErrored(ErrorType.FILE_NOT_FOUND);
			logger.info("Folder not found: {}", getLocalPath());
			return;
		}

		// With no entries there is no child task to create the folder in the cloud, so it is
		// created here under cloudPath.
		if (children.length == 0) {
			try {
				client.createFolderByPath("", cloudPath, file.getName(), monitor);
			} catch (CloudDriveException e) {
				// A folder that already exists counts as success, and the method goes on to finish
				// normally.
				if (!(e instanceof ObjectAlreadyExistsException)) {
					logger.debug("CloudDriveException creating empty folder {}", this, e);
					exceptionHandler(e);
					return;
				}
				logger.debug("Empty folder {} exists", file.getName());
			} catch (InterruptedException e) {
				logger.info("Interrupted creating empty folder {}", this, e);
				// The folder may not exist yet, so the task is left pending for another run.
				setCompletionStatus(TaskInfo.Status.PENDING);
				Thread.currentThread().interrupt();
				return;
			}
		}

		// For cloudPath "/Docs" and folder "Trip", the children are placed under "/Docs/Trip".
		String newCloudPath = cloudPath + "/" + file.getName();

		for (File child : children) {
			try {
				// The catch restores the interrupt flag so the check below still sees it.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			TransferTask task = null;
			if (child.isDirectory()) {
				// Subfolders recurse through this class's builder and keep the same conflict
				// resolution.
				task = builder(child.getAbsolutePath(), newCloudPath, client).conflictResolution(getConflictResolution()).build();
			} else {
				task = FileUploadTask.builder(child.getAbsolutePath(), newCloudPath, client, child.length()).conflictResolution(getConflictResolution())
						.build();
			}
			// The check comes after building but before executeTask, so an interrupted run submits
			// no further children and never reaches FINISHED.
			if (Thread.currentThread().isInterrupted()) {
				// for killing a child task, return immediately!
				logger.debug("Folder upload thread has been interrupted. ThreadID: {}, localPath: {}", Thread.currentThread().getId(), getLocalPath());
				return;
			}
			fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
		}

		// If another folder upload task has created this same folder in the
		// cloud, this folder will be considered 'successful' anyway.
		setCompletionStatus(TaskInfo.Status.FINISHED);
	}

	@Override
	public boolean equals(Object obj) {
		// Adds a type check to Task.equals, which compares task ids only.
		return super.equals(obj) && obj instanceof FolderUploadTask;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("FolderUploadTask:");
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
