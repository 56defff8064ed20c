/*
 * Base for a runnable task that moves one file between localPath and cloudPath in a fixed
 * Direction, using a CloudDriveClient, a ConflictResolution and an OperationMonitor supplied by a
 * self-typed Builder. Client failures go to exceptionHandler, which turns each CloudDriveException
 * into a completion status: connection problems and interrupts leave the task PENDING, known
 * conditions mark it ERRORED with a matching ErrorType, and other errors are retried until
 * MAX_RETRY is passed. throttle gives a growing delay between attempts, and the
 * setCompletionStatus override makes sure an ERRORED status set through it carries an ErrorInfo.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.FileNotFoundException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransferTask extends Task implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TransferTask.class);
	/**
	 * 2048 * 1024 * 1024 = 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so the L suffixes
	 * are needed to keep the multiplication in long arithmetic instead of wrapping in int.
	 */
	public static final long MAX_FILE_SIZE = 2048 * 1024L * 1024L;
	/**
	 * Upper bound in milliseconds for throttle's doubling delay.
	 */
	private static final long MAX_SLEEP_TIME = 4096L;
	/**
	 * Current throttle delay in milliseconds, doubled after each call.
	 */
	private long sleepTime = 1L;
	protected static final int MAX_RETRY = 3;
	/**
	 * Counts only failures that reach the last branch of exceptionHandler; nothing here resets it.
	 */
	protected int retryNum = 0;
	final FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();
	protected String localPath;
	protected String cloudPath;
	protected final Direction direction;
	protected final ConflictResolution cRes;
	protected final CloudDriveClient client;
	protected final OperationMonitor monitor;
	protected ErrorInfo errorInfo;

	public static enum Direction {
		UP,
		DOWN
	}

	/**
	 * Pairs an ErrorType with the time it occurred; the one-argument constructor stamps the
	 * current time.
	 */
	public static class ErrorInfo {
		public final ErrorType errorType;
		public final Date errorDate;

		public ErrorInfo(final ErrorType errorType, final Date errorTime) {
			this.errorType = errorType;
			this.errorDate = errorTime;
		}
		
		public ErrorInfo(final ErrorType errorType) {
			this.errorType = errorType;
			this.errorDate = new Date();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(errorType.toString());
			sb.append(" Date: ");
			sb.append(errorDate.toString());
			return sb.toString();
		}
	}

	/**
	 * Self-typed builder: T is the concrete builder, so chained calls return it through self()
	 * without casts. Defaults are RENAME conflict resolution, a fresh SimpleMonitor per builder
	 * and no starting error.
	 */
	public abstract static class Builder<T extends Builder<T>> extends Task.Builder<T> {
		protected final String localPath;
		protected final String cloudPath;
		protected ConflictResolution cRes = ConflictResolution.RENAME;
		protected CloudDriveClient client = null;
		protected OperationMonitor monitor = new SimpleMonitor();
		protected ErrorInfo errorInfo = null;
		public Builder(String localPath, String cloudPath, CloudDriveClient client){
			this.localPath = localPath;
			this.cloudPath = cloudPath;
			this.client = client;		
		}
		
		 /**
         * When resolving a name conflict within a folder, ConflictResolution specifies what to do.  See the ConflictResolution
         * enum. 
         */
        public T conflictResolution(ConflictResolution cRes){
        	this.cRes = cRes;
        	return self();
        }
        
        /**
         * Sets the ErrorInfo that the built TransferTask starts with.
         */
        public T errorInfo(ErrorInfo errorInfo){
        	this.errorInfo = errorInfo;
        	return self();
        }
        
        public T monitor(OperationMonitor monitor){
        	this.monitor = monitor;
        	return self();
        }
	}
	
	/**
	 * Subclasses pass their fixed direction; every other field comes from the builder.
	 */
	protected TransferTask(final Builder<?> builder, final Direction direction) {
		super(builder);
		this.direction = direction;
		this.errorInfo = builder.errorInfo;
		this.localPath = builder.localPath;
		this.cloudPath = builder.cloudPath;
		this.cRes = builder.cRes;
		this.client = builder.client;
		this.monitor = builder.monitor;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public String getCloudPath()
	{
		return cloudPath;
	}

	public Direction getDirection()
	{
		return direction;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public ConflictResolution getConflictResolution() {
		return cRes;
	}
	
	public OperationMonitor getMonitor() {
		return monitor;
	}
	
	@Override
	public void setCompletionStatus(TaskInfo.Status newStatus) {
		// A task set to ERRORED without an ErrorInfo gets a GENERAL_ERROR stamped with the current
		// time, so getErrorInfo returns non-null after ERRORED is set through this method.
		if (newStatus == TaskInfo.Status.ERRORED && errorInfo == null) {
			errorInfo = new ErrorInfo(ErrorType.GENERAL_ERROR, new Date());
		}
		super.setCompletionStatus(newStatus);
	}

	public void markErrored(final ErrorInfo errorInfo) {
		// toString still shows the previous errorInfo here, because the new one is stored only
		// after logging.
		logger.error("Error Task: {}, ErrorInfo: {}", this.toString(), errorInfo);
		// Must be stored before setCompletionStatus, otherwise the override would see no ErrorInfo
		// and record GENERAL_ERROR instead.
		this.errorInfo = errorInfo;
		setCompletionStatus(TaskInfo.Status.ERRORED);
	}

	public void markErrored(final ErrorType errorType) {
		markErrored(new ErrorInfo(errorType));
	}

	/**
	 * Exponential backoff: successive calls sleep 1, 2, 4 and so on up to 4096 ms, then stay at
	 * 4096; the doubling sits in finally, so it happens even when the sleep is interrupted.
	 */
	protected void throttle() {
		try {
			Thread.sleep(this.sleepTime);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so the caller can
			// still see the interruption.
			Thread.currentThread().interrupt();
		} finally {
			if (this.sleepTime < MAX_SLEEP_TIME) {
				this.sleepTime <<= 1;
			}
		}
	}

	/**
	 * Checks run in order and the first match wins, so causes are tested before exception types;
	 * an ObjectAlreadyExistsException caused by UnknownHostException leaves the task PENDING
	 * rather than errored.
	 */
	protected void exceptionHandler(final CloudDriveException e) {
		final Throwable cause = e.getCause();
		if (cause instanceof NoRouteToHostException ||
				cause instanceof UnknownHostException ||
				cause instanceof HttpHostConnectException) {
			// pending
			setCompletionStatus(TaskInfo.Status.PENDING);
		} else if (cause instanceof InterruptedException) {
			setCompletionStatus(TaskInfo.Status.PENDING);		
		} else if (e instanceof ObjectAlreadyExistsException) {
			// conflict resolution
			if (getConflictResolution().equals(ConflictResolution.NONE))
				setCompletionStatus(TaskInfo.Status.FINISHED);
			else markErrored(ErrorType.FILE_CANNOT_BE_WRITTEN);
		} else if (e instanceof MetadataNotFoundException) {
			markErrored(ErrorType.FILE_NOT_FOUND);
		} else if (e.getCause() instanceof FileNotFoundException) {
			markErrored(ErrorType.FILE_NOT_FOUND);
		} else if (StringUtils.contains(e.getMessage(), "StorageLimitException") ||
				StringUtils.contains(e.getMessage(), "OVER_QUOTA")) {
			markErrored(ErrorType.OVER_QUOTA);
		} else if (e instanceof AccessDeniedException) {
			// Starts a re-login and leaves the completion status unchanged.
			AuthorizationManager.getInstance().forceReloginInThread();
		} else {
			setCompletionStatus(TaskInfo.Status.PENDING);
			// Pre-increment with MAX_RETRY 3: the first three such failures only leave the task
			// PENDING, and the fourth makes retryNum 4 and replaces PENDING with ERRORED.
			if (++this.retryNum > MAX_RETRY) {
				markErrored(ErrorType.GENERAL_ERROR);
			}	
		}
	}
	
	/**
	 * Resets the monitor's count of transferred bytes.
	 */
	protected void resetMonitor() {
		monitor.setBytesTransferred(0);
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append(super.toString());
		out.append(",localpath=");
		out.append(localPath);
		out.append(",cloudpath=");
		out.append(cloudPath);
		out.append(",conflictResolution=");
		out.append(cRes);
		// Error fields are appended only once errorInfo has been set.
		if (errorInfo != null) {
			out.append(",errorType=");
			out.append(errorInfo.errorType);
			out.append(",errorTime=");
			out.append(errorInfo.errorDate);
		}
		return out.toString();
	}	
}
