/*
 * Abstract link in a chain of handlers; setSuccessor walks to the tail and appends there, so
 * repeated calls build a list in call order.
 */
package com.amazon.adrive.client.task;

/**
 * TaskHandler, Chain Of Responsibility
 */
public abstract class Handler {

	protected Handler successor = null;

	public void setSuccessor(Handler successor) {
		if (null == this.successor) {
			this.successor = successor;
		} else {
			this.successor.setSuccessor(successor);
		}
	}

	public abstract void handleRequest(Task task);
}
