/*
 * Base for tasks that group other tasks. It adds a builder that takes the task id up front and a
 * completion test over the file counts in taskInfo.
 */
package com.amazon.adrive.client.task;

public abstract class ControlTask extends Task {

    public static abstract class Builder<T extends Builder<T>> extends
            Task.Builder<T> {

        public Builder(String taskId) {
            super();
            this.taskId(taskId);
        }
    }

    protected ControlTask(Builder<?> builder) {
        super(builder);
    }

    /**
     * Files in any status other than PENDING or RUNNING, such as FINISHED or PAUSED, count as done
     * here.
     */
    public boolean isCompleted() {
        synchronized (this) {
            long unCompletedFiles = taskInfo
                    .getFileCount(TaskInfo.Status.PENDING)
                    + taskInfo.getFileCount(TaskInfo.Status.RUNNING);
            return 0 == unCompletedFiles;
        }
    }
}
