/*
 * Base for single-file transfers whose counts live in taskInfo. The constructor records one file
 * and its byte size under the starting status. setCompletionStatus then moves those counts to the
 * new status through updateInfo. Files are leaves, so addChild always throws.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileTask extends TransferTask {
    private static Logger logger = LoggerFactory.getLogger(FileTask.class);

    public abstract static class Builder<T extends Builder<T>> extends
            TransferTask.Builder<T> {
        protected final long fileSize;

        public Builder(String localPath, String cloudPath,
                CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client);
            this.fileSize = fileSize;
        }
    }

    /**
     * Task's constructor has already listed this task under its parent, before it had counts, so
     * the counts added here under the starting status are passed on to the parent once.
     */
    protected FileTask(Builder<?> builder, Direction direction) {
        super(builder, direction);
        taskInfo.addBytes(status, builder.fileSize);
        taskInfo.addFiles(status, 1);
        if (null != parent) {
            parent.updateInfo(null, status, builder.fileSize, 1);
        }
    }

    /**
     * Get size of this file
     */
    public long getFileSize() {
        // Returns the total byte count, which the constructor seeded from the builder's fileSize.
        return taskInfo.getTotalByteCount();
    }

    @Override
    public void setCompletionStatus(Status newStatus) {
        // Repeating the current status does nothing, so counts are never moved twice.
        if (newStatus == status) {
            return;
        }

        // Captured before super changes status, because the counts to move are the ones still held
        // under the old status.
        Status oldStatus = status;
        super.setCompletionStatus(newStatus);

        updateInfo(oldStatus, newStatus, taskInfo.getByteCount(oldStatus),
                taskInfo.getFileCount(oldStatus));
    }

    @Override
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    @Override
    public void addChild(Task task) {
        logger.error("Tried to add child {} to file {}", task, this);
        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append(super.toString());
        out.append(",filesize=");
        out.append(getFileSize());
        return out.toString();
    }
}
