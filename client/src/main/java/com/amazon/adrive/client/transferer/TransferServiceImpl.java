package com.amazon.adrive.client.transferer;

import com.amazon.adrive.client.task.FolderTask;
import com.amazon.adrive.client.task.Handler;
import com.amazon.adrive.client.task.TransferTask;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TransferServiceImpl implements TransferService {
	private static enum ThreadPoolIndex{
		FILE,
		FOLDER
	}

	/**
	 * FolderTask instances go to the FOLDER pool and everything else to FILE.
	 */
	private final ConcurrentMap<ThreadPoolIndex, PausableThreadPoolExecutor> threadPools = new ConcurrentHashMap<ThreadPoolIndex, PausableThreadPoolExecutor>();
	private final ConcurrentMap<ThreadPoolIndex, LinkedBlockingQueue<TransferTask>> threadPoolQueues = new ConcurrentHashMap<ThreadPoolIndex, LinkedBlockingQueue<TransferTask>>();
	
	public TransferServiceImpl(){
		for(ThreadPoolIndex tpIdx: ThreadPoolIndex.values()){
			// The queue must be in the map first, because createThreadPoolExecutor reads it from
			// there.
			threadPoolQueues.putIfAbsent(tpIdx, new LinkedBlockingQueue<TransferTask>());
			threadPools.putIfAbsent(tpIdx, createThreadPoolExecutor(tpIdx));
		}
	}
	
	private PausableThreadPoolExecutor createThreadPoolExecutor(ThreadPoolIndex threadPoolIndex){
		LinkedBlockingQueue<TransferTask> linkedQueue = threadPoolQueues.get(threadPoolIndex);
		assert null != linkedQueue;
		PausableThreadPoolExecutor threadPool = new PausableThreadPoolExecutor(
				PausableThreadPoolExecutor.NUM_OF_CORE_THREADS, PausableThreadPoolExecutor.NUM_OF_MAX_THREADS,
				PausableThreadPoolExecutor.WAITING_TIME, TimeUnit.SECONDS, linkedQueue, threadPoolIndex.toString());
		// During construction postHandler is still null, so new pools have no handler until
		// setPostHandler is called.
		threadPool.setPostHandler(postHandler);
		return threadPool;
	}

	/**
	 * Pause currently executing tasks in the thread pool and 
	 * preventing the waiting tasks from starting. Note that the method 
	 * will not interrupt running tasks. Tasks can be resumed later.
	 */
	@Override
	public synchronized void pause() {
		// Only the FILE pool is paused; the FOLDER pool keeps running.
		ThreadPoolIndex fileThreadPool = ThreadPoolIndex.FILE;
		PausableThreadPoolExecutor threadPool = threadPools.get(fileThreadPool);
		assert null != threadPool;
		if(threadPool.isPaused()){
			return;
		}
		
		threadPool.pause();
		
		// shutdownNow on the old pool also interrupts its running workers and returns the tasks
		// still queued.
		List<? extends Runnable> waitingTasks = renewThreadPool(fileThreadPool, true);
		
		// Move the waiting tasks to the new, paused thread pool
		threadPool = threadPools.get(fileThreadPool);
		for(Runnable task: waitingTasks){
			// Resume those tasks not executed
			threadPool.execute(task);
		}
	}
	
	/**
	 * Cancel all threads in the thread pool. Uncommitted tasks
	 * residual in ThreadPoolExecutor are removed before the
	 * message is given back to the caller. All threads are stopped
	 * immediately after being canceled.
	 */
	@Override
	public synchronized void cancel(){
		for(ThreadPoolIndex tpIdx: ThreadPoolIndex.values()){
			// The returned queued tasks are dropped. The new pools are created unpaused, so cancel
			// also ends a pause.
			renewThreadPool(tpIdx, false);
		}
	}
	
	/**
	 * Resume all paused threads and recover to  normal state.
	 */
	@Override
	public synchronized void resume(){
	    assert(!threadPools.isEmpty()): "ThreadPool should not be empty";
		// Only FILE is resumed, matching pause, which touches only FILE.
		threadPools.get(ThreadPoolIndex.FILE).resume();
	}

	@Override
	public synchronized void shutdown(){
		for(ThreadPoolIndex tpIdx: ThreadPoolIndex.values()){
			PausableThreadPoolExecutor threadPool = threadPools.get(tpIdx);
			if(null != threadPool){
				threadPool.shutdownNow();
			}
		}
		// Pools are not recreated. Later calls that look up a pool get null.
		threadPools.clear();
	}


	private Handler postHandler = null;
	@Override
	public synchronized void setPostHandler(Handler handler){
		postHandler = handler;
		// Reset the post handler for all thread pools
		if(!threadPools.isEmpty()){
			for(ThreadPoolIndex key : threadPools.keySet()){
				threadPools.get(key).setPostHandler(postHandler);
			}
		}
	}

	/**
	 * Add a task to the thread pool for execution.
	 * PausableThreadPoolExecutor will call the post-transfer 
	 * callback once the task is finished.
	 * @param r TransferTask to be executed sometime in the future.
	 */
	@Override
	public synchronized void execute(Runnable r){
		if(r instanceof FolderTask){
			threadPools.get(ThreadPoolIndex.FOLDER).execute(r);
		}else{
			threadPools.get(ThreadPoolIndex.FILE).execute(r);
		}
	}
	
	/**
	 * Check whether the PausableThreadPoolExecutor is paused 
	 * @return
	 */
	@Override
	public synchronized boolean isPaused(){
		return threadPools.get(ThreadPoolIndex.FILE).isPaused();
	}

	/**
	 * Test whether the thread pool is idle. When there are still some uncommitted 
	 * or unfinished tasks, the thread pool isn't idle, otherwise, it's idle.
	 * @return true is the thread pool is idle; false otherwise
	 */
	@Override
	public synchronized boolean isIdle() {
		return threadPools.get(ThreadPoolIndex.FOLDER).isIdle() 
				&& threadPools.get(ThreadPoolIndex.FILE).isIdle();
	}

	private List<? extends Runnable> renewThreadPool(ThreadPoolIndex tpIndex, boolean paused){
		assert(null != tpIndex);
		
		PausableThreadPoolExecutor threadPool = threadPools.get(tpIndex);
		threadPool.pause();
		
		// Give the new thread pool a fresh queue; the tasks still waiting
		// in the old queue are drained by shutdownNow below.
		threadPoolQueues.replace(tpIndex, new LinkedBlockingQueue<TransferTask>());
		
		// Create new instance for pool execution
		PausableThreadPoolExecutor newThreadPool = createThreadPoolExecutor(tpIndex);
		if(paused){
			newThreadPool.pause();
		}
		// From here execute sends new tasks to the new pool, while the old one is shut down below.
		threadPools.replace(tpIndex, newThreadPool);
		
		
		return threadPool.shutdownNow();// Actually, the same as the old queue
	}

	/**
	 * Return the current uncompleted file tasks.
	 * @return A collection of TransferTask
	 */
	@Override
	public synchronized Collection<Runnable> getActiveFileTasks(){
		// Lists tasks past the pause gate and not yet finished; queued tasks are not included.
		return threadPools.get(ThreadPoolIndex.FILE).getActiveTasks();
	}
}
