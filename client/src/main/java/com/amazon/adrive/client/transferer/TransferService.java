package com.amazon.adrive.client.transferer;

import com.amazon.adrive.client.task.Handler;

import java.util.Collection;

/**
 * Implementations run Runnable tasks on a thread pool. pause and resume only hold back waiting
 * tasks, while cancel also stops running ones and clears the queue.
 */
public interface TransferService {
	/**
	 * Names the kind of transfer a service performs. No method here takes it, so it does not
	 * change what execute accepts.
	 */
	public static enum Type{
		UPLOAD,
		DOWNLOAD,
		SYNC;
	}

	/**
	 * Pause currently executing tasks in the thread pool and 
	 * preventing the waiting tasks from starting. Note that the method 
	 * will not interrupt running tasks. Tasks can be resumed later.
	 */
	public void pause();
	
	/**
	 * Cancel all threads in the thread pool. Uncommitted tasks
	 * residual in ThreadPoolExecutor are removed before the
	 * message is given back to the caller. All threads are stopped
	 * immediately after being canceled.
	 */
	public void cancel();
	
	/**
	 * Resume all paused threads and recover to  normal state.
	 */
	public void resume();
	
	/**
	 * Shutdown an TransferService
	 */
	public void shutdown();

	/**
	 * Check whether the TransferService is paused 
	 * @return true if it is pause; false otherwise
	 */
	public boolean isPaused();

	/**
	 * Test whether the thread pool is idle. When there are still some uncommitted 
	 * or unfinished tasks, the thread pool isn't idle, otherwise, it's idle.
	 * @return true is the thread pool is idle; false otherwise
	 */
	public boolean isIdle();
	
	/**
	 * Return the current uncompleted file tasks.
	 * @return A collection of TransferTask
	 */
	public Collection<Runnable> getActiveFileTasks();
	
	/**
	 * Set a post process handler which is called after each task finishes.
	 */
	public void setPostHandler(Handler handler);

	/**
	 * Add a task to the thread pool for execution. 
	 * Subclasses should throw NullPointException if the 
	 * task is null.
	 * @param task
	 * @throws NullPointException
	 */
	public void execute(Runnable task) throws NullPointerException;
}
