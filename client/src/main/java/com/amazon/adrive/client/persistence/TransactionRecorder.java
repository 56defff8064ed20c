package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.task.Task;

/**
 * Persists task state changes so the task tree can be rebuilt later.
 */
public interface TransactionRecorder {
		
	/**
	 *  check the latest states of all tasks and rebuild the task tree.
	 *  
	 *  @return The root task.
	 */
	public Task rebuildTaskTree();
	
	/**
	 * write all uncommitted records
	 */
	public void flush();

	/**
	 * record the updated Task
	 */
	public void recordUpdate(Task updatedtask);
}
