/*
 * Uploads one local file into a cloud folder. run skips tasks in a non-retry status and marks
 * files at or over MAX_FILE_SIZE as too big. Otherwise it uploads under the file's own name with
 * the task's conflict resolution. Interruption pauses the task. A cloud error marks the task
 * unsupported when the file name holds one of the listed characters, and otherwise goes to
 * exceptionHandler.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadTask extends FileTask implements Upload {
    private static final Logger logger = LoggerFactory
	    .getLogger(FileUploadTask.class);

    /**
     * These characters are checked in the local file name only after the upload fails with a
     * CloudDriveException.
     */
    private static final String[] unSupportedFileNameChars = { "$", "/", "\\",
            "\"", "?", ":", "*", "<", ">" };

    public static abstract class Builder<T extends Builder<T>> extends
            FileTask.Builder<T> {
        public Builder(String localPath, String cloudPath,
		       CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        @Override
        public FileUploadTask build() {
            if (taskId == null) {
                // Without an explicit id the local path becomes the task id.
                taskId(localPath);
            }
            return new FileUploadTask(this);
        }
    }

    private static class Builder2 extends Builder<Builder2> {
        public Builder2(String localPath, String cloudPath,
                CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }

    public static Builder<?> builder(String localPath, String cloudPath,
	    CloudDriveClient client, long fileSize) {
	return new Builder2(localPath, cloudPath, client, fileSize);
    }

    public FileUploadTask(Builder<?> builder) {
        super(builder, Direction.UP);
    }

    @Override
    public void run() {
        if (NonRetryStatus.contains(status)) {
            return;
        }
        throttle();
        resetMonitor();
        // The status is RUNNING before the size check, so an oversized file passes through RUNNING
        // on its way to markErrored.
        setCompletionStatus(Status.RUNNING);

        File file = new File(localPath);
        // Files of 2 GiB or more are rejected
        if (taskInfo.getTotalByteCount() >= MAX_FILE_SIZE) {
            markErrored(ErrorType.FILE_TOO_BIG);
            return;
        }
        try {
            // Uploads into cloudPath under file.getName(), so the directory part of localPath is
            // not used in the cloud name.
            client.uploadFileByPath("", cloudPath,
                    file.getName(), file, cRes, monitor);
            setCompletionStatus(Status.FINISHED);
        } catch (InterruptedException e) {
            logger.info("Interrupted", e);
            // Unlike downloads, which return to PENDING, an interrupted upload becomes PAUSED, and
            // the interrupt flag is set again for the calling thread.
            setCompletionStatus(Status.PAUSED);
            Thread.currentThread().interrupt();
        } catch (CloudDriveException e) {
            logger.error("CloudDriveException uploading {}", this, e);
            for (int i = 0; i < unSupportedFileNameChars.length; i++) {
                if (file.getName().contains(unSupportedFileNameChars[i])) {
                    markErrored(ErrorType.FILE_IS_NOT_SUPPORTED);
                    return;
                }
            }
            exceptionHandler(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof FileUploadTask;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("FileUploadTask:");
        out.append(super.toString());
        return out.toString();
    }
}
