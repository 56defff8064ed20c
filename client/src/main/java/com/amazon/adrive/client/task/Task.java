package com.amazon.adrive.client.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Base of all tasks. Tasks form a tree: every task except the root has a
 * parent, and each task's TaskInfo also counts the files and bytes of its
 * children, grouped by status.
 */
public abstract class Task extends Observable {
	protected final TaskInfo taskInfo;

	/**
	 * Completion status of the task at the time it is done, or PENDING at the time
	 * it is queued up. If parent is not null, this task is a sub-task of his parent
	 */
	protected volatile TaskInfo.Status status;
	protected volatile Task parent = null;
	protected final List<Task> children = Collections.synchronizedList(new LinkedList<Task>());

	/**
	 * Statuses after which a task is not run again.
	 */
	public static final EnumSet<TaskInfo.Status> NonRetryStatus = EnumSet.of(TaskInfo.Status.ERRORED, TaskInfo.Status.FINISHED);

	public static abstract class Builder<T extends Builder<T>> {
		protected String taskId;
		protected Task parent = null;
		protected TaskInfo.Status status = TaskInfo.Status.PENDING;

		protected abstract T self();

		public T taskId(String taskId) {
			this.taskId = taskId;
			return self();
		}

		public T parent(Task parent) {
			this.parent = parent;
			return self();
		}

		public T status(TaskInfo.Status status) {
			this.status = status;
			return self();
		}

		public abstract Task build();
	}

	protected Task(Builder<?> builder) {
		taskInfo = new TaskInfo.Builder(builder.taskId).build();
		parent = builder.parent;
		status = builder.status;

		// A task built with a parent registers itself at once, which adds its counts to every
		// ancestor.
		addToParent();
	}

	/*
	 * A folder also shows it's progress in the status change event from its task
	 * chlidren. 
	 * 
	 * Folder's progress is basically the sum of its son's progress.
	 * Similarly, the Parent of this folder is going to count in this folder when
	 * calculating the folder's progress.
	 */
	protected void updateInfo(TaskInfo.Status oldStatus, TaskInfo.Status newStatus, long bytes, int files) {
		if (oldStatus == newStatus) {
			return;
		}

		/* Sync on the object-level lock */
		synchronized (this) {
			if (newStatus != null) {
				taskInfo.addFiles(newStatus, files);
				taskInfo.addBytes(newStatus, bytes);
			}
			if (oldStatus != null) {
				taskInfo.removeFiles(oldStatus, files);
				taskInfo.removeBytes(oldStatus, bytes);
			}
			// The lock on this task is held while the parent's lock is taken, so locks are always
			// taken from child to parent.
			if (parent != null) {
				parent.updateInfo(oldStatus, newStatus, bytes, files);
			}
		}
	}

	/**
	 * Only the field changes; the counters held by the parent are not moved to the new status.
	 */
	public void setCompletionStatus(TaskInfo.Status newStatus) {
		status = newStatus;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public TaskInfo.Status getCompletionStatus() {
		return status;
	}

	public String getTaskId() {
		return taskInfo.getTaskId();
	}

	public synchronized Task getParent() {
		return parent;
	}

	public synchronized void setParent(Task parent) {
		this.parent = parent;
	}

	public List<Task> getChildren() {
		synchronized (this) {
			return new ArrayList<Task>(children);
		}
	}

	public List<TransferTask> getErrors() {
		List<TransferTask> errors = new ArrayList<TransferTask>();
		synchronized (this) {
			if (status.equals(TaskInfo.Status.ERRORED) && (this instanceof TransferTask)) { //only add errors.
				errors.add((TransferTask) this);
			}
		}

		// The children are walked without this task's lock, so locks are never taken from
		// parent to child.
		for (Task task : getChildren()) {
			// Subtrees whose ERRORED count is zero are skipped without being walked.
			if (task.getTaskInfo().getFileCount(TaskInfo.Status.ERRORED) > 0) {
				errors.addAll(task.getErrors());
			}
		}
		return errors;
	}

	protected void addToParent() {
		if (null != parent) {
			parent.addChild(this);
		}
	}

	public void addChild(Task newChild) {
		synchronized (this) {
			// The field is set directly, so a child that already has a parent is not removed from
			// that parent's counters.
			newChild.parent = this;
			children.add(newChild);
			// add the child's counts to this task and its ancestors
			TaskInfo.Status childStatus = newChild.getCompletionStatus();
			updateInfo(null, childStatus, newChild.getTaskInfo().getByteCount(childStatus), newChild.taskInfo.getFileCount(childStatus));
		}
	}

	public void removeChild(Task removedChild) {
		if (null == removedChild) {
			return;
		}

		synchronized (this) {
			if (children.remove(removedChild)) {
				// The field is cleared directly: taking the child's lock here would oppose the
				// child-to-parent order of updateInfo.
				removedChild.parent = null;
				TaskInfo.Status childStatus = removedChild.getCompletionStatus();
				updateInfo(childStatus, null, removedChild.getTaskInfo().getByteCount(childStatus), removedChild.taskInfo.getFileCount(childStatus));
			}
		}
	}

	public void removeAllChild(Collection<Task> cTasks) {
		synchronized (this) {
			// Each task in cTasks is subtracted, even one that was not a child, which can drive
			// the counters below their real values.
			children.removeAll(cTasks);
			for (Task task : cTasks) {
				task.parent = null;
				TaskInfo.Status childStatus = task.getCompletionStatus();
				updateInfo(childStatus, null, task.getTaskInfo().getByteCount(childStatus), task.taskInfo.getFileCount(childStatus));
			}
		}
	}

	public void removeAllChild() {
		synchronized (this) {
			for (Task child : children) {
				child.parent = null;
			}
			children.clear();
			// Counters are zeroed here, after the same amounts are taken off the ancestors.
			for (TaskInfo.Status s : TaskInfo.Status.values()) {
				if (parent != null) {
					parent.updateInfo(s, null, taskInfo.getByteCount(s), taskInfo.getFileCount(s));
				}
				taskInfo.setFileCount(s, 0);
				taskInfo.setByteCount(s, 0);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Task)) {
			return false;
		}

		// must be a Task and "this" task is not null
		if (this == obj) {
			return true;
		}
		// Tasks are equal when their task ids match, whatever their subclass.
		return getTaskId().equals(((Task) obj).getTaskId());
	}

	@Override
	public int hashCode() {
		return getTaskId().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("taskId=");
		out.append(getTaskId());
		out.append(",parentTaskId=");
		out.append(getParent() != null ? getParent().getTaskId() : getParent());
		out.append(",status=");
		out.append(getCompletionStatus());
		out.append(",taskInfo=");
		out.append(getTaskInfo());
		out.append(",children=[");
		for (Task child : getChildren()) {
			out.append(child.getTaskId());
			out.append(",");
		}
		out.append("]");
		return out.toString();
	}
}
