/*
 * Downloads a cloud folder by creating the local folder, listing the remote children and
 * dispatching one task per child. Subfolders get a FolderDownloadTask, giving a recursive walk;
 * files get a FileDownloadTask. Children that are pending, hidden, or whose name would place them
 * outside the local folder are skipped. The children are handed to fileTransferManager as
 * sub-tasks. This task's own final status reflects only the listing and the loop: PENDING on a
 * cloud error or interruption, FINISHED otherwise.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderDownloadTask extends FolderTask implements Download {
    private static Logger logger = LoggerFactory.getLogger(FolderDownloadTask.class);

    /**
     * Builder for FolderDownloadTask.
     * <p>
     * If the local folder already exists, the remote folder's contents are
     * downloaded into it.
     *
     * @param <T>
     *            The type extending this Builder.
     */
    public static abstract class Builder<T extends Builder<T>> extends
    FolderTask.Builder<T> {

	/**
	 * @param localPath
	 *            Local path of where the file or folder will be downloaded.
	 * @param objectId
	 *            Cloud path of remote folder.
	 * @param client
	 */
	public Builder(String localPath, String objectId,
		CloudDriveClient client) {
	    super(localPath, objectId, client);
	}

	@Override
	public FolderDownloadTask build() {
	    if (taskId == null) {
		// The cloud path is only a fallback id. Child folders created in run set the object id,
		// which run passes to listById.
		taskId(cloudPath);
	    }
	    return new FolderDownloadTask(this);
	}
    }

    private static class Builder2 extends Builder<Builder2> {

	public Builder2(String localPath, String cloudPath,
		CloudDriveClient client) {
	    super(localPath, cloudPath, client);
	}

	@Override
	protected Builder2 self() {
	    return this;
	}
    }

    public static Builder<?> builder(String localPath, String cloudPath,
	    CloudDriveClient client) {
	return new Builder2(localPath, cloudPath, client);
    }

    protected FolderDownloadTask(Builder<?> builder) {
	super(builder, Direction.DOWN);
    }

    @Override
    public void run() {
	if (NonRetryStatus.contains(status)) {
	    return;
	}
	throttle();
	setCompletionStatus(Status.RUNNING);
	Status retStatus = Status.FINISHED;

        // if the local folder doesn't exist, we create a new one
        File file = new File(localPath);
        // An existing folder is reused, so its current contents stay and the downloads merge into
        // it.
        file.mkdirs();


	// Starts empty so that after a failed or interrupted listing the loop below does nothing and
	// the method goes straight to setting PENDING.
	List<ObjectInfo> childrenObjects = new ArrayList<ObjectInfo>();
	try {
	    // The server filter already drops pending objects; the loop checks the status again as
	    // well.
	    childrenObjects = client.listById("", getTaskId(), null, null, null,
		    AmznCDConstants.ACD_DOMAINS, false,
		    "status != PENDING", monitor);
	} catch (CloudDriveException e) {
	    logger.error("CloudDriveException downloading {}", this, e);
	    exceptionHandler(e);
	    // PENDING is applied at the end of run, after exceptionHandler has run.
	    retStatus = Status.PENDING;
	} catch (InterruptedException e) {
	    logger.info("Interrupted downloading {}", this, e);
	    retStatus = Status.PENDING;
	    Thread.currentThread().interrupt();
	}

	for (ObjectInfo object : childrenObjects) {
	    String newLocalPath = localPath + File.separator + object.getName();
	    logger.debug("newTask LocalPath: {} ", newLocalPath);

	    // Compares canonical paths, so a child named, for example, "../x" that resolves outside
	    // localPath is skipped.
	    if (!isWithinFolder(file, new File(newLocalPath))) {
		logger.error("Skipping object {} whose name resolves outside {}",
			object.getObjectId(), localPath);
		continue;
	    }

	    TransferTask task = null;
	    if (object.getObjectStatus() == ObjectStatus.PENDING || object.isHidden()) {
		continue;
	    } else if (object.getType().isFolder()) {
                // Child folders recurse through this class's builder, keyed by object id.
                task = builder(newLocalPath, object.getPath(),
                        client).taskId(object.getObjectId()).build();
	    } else {
		task = FileDownloadTask.builder(newLocalPath, object.getPath(),
			client, object.getSize()).taskId(object.getObjectId())
			.build();
	    }

	    // Checked before each dispatch. An interrupt stops the loop, leaving later children
	    // unsent, and the folder returns to PENDING.
	    if (Thread.currentThread().isInterrupted()){
		logger.debug("Folder download thread has been interrupted. ThreadID: {}, taskID: {}",
			Thread.currentThread().getId(), getTaskId());
		retStatus = Status.PENDING;
		break;
	    }
	    fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
	}

	setCompletionStatus(retStatus);
    }

    private static boolean isWithinFolder(File folder, File child) {
	try {
	    String folderPath = folder.getCanonicalPath();
	    // The trailing separator stops /data/foo from accepting /data/foobar/x as inside it.
	    if (!folderPath.endsWith(File.separator)) {
		folderPath = folderPath + File.separator;
	    }
	    return child.getCanonicalPath().startsWith(folderPath);
	} catch (IOException e) {
	    logger.error("Could not resolve path {}", child, e);
	    // A path that cannot be resolved counts as outside, so the child is skipped.
	    return false;
	}
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof FolderDownloadTask;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("FolderDownloadTask:");
        out.append(super.toString());
        return out.toString();
    }

}
