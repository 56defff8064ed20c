/*
 * A task handler that resubmits a transfer task to the shared file-transfer manager in retry mode
 * and then logs the task.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.task.Handler;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TransferTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostTransferHandler extends Handler
{
	private static final Logger logger = LoggerFactory.getLogger(PostTransferHandler.class);

	/**
	 * The cast requires every task given to this handler to be a TransferTask; any other Task
	 * raises ClassCastException.
	 */
	@Override
	public void handleRequest(Task task)
	{
		((FileTransferManager)SingletonContainer.getInstance().get(Singleton.FILETRANSFERMANAGER)).
		executeTask((TransferTask)task, FileTransferManager.ExeType.ReTry);
		logger.debug("Task has been retried {}", task.toString());
	}

}
