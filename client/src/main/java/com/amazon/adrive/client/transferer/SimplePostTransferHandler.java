package com.amazon.adrive.client.transferer;

import com.amazon.adrive.client.task.Handler;
import com.amazon.adrive.client.task.Task;

/**
 * 
 * SimplePostTransferHandler is designed as a sequential handler in chain of responsibility 
 * design pattern. A simple sequential handler just pass the request to its successor.
 * 
 */
public final class SimplePostTransferHandler extends Handler{
	@Override
	public void handleRequest(Task request) {
		// With no successor set, the request ends here without error, and the task is passed on
		// unchanged.
		if(null != successor){
			successor.handleRequest(request);
		}
	}
}
