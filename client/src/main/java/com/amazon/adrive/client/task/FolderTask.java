package com.amazon.adrive.client.task;

import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;

/**
 * A folder task counts as one file and no bytes in its own task info.
 */
public abstract class FolderTask extends TransferTask {

    /**
     * Abstract class to save some duplicate code
     *
     */
    public static abstract class Builder<T extends Builder<T>> extends
            TransferTask.Builder<T> {
        public Builder(String localPath, String cloudPath,
                CloudDriveClient client) {
            super(localPath, cloudPath, client);
        }
    }

    protected FolderTask(Builder<?> builder, Direction direction) {
        super(builder, direction);
        taskInfo.addFiles(status, 1);
        // Already listed under its parent by Task's constructor; only the count is passed on.
        if (null != parent) {
            parent.updateInfo(null, status, 0, 1);
        }
    }

    @Override
    public void setCompletionStatus(Status newStatus) {
        // Repeating the current status would move its count twice.
        if (status.equals(newStatus)) {
            return;
        } else if (Task.NonRetryStatus.contains(newStatus)) {
            // Terminal status: remove the folder from its old status count
            // without counting it under a new one.
            updateInfo(status, null, 0, getTaskInfo().getTotalFileCount());
        } else {
            updateInfo(status, newStatus, 0, getTaskInfo().getTotalFileCount());
        }

        // The counts are updated first, while status still holds the old value.
        super.setCompletionStatus(newStatus);
    }
}
