package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEventListener;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.task.ControlTask;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TransferTask;

import java.util.Collection;

/**
 * This host service interface is the center of all client-side file transfer
 * functions. In this service, it maintains a data structure for all in-progress
 * file transfers along side with the workers to move files up and down to the
 * mlf.
 */
public interface FileTransferManager extends AuthorizationEventListener
{
    /**
     * Running state of the manager as reported by getState.
     */
    public enum State
    {
        /** The state when you are logged out */
        InActive,
        /** There is no activity to be processed. */
        Idle,
        /** you are in the middle of transferring files */
        InProgress,
        /** Paused */
    	Paused
    }

    /**
     * Kind of execution passed to executeTask.
     */
    public enum ExeType {
    	NewRequest,
    	SubTask,
    	ReTry
    }

    /**
     * Pause a file transfer or a group of file transfers.
     * 
     * @param sessionId the id of the transfer or group of transfers
     */
    public void pause(String sessionId);

    /**
     * Resume a file transfer or a group of file transfers.
     * 
     * @param sessionId the id of the transfer or group of transfers
     */
    public void resume(String sessionId);

    /**
     * Cancel a file transfer or a group of file transfers.
     * 
     * @param sessionId the id of the transfer or group of transfers
     */
    public void cancel(String sessionId);

    /**
     * Shutdown the file transfer manager.
     */
    public void shutdown();

    /**
     * Get the current active tasks' id.
     * 
     * @return a new collection of the id of active tasks (either in progress,
     *         pending, or paused).
     */
    public Collection<String> getActiveTasks();

    /**
     * This method finds the status of a transfer task
     * 
     * @param taskId the id of the task.
     * @return the status of the task.
     */
    public TaskInfo getStatus(String taskId);

    /**
     * Invoke the execution of child tasks
     * @param task - task to be executed
     * @param exeType - kind of execution
     */
    public void executeTask(final TransferTask task, ExeType exeType);

    /**
     * Remove an user selected file from tracking.
     * @param taskId - task id to be removed
     */
    public void removeTaskById(final String taskId);

    /**
     * Takes the task object rather than its id.
     */
    public void removeTask(final TransferTask task);

    /**
     * Remove all of the error tasks from track record
     * @param operation - upload or download
     */
    public void removeAllErrorTasks(AmznCDConstants.CtrlTaskId operation);

    /**
     * Get upload parent task (Users observe this task to get the UI update)
     * @return upload parent task
     */
    public ControlTask getUploadParent();

    /**
     * Get download parent task (Users observe this task to get the UI update)
     * @return download parent task
     */
    public ControlTask getDownloadParent();

    /**
     * @return true if clear history is completed
     */
    public boolean isCompleted(ControlTask parent);

    /**
     * Clear history from record
     * @param operation - upload or download
     */
    public void clearHistory(AmznCDConstants.CtrlTaskId operation);

    /**
     * Set transaction records' factory
     * @param factory the transaction recorder factory
     */
    public void setTransactionRecorderFactory(TransactionRecorderFactory factory);

    /**
     * Set postman worker
     * @param priorityWorker the postman
     */
    public void setPostman(Postman priorityWorker);



    /**
     * Obtain the current running state of this manager.
     * 
     * @return the current state
     */
    public State getState();

    /**
     * Returns estimated time remaining for current operation (upload/download).
    * @return Estimated time remaining in millisecond
     */
    public long getTimeRemaining(final AmznCDConstants.CtrlTaskId operation);
}
