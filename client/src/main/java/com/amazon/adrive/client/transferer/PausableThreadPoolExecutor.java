package com.amazon.adrive.client.transferer;

import com.amazon.adrive.client.task.Handler;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TransferTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only TransferTask instances are accepted. Pausing holds each worker in beforeExecute before its
 * next task starts; tasks already running carry on.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
	private final static Logger logger = LoggerFactory.getLogger(PausableThreadPoolExecutor.class);
	
	public final static int WAITING_TIME = 5;
	public final static int NUM_OF_MAX_THREADS = 10;
	public final static int NUM_OF_CORE_THREADS = 4;
	
	/**
	 * Written and read under pauseLock; volatile adds visibility for any read outside it.
	 */
	private volatile boolean isPaused = false;
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();
	private final List<Runnable> workingTasks = new Vector<Runnable>();
	
	// The handler for automatic post-processing of tasks after being executed
	private volatile Handler postHandler = null;
	private final String threadName;
	
	/*
	 * Construct with the same option for ThreadPoolExecutor
	 */
	public PausableThreadPoolExecutor(
			int corePoolSize, 
			int maxPoolSize,
			long waitingTime, 
			TimeUnit timeUnit,
			BlockingQueue<? extends Runnable> workQueue,
			String threadName) 
	{
		// The cast is unchecked. It holds because execute only lets TransferTask instances into
		// the queue.
		super(corePoolSize, maxPoolSize, waitingTime, timeUnit, 
				(BlockingQueue<Runnable>) workQueue);
		this.threadName = threadName;
	}

	/**
	 * PausableThreadPoolExecutor can be paused
	 */
	public void pause() {
		pauseLock.lock();
		try {
			logger.info("{} has been granted lock to pause.", threadName);
			isPaused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * PausableThreadPoolExecutor can be resumed after being paused
	 */
	public void resume() {
		pauseLock.lock();
		try {
			logger.info("{} has been granted lock to resume.", threadName);
			isPaused = false;
			unpaused.signalAll();
			// Starts a core thread only if fewer than the core size exist; otherwise it does
			// nothing.
			prestartCoreThread();
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * Get the running tasks
	 * @return Active tasks
	 */
	public List<Runnable> getActiveTasks(){
		synchronized (workingTasks) {
			return new ArrayList<Runnable>(workingTasks);
		}
	}
	
	/**
	 * Whether the PausableThreadPoolExecutor is paused 
	 * @return true if it has been paused and false otherwise.
	 */
	public boolean isPaused(){
		boolean paused = false;
		pauseLock.lock();
		try {
			paused = this.isPaused;
		} finally {
			pauseLock.unlock();
		}
		return paused;
	}
	
	/**
	 * Executes the given task sometime in the future. The task
	 * may execute in a new thread or in an existing pooled thread.
	 * If the task cannot be submitted for execution, either because this 
	 * executor has been shutdown or because its capacity has been reached,
	 * the task is handled by the current RejectedExecutionHandler.
	 * @param r The TransferTask to be assigned to be executed ASAP.
	 * @throws IllegalArgumentException the task is not valid
	 */
	@Override
	public void execute(Runnable r){
		if(r instanceof TransferTask){
			super.execute(r);
		}
		else{
			throw new IllegalArgumentException("Not a transfer task");
		}
	}
	
	/**
	 * Set a task handler to finish the task after being executed.
	 * @param handler The task handler which will be called once a
	 * task is finished.
	 */
	public void setPostHandler(Handler handler){
		postHandler = handler;
	}

	/**
	 * Check whether the PausableThreadPoolExecutor is idle. 
	 * @return true, if neither unfinished nor waiting task.
	 * 		   false, if some tasks are not finished or waiting.
	 */
	public boolean isIdle() {
		// The two reads are separate, so a task moving from queue to worker between them can be
		// missed.
		return getActiveCount() == 0 && getQueue().size() == 0;
	}
	
	@Override
	/*
	 * Override the super's method. This one is run before a task is executed.
	 */
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // The loop re-checks after each wakeup, so a spurious wakeup or a quick re-pause keeps
            // the worker waiting.
            while (isPaused) 
            	unpaused.await();
            synchronized (workingTasks) {
            	// Added only after the pause gate, so getActiveTasks lists tasks about to run,
            	// never paused ones.
            	workingTasks.add(r);
			}
        } catch(InterruptedException ie) {
        	logger.warn("Thread Pool interrupted.", ie);
            // Restores the interrupt flag. The task then still runs, but it is not recorded in
            // workingTasks.
            t.interrupt();
            return;
        } finally {
            pauseLock.unlock();
        }
    }

	@Override
	/*
	 * Override the super's method. This one is run after a task is executed.
	 * Automatically call the handler to finish the task.
	 */
	protected void afterExecute(Runnable r, Throwable t){
		super.afterExecute(r, t);
		synchronized (workingTasks) {
			workingTasks.remove(r);
		}
		
		if(null != postHandler){
			// The cast holds because execute admits only TransferTask. afterExecute also runs when
			// the task threw, so the handler sees failed tasks too.
			postHandler.handleRequest((Task) r);
		}
	}
}
