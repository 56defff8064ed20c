package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.common.AmznCDConstants.CtrlTaskId;
import com.amazon.adrive.client.message.DummyPostman;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.TransferMessage;
import com.amazon.adrive.client.message.TransferMessage.Event;
import com.amazon.adrive.client.message.TransferMessage.Type;
import com.amazon.adrive.client.network.NetworkSpeed;
import com.amazon.adrive.client.network.NetworkSpeedImpl;
import com.amazon.adrive.client.persistence.SimpleTransactionRecorder;
import com.amazon.adrive.client.persistence.TransactionRecorder;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.task.ControlTask;
import com.amazon.adrive.client.task.FileTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.task.Upload;
import com.amazon.adrive.client.transferer.TransferService;
import com.amazon.adrive.client.transferer.TransferServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferManagerImpl implements FileTransferManager {

   /**
    * Logger for logging.
    */
   private static final Logger logger = LoggerFactory.getLogger(FileTransferManagerImpl.class);

   /**
    * Singleton instance for this class
    */
   protected static FileTransferManagerImpl ftmInstance = null;

   /**
    * Groups the different types of {@link TransferService transferServices} that have been defined.
    */
   private static enum ServiceIndex {

      /**
       * {@link TransferService} instance for {@link Upload}
       */
      UPLOAD,
      /**
       * {@link TransferService} instance for downloads
       */
      DOWNLOAD;
   }

   /**
    * A map that groups {@link TransferService} instances
    */
   private final ConcurrentMap<ServiceIndex, TransferService> transferServices = new ConcurrentHashMap<ServiceIndex, TransferService>();
   /**
    * Completion handler for this task
    */
   private final PostTransferHandler postTransferHandler = new PostTransferHandler();

   /**
    * Queue to hold the {@link TransferTask TransferTasks} submitted by
    * {@link FileTransferManagerImpl#executeTask(TransferTask, ExeType)}
    */
   private final BlockingQueue<TransferTask> taskQueue = new LinkedBlockingQueue<TransferTask>();

   /**
    * Thread for dispatching {@link TransferTask transfer tasks}.
    */
   private final TaskDispatcher taskDispatcher = new TaskDispatcher();

   /**
    * A {@link TransactionRecorder} to monitor and persist events and status of
    * {@link Task}s that are a part of the present {@link FileTransferManager
    * transfers}.
    */
   private volatile TransactionRecorder transactionRecorder = new SimpleTransactionRecorder();

   /**
    * Factory for setting {@link TransactionRecorder}s.
    */
   private TransactionRecorderFactory transactionRecorderFactory = null;

   /**
    * For posting {@link TransferMessage messages}.
    */
   private Postman postMan = new DummyPostman();

   /**
    * Synchronizing on the lock while updating {@link #state}
    */
   private final Object stateLock = new Object();

   /**
    * Present state of the
    * {@link FileTransferManagerImpl#executeTask(TransferTask, ExeType)}
    * operation.
    */
   volatile State state = State.InActive;

   /**
    * For monitoring {@link TransferService}s.
    */
   final TransferMonitor transferMonitor = new TransferMonitor();

   /**
    * Parent task for binding the sub-trees
    */
   private ControlTask taskAll = RootTask.builder(CtrlTaskId.All.toString()).build();

   /**
    * Upload task
    */
   private ControlTask taskUpload = RootTask.builder(CtrlTaskId.Upload.toString()).build();

   /**
    * Download task
    */
   private ControlTask taskDownload = RootTask.builder(CtrlTaskId.Download.toString()).build();

   /**
    * A thread that takes {@link TransferTask transfer tasks} from the
    * {@link #taskQueue} and dispatches them. This object dispatches
    * {@link TransferTask transfer tasks} in a sequential fashion and does not
    * rely on an underlying thread-pool management system.
    *
    */
   protected class TaskDispatcher extends Thread {

      /**
       * Execute the submitted {@link TransferTask}.
       *
       * @param task
       *           The {@link TransferTask} to be {@link #taskQueue
       *           inserted} into the execution pool.
       */
      public void execute(final TransferTask task) {
         // New tasks are bound to the upload or download control node by their type, so their
         // progress counts toward that node's TaskInfo; a task that already has a parent, such as
         // one restored from the saved tree, is left where it is.
         ControlTask parent = (task instanceof Upload ? getUploadParent() : getDownloadParent());
         if (task.getParent() == null) {
            parent.addChild(task);
         }

         taskQueue.offer(task);
      }

      /**
       * Takes queued tasks one by one and dispatches them while the manager is
       * neither inactive nor idle.
       *
       * {@inheritDoc}
       */
      @Override
      public void run() {

         TransferTask task = null;
         // Dispatch tasks in sequence.
         try {
            while (true) {
               // The short sleep is a point where an interrupt raises InterruptedException, which
               // ends the loop even when the queue is never empty.
               Thread.sleep(1); // Enough to escape InterruptedException

               // The long timeout keeps the thread waiting on the queue without a busy loop; a
               // null result only means the wait timed out, and the loop polls again.
               task = taskQueue.poll(1, TimeUnit.HOURS);

               if (null == task) {
                  continue;
               }

               // The state check and the dispatch happen under stateLock, so cancel, shutdown or
               // logout cannot change the state between them. A task taken while the manager is
               // InActive or Idle is dropped rather than put back on the queue.
               synchronized (stateLock) {
                  logger.debug("Current State: {}", state);
                  if ((!state.equals(FileTransferManager.State.InActive)) && (!state.equals(FileTransferManager.State.Idle))) {
                     dispatchTask(task);
                  }
               }
            }
         }
         catch (InterruptedException e) {
            logger.error("TaskDispatcher has been interrupted", this, e);

            // Thread interrupted, assuming shutdown
            Thread.currentThread().interrupt();
            return;
         }
      }

      /**
       * @param task
       *           the task to record and hand to its transfer service
       */
      private void dispatchTask(TransferTask task) {

         assert task != null : "Task should not be null";

         // Record the status changes
         transactionRecorder.recordUpdate(task);
         // A task already in a non-retry status is not executed again; it only triggers the
         // completion check, which may move the manager to Idle and post the final message.
         if (Task.NonRetryStatus.contains(task.getCompletionStatus())) {
            checkCompletion(task);
         }
         else {
            // The service is chosen by task type, the same way execute picks the parent node.
            // After shutdown the map is empty and get returns null here.
            TransferService transService = transferServices
                  .get(task instanceof Upload ? ServiceIndex.UPLOAD : ServiceIndex.DOWNLOAD);
            assert null != transService : "TransferService can't be null";
            transService.execute(task);
         }
      }
   }

   /**
    * A helper class for monitoring transfers.
    *
    */
   private class TransferMonitor {

      /**
       * Keeps track of network speed. Used for computing 'time remaining' for a
       * task.
       */
      final Map<CtrlTaskId, NetworkSpeed> netSpeedMonitor = new HashMap<CtrlTaskId, NetworkSpeed>();

      public TransferMonitor() {
         // Initialize the network speed map
         for (CtrlTaskId taskId : CtrlTaskId.values()) {
            // One speed monitor is created for each control id, so lookups for Upload, Download
            // and All never return null.
            netSpeedMonitor.put(taskId, new NetworkSpeedImpl(AmznCDConstants.CD_LS_MOVING_WIN_SIZE, AmznCDConstants.CD_LS_DELAY_WIN_SIZE));
         }

      }

      /**
       * Clear the stats related to {@link #netSpeedMonitor}.
       *
       * @param taskId
       */
      public void clearTimeRemaining(final CtrlTaskId taskId) {
         if (netSpeedMonitor.containsKey(taskId)) {
            netSpeedMonitor.get(taskId).reset();
         }
      }

      /**
       * Clears all stats belonging to {@link #netSpeedMonitor}
       */
      public void clearTimeRemainingAll() {
         // Reset the network speed monitors.
         transferMonitor.clearTimeRemaining(CtrlTaskId.Upload);
         transferMonitor.clearTimeRemaining(CtrlTaskId.Download);
         transferMonitor.clearTimeRemaining(CtrlTaskId.All);
      }

      /**
       * Computes the time remaining for the task identified by
       * {@code taskId}.
       *
       * @param taskId
       * @return the time remaining, or -1 if it can't be computed
       */
      public long getTimeRemaining(final CtrlTaskId taskId) {
         // -1 is also returned when nothing remains, including when errored and finished bytes
         // reach the total.
         long tRemaining = -1;
         NetworkSpeed speedMonitor = netSpeedMonitor.get(taskId);
         TaskInfo taskInfo = getStatus(taskId.toString());
         long completedBytes = taskInfo.getByteCount(Status.FINISHED);
         long erroredBytes = taskInfo.getByteCount(Status.ERRORED);
         long totalBytes = taskInfo.getTotalByteCount();

         // Remaining bytes exclude both finished and errored bytes. For example, 1000 total, 300
         // finished and 100 errored gives 600 remaining.
         long remainingBytes = totalBytes - erroredBytes - completedBytes;
         if (remainingBytes > 0) {
            // The speed sample is fed the cumulative finished byte count, and only while work
            // remains.
            speedMonitor.add(completedBytes);
            int speed = speedMonitor.getSpeed();
            if (speed <= 0) {
               return tRemaining;
            }
            // Integer division of bytes by speed; with 600 bytes left at a speed of 200, this
            // returns 3. A speed of zero or less returns -1, which also avoids dividing by zero.
            tRemaining = remainingBytes / speed;
         }
         return tRemaining;
      }
   }

   /**
    * Both transfer services exist before the dispatcher starts, so a dispatched task always finds
    * its service until shutdown.
    */
   protected FileTransferManagerImpl() {

      // Create a transfer service for each index
      for (ServiceIndex tpIdx : ServiceIndex.values()) {
         transferServices.putIfAbsent(tpIdx, createTransferService(tpIdx));
      }

      // Start the dispatcher
      taskDispatcher.start();
   }

   /**
    * Get a handle to the object that manages the file transfers.
    *
    * @return a {@link FileTransferManager} instance
    */
   public synchronized static FileTransferManagerImpl getInstance() {
      // getInstance is synchronized, so only one instance and one dispatcher thread are created.
      if (null == ftmInstance) {
         ftmInstance = new FileTransferManagerImpl();
      }

      return ftmInstance;
   }

   /**
    * Default behavior for creation of a new {@link TransferService}.
    * <p>
    * This method defines the behavior that is common across all the instances
    * of {@link TransferServiceImpl TransferServices}.
    *
    * @param threadPoolIndex
    * @return {@link TransferService}
    */
   private TransferService createTransferService(ServiceIndex threadPoolIndex) {

      TransferService transferService = new TransferServiceImpl();
      transferService.setPostHandler(postTransferHandler);

      return transferService;
   }

   /**
    * Restart the pending transfers from the saved records.
    */
   private void restoreTransfer() {
      rebuildTaskTree();

      TaskInfo taskAllInfo = taskAll.getTaskInfo();
      // Pending work is resumed only when the rebuilt tree has pending files; the state is set to
      // InProgress first so that executeTask accepts the ReTry requests instead of dropping them
      // as Idle.
      if (taskAllInfo.getFileCount(TaskInfo.Status.PENDING) > 0) {
         state = State.InProgress;

         postMan.sendMessage(new TransferMessage(Type.TRANSFER, Event.RESUMED));

         executeTaskInTree(taskAll);
      }
   }

   /**
    * Rebuild the task tree
    */
   private void rebuildTaskTree() {

      // Reconstruct the task tree
      taskAll = (ControlTask) transactionRecorder.rebuildTaskTree();
      // No saved tree means a fresh one is built and recorded: the All node plus upload and
      // download children.
      if (null == taskAll) {
         // Initialize it
         taskAll = buildControlNode(CtrlTaskId.All, null);

         taskUpload = buildControlNode(CtrlTaskId.Upload, taskAll);
         taskDownload = buildControlNode(CtrlTaskId.Download, taskAll);
      }
      else {
         // Both references are cleared first so that any child missing from the saved tree is
         // detected below and created under taskAll.
         taskUpload = null;
         taskDownload = null;
         List<Task> children = taskAll.getChildren();
         for (Task task : children) {
            if (task.getTaskId().equals(CtrlTaskId.Upload.toString())) {
               taskUpload = (ControlTask) task;
            }
            else if (task.getTaskId().equals(CtrlTaskId.Download.toString())) {
               taskDownload = (ControlTask) task;
            }
         }
         if (taskUpload == null) {
            taskUpload = buildControlNode(CtrlTaskId.Upload, taskAll);
         }
         if (taskDownload == null) {
            taskDownload = buildControlNode(CtrlTaskId.Download, taskAll);
         }
      }
   }

   /**
    * Create a control node with id {@code taskId}, which is a child of
    * {@code parent}.
    *
    * @param taskId
    *           Id of the control node without any additional name distinctions.
    * @param parent
    *           Parent to which the node is attached.
    */
   private ControlTask buildControlNode(final CtrlTaskId taskId, final ControlTask parent) {
      assert null != taskId;

      final RootTask.Builder builder = RootTask.builder(taskId.toString());
      // The builder's parent call returns the base builder type, so a cast back to
      // RootTask.Builder is needed to call build.
      RootTask newTask = ((RootTask.Builder) builder.parent(parent)).build();
      // Every new control node is recorded at once so that it is part of the persisted tree.
      transactionRecorder.recordUpdate(newTask);
      return newTask;
   }

   /**
    * Trigger the element to resume pending {@link TransferTask}.
    *
    * @param root
    */
   private void executeTaskInTree(final Task root) {
      List<Task> children = root.getChildren();
      for (Task child : children) {
         if (child instanceof TransferTask) {
            // Restored transfer tasks are queued as ReTry; they keep their restored parent,
            // because execute only attaches tasks that have none.
            executeTask((TransferTask) child, ExeType.ReTry);
         }
         else {
            executeTaskInTree(child);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void pause(final String taskId) {

      // A blank id or an empty service map, as after shutdown, makes pause a no-op; any non-blank
      // id pauses every service, not one task.
      if ((transferServices.isEmpty()) || (StringUtils.isBlank(taskId))) {
         return;
      }

      // All the executing private tasks will be interrupted
      for (TransferService transferService : transferServices.values()) {
         transferService.pause();
      }

      // Set State to paused
      state = State.Paused;

      // Reset all the network speed monitors to zero.
      transferMonitor.clearTimeRemainingAll();

      postMan.sendMessage(new TransferMessage(Type.TRANSFER, Event.PAUSED));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void resume(final String taskId) {
      if ((transferServices.isEmpty()) || (StringUtils.isBlank(taskId))) {
         return;
      }

      // Only works when it's paused
      if (!state.equals(State.Paused)) {
         return;
      }

      // Resume all the transfer services
      for (TransferService transferService : transferServices.values()) {
         transferService.resume();
      }

      // Set state to InProgress
      state = State.InProgress;

      // Reset all the network speed monitors to zero.
      transferMonitor.clearTimeRemainingAll();

      postMan.sendMessage(new TransferMessage(Type.TRANSFER, Event.RESUMED));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void cancel(final String taskId) {

      if (StringUtils.isBlank(taskId)) {
         logger.info("No taskId has been set in this cancel request.");
         return;
      }

      // Idle is set before the services are cancelled and the queue is drained, so the dispatcher
      // stops dispatching. Any task it already holds is dropped, not re-queued.
      synchronized (stateLock) {
         state = State.Idle;
      }

      // Cancel the tasks already handed to the transfer services
      for (TransferService transferService : transferServices.values()) {
         transferService.cancel();
      }

      // Clear the task history
      clearHistory(getDownloadParent());
      clearHistory(getUploadParent());

      // Remove all the tasks which haven't been dispatched
      taskQueue.drainTo(new ArrayList<TransferTask>());

      // Reset all the network speed monitors to zero.
      transferMonitor.clearTimeRemainingAll();

      postMan.sendMessage(new TransferMessage(Type.TRANSFER, Event.CANCELLED));
      Runtime.getRuntime().gc();
   }

   /**
    * Clear the history of the control task.
    *
    * @param task
    */
   private void clearHistory(final ControlTask task) {
      task.removeAllChild();

      // Recording CANCELLED first and then PENDING lets the recorder see the removal of the old
      // children before the node returns to a reusable pending state; the flush persists both
      // updates immediately.
      task.setCompletionStatus(Status.CANCELLED);
      transactionRecorder.recordUpdate(task);

      // Reverse the status
      task.setCompletionStatus(Status.PENDING);
      transactionRecorder.recordUpdate(task);

      // Force the recorder to flush the changes.
      transactionRecorder.flush();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void clearHistory(final CtrlTaskId ctrlId) {
      if (null == ctrlId) {
         throw new IllegalArgumentException("Control task Id should not be null");
      }

      if (ctrlId.equals(CtrlTaskId.Upload)) {
         clearHistory(getUploadParent());
      }
      else if (ctrlId.equals(CtrlTaskId.Download)) {
         clearHistory(getDownloadParent());
      }
      else if (ctrlId.equals(CtrlTaskId.All)) {
         clearHistory(getUploadParent());
         clearHistory(getDownloadParent());
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void shutdown() {

      synchronized (stateLock) {
         state = State.InActive;
      }

      // The state goes to InActive before the flush so that no new work is accepted or dispatched
      // while the services shut down; the cleared map then makes pause and resume no-ops.
      transactionRecorder.flush();

      // Attempt to shutdown all the threads
      for (ServiceIndex tpIdx : ServiceIndex.values()) {
         TransferService transferService = transferServices.get(tpIdx);
         if (null != transferService) {
            transferService.shutdown();
         }
      }

      transferServices.clear();

      // Stop the dispatcher, which would otherwise wait on the queue and keep the JVM alive
      taskDispatcher.interrupt();
   }

   /**
    * Returns the ids of all the tasks that are under progress across all the
    * {@link TransferService}s.
    *
    */
   @Override
   public Collection<String> getActiveTasks() {
      Vector<String> activeTaskIds = new Vector<String>();
      activeTaskIds.addAll(getActiveTasks(transferServices.get(ServiceIndex.UPLOAD)));
      activeTaskIds.addAll(getActiveTasks(transferServices.get(ServiceIndex.DOWNLOAD)));

      return activeTaskIds;
   }

   private Collection<String> getActiveTasks(final TransferService service) {
      Vector<String> taskIds = new Vector<String>();
      if (null == service) {
         return taskIds;
      }
      Collection<Runnable> workingTasks = service.getActiveFileTasks();
      for (Runnable task : workingTasks) {
         // Every active file task reported by a service is treated as a Task to read its id.
         taskIds.add(((Task) task).getTaskId());
      }

      return taskIds;
   }

   /*
    * @param ctrlTask
    *           Control task, either UpTasks, DownTasks
    * @return TaskInfo, reporting pending/finished/errored stats of all the
    *         tasks belonging to {@code ctrlTask}.
    */
   private TaskInfo getStatus(final ControlTask ctrlTask, final TransferService service) {
      assert null != ctrlTask;
      assert ctrlTask.getTaskId().equals(CtrlTaskId.Upload.toString())
            || ctrlTask.getTaskId().equals(CtrlTaskId.Download.toString());

      // service must not be null; after shutdown has cleared the service map this call would fail.
      Collection<Runnable> workingTasks = service.getActiveFileTasks();
      long transferredBytes = 0;
      for (Runnable task : workingTasks) {
         if (task instanceof FileTask) {
            transferredBytes += ((FileTask) task).getMonitor()
                                                 .getBytesTransferred();
         }
      }

      // A copy is adjusted so the control task's own TaskInfo is not changed by this estimate.
      TaskInfo taskInfo = new TaskInfo(ctrlTask.getTaskInfo());
      // Bytes reported by active file monitors are capped at the RUNNING byte count, so moving
      // them to FINISHED never leaves RUNNING negative. For example, 500 bytes running with 700
      // reported moves 500.
      transferredBytes = Math.min(transferredBytes, taskInfo.getByteCount(Status.RUNNING));

      taskInfo.addBytes(Status.FINISHED, transferredBytes);
      taskInfo.addBytes(Status.RUNNING, -transferredBytes);
      return taskInfo;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TaskInfo getStatus(final String taskId) {
      if (StringUtils.isBlank(taskId)) {
         throw new IllegalArgumentException("Task Id cann't be empty.");
      }
      CtrlTaskId ctrlTaskId = CtrlTaskId.fromString(taskId);
      if (null == ctrlTaskId) {
         throw new IllegalArgumentException("getStatus only works for upload/download/all.");
      }

      TaskInfo taskInfo = null;
      if (ctrlTaskId.equals(CtrlTaskId.Upload)) {
         taskInfo = getStatus(getUploadParent(), transferServices.get(ServiceIndex.UPLOAD));
      }
      else if (ctrlTaskId.equals(CtrlTaskId.Download)) {
         taskInfo = getStatus(getDownloadParent(), transferServices.get(ServiceIndex.DOWNLOAD));
      }
      else if (ctrlTaskId.equals(CtrlTaskId.All)) {
         TaskInfo upInfo = getStatus(getUploadParent(), transferServices.get(ServiceIndex.UPLOAD));
         TaskInfo downInfo = getStatus(getDownloadParent(), transferServices.get(ServiceIndex.DOWNLOAD));

         // The All result is built as the sum of the upload and download results for every status,
         // not read from taskAll, so it includes the in-flight byte adjustment made for each side.
         TaskInfo.Builder builder = new TaskInfo.Builder(taskId);

         for (Status s : Status.values()) {
            builder.setFileCount(s, upInfo.getFileCount(s) + downInfo.getFileCount(s));
            builder.setByteCount(s, upInfo.getByteCount(s) + downInfo.getByteCount(s));
         }
         taskInfo = builder.build();
      }

      return taskInfo;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void executeTask(final TransferTask task, final ExeType exeType) {
      if ((null == task) || (null == exeType)) {
         throw new IllegalArgumentException("Task or exeType cann't be null");
      }

      // Work is accepted under stateLock so it cannot race with the dispatcher's state check.
      // InActive drops every request; Idle accepts only a NewRequest, and that request moves the
      // state to InProgress.
      synchronized (stateLock) {
         if (state.equals(State.InActive)) {
            return;
         }

         if (state.equals(State.Idle)) {
            // When idle, only new requests start a transfer
            if (!exeType.equals(ExeType.NewRequest)) {
               return;
            }

            state = State.InProgress;
         }

         taskDispatcher.execute(task);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void removeTask(final TransferTask task) {
      if (null == task) {
         throw new IllegalArgumentException("Task can be null");
      }

      // Remove the task from the task tree
      Task parent = task.getParent();
      if (null != parent) {
         parent.removeChild(task);
      }

      task.setCompletionStatus(Status.CANCELLED);
      transactionRecorder.recordUpdate(task);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void removeTaskById(final String taskId) {
      if (StringUtils.isBlank(taskId)) {
         throw new IllegalArgumentException("taskId should not be null or empty");
      }

      Task task = findTask(taskId);
      if (task instanceof TransferTask) {
         removeTask((TransferTask) task);
      }
   }

   /**
    * @param taskId
    *           id of the task to look up
    * @return the direct child of the upload or download parent with this id,
    *         or null if none
    */
   private Task findTask(final String taskId) {
      // Try taskUpload
      List<Task> children = getUploadParent().getChildren();
      for (Task t : children) {
         // Only direct children of the upload and download nodes are searched; upload is checked
         // first, so on a duplicate id the upload task is returned.
         if (t.getTaskId().equals(taskId)) {
            return t;
         }
      }
      // Try taskDownload
      children = getDownloadParent().getChildren();
      for (Task t : children) {
         if (t.getTaskId().equals(taskId)) {
            return t;
         }
      }

      return null;
   }

   /**
    * Remove all erred tasks.
    *
    * @param ctrlId
    */
   @Override
   public synchronized void removeAllErrorTasks(CtrlTaskId ctrlId) {
      // Any id other than Download or Upload, including All, clears errored tasks from both trees;
      // a null ctrlId fails here.
      if (ctrlId.equals(CtrlTaskId.Download)) {
         removeAllErrorChildren(getDownloadParent());
      }
      else if (ctrlId.equals(CtrlTaskId.Upload)) {
         removeAllErrorChildren(getUploadParent());
      }
      else {
         removeAllErrorChildren(getDownloadParent());
         removeAllErrorChildren(getUploadParent());
      }
   }

   /**
    * @param parent
    *           control node whose errored children are removed
    */
   private void removeAllErrorChildren(ControlTask parent) {
      logger.debug("Enter removeAllErrorChildren");

      /*
       * Remove the {@link Status#ERRORED errored} tasks from the present
       * control node. Create a new node, to hold the removed errored tasks.
       * Cancel that node.
       */
      List<Task> children = parent.getChildren();
      final ControlTask errParent = RootTask.builder("error").build();
      transactionRecorder.recordUpdate(errParent);

      // Force the copy to occur.
      Set<Task> errTasks = new HashSet<Task>();
      for (Task t : children) {
         if (t.getCompletionStatus().equals(Status.ERRORED)) {
            errTasks.add(t);
         }
      }

      // Remove from its original parent
      parent.removeAllChild(errTasks);

      // Add to the errParent
      for (Task t : errTasks) {
         // Re-parenting each errored task under the detached "error" node and recording it lets
         // the later CANCELLED update on that node cover all of them.
         errParent.addChild(t);
         transactionRecorder.recordUpdate(t);
      }

      logger.debug("Before delete the cancelled errorTasks");

      // The cancellation of the error node is recorded on a separate thread, so this method
      // returns before that update finishes.
      new Thread(new Runnable() {

         @Override
         public void run() {
            errParent.setCompletionStatus(Status.CANCELLED);
            transactionRecorder.recordUpdate(errParent);
         }
      }).start();

      logger.debug("Out removeAllErrorChildren");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ControlTask getDownloadParent() {
      return taskDownload;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ControlTask getUploadParent() {
      return taskUpload;
   }

   /**
    * Check whether the tree with root {@code ctrlTask} has completed all its
    * tasks.
    *
    * @param ctrlTask
    * @return true if the tree has completed
    */
   @Override
   public boolean isCompleted(final ControlTask ctrlTask) {

      logger.debug("TaskInfo: {}", ctrlTask.getTaskInfo());
      return ctrlTask.isCompleted();
   }

   /**
    * Once both the upload and the download trees have completed, mark the
    * manager idle and post a completion or error message.
    *
    * @param task
    */
   private void checkCompletion(TransferTask task) {

      boolean isUpCompletion = isCompleted(getUploadParent());
      boolean isDownCompletion = isCompleted(getDownloadParent());

      // Idle and the final message require both trees to be complete; the message type and event
      // follow only the task that triggered the check and the errored count of its parent.
      if (isUpCompletion && isDownCompletion) {
         synchronized (stateLock) {
            state = State.Idle;
         }

         // Post Message
         Message message = new TransferMessage((task instanceof Upload ? Type.UPLOAD : Type.DOWNLOAD),
               (task.getParent().getTaskInfo().getFileCount(Status.ERRORED) == 0 ? Event.COMPLETED : Event.ERRORED));
         postMan.sendMessage(message);
      }
   }

   /**
    * For internal and testing purposes only.
    * {@link #setTransactionRecorderFactory}
    *
    * @see {@link #setTransactionRecorderFactory(TransactionRecorderFactory)}
    * @param transactionRecorder
    */
   protected void setTransactionRecorder(final TransactionRecorder transactionRecorder) {
      this.transactionRecorder = transactionRecorder;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void setTransactionRecorderFactory(final TransactionRecorderFactory transactionRecorderFactory) {
      this.transactionRecorderFactory = transactionRecorderFactory;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void beforeLogin(AuthorizationEvent authorizationEvent) {
   }

   /**
    * Callback method to implement operations to be performed after the user has
    * logged in. Default implementation handles
    * {@link FileTransferManagerImpl#restoreTransfer()} operation.
    */
   @Override
   public void afterLogin(AuthorizationEvent authorizationEvent) {

      // Mark the state as Idle
      synchronized (stateLock) {
         // Idle means only new requests start work; restoreTransfer may then move the state to
         // InProgress if pending tasks were saved.
         state = State.Idle;
      }

      String rootObjectId = null;
      Object evtSource = authorizationEvent.getSource();
      if (evtSource instanceof AuthorizationManager) {
         rootObjectId = ((AuthorizationManager) evtSource).getRootObjectId();
      }

      // Swapping the recorder and rebuilding the tree hold the instance lock, so they do not
      // interleave with pause, cancel or the other synchronized operations.
      synchronized (this) {
         if (null != rootObjectId) {
            // With no root object id the current recorder is kept; otherwise
            // transactionRecorderFactory must already be set, or this line fails.
            setTransactionRecorder(transactionRecorderFactory.getTransactionRecorder(rootObjectId));
         }

         // Resume the saved pending transfers
         restoreTransfer();
      }
   }

   /**
    * Callback for handling the operation to be performed BEFORE the user logs
    * out.
    */
   @Override
   public synchronized void beforeLogout(final AuthorizationEvent authorizationEvent) {
      synchronized (stateLock) {
         // InActive is set before the services are cancelled, so queued tasks are no longer
         // dispatched and new requests are rejected.
         state = State.InActive;
      }

      transactionRecorder.flush();

      // Cancel all the transfer services
      for (ServiceIndex tpIdx : ServiceIndex.values()) {
         // This loop assumes both services are present, which holds only before shutdown.
         transferServices.get(tpIdx)
                         .cancel();
      }

      // Remove all the children of the control tasks
      getUploadParent().removeAllChild();
      getDownloadParent().removeAllChild();

      // Close the transactionRecorder
      // Using the unique data from AuthorizationManager id.
      String objectId = ((AuthorizationManager) authorizationEvent.getSource()).getRootObjectId();

      if (objectId != null) {
         // Close its reference on the transactionRecorder
         releaseTransactionResource(objectId);
      }

      logger.debug("Sign out has been called!");
   }

   /**
    * Callback for handling the operation to be performed after the user logs
    * out. The default implementation does nothing.
    *
    * @see {@link AuthorizationEventListener}
    */
   @Override
   public void afterLogout(AuthorizationEvent authorizationEvent) {
   }

   public List<TransferTask> getErrors(final CtrlTaskId ctrlTaskId) {
      List<TransferTask>errTasks = null;
      if (ctrlTaskId.equals(CtrlTaskId.Upload)) {
         errTasks = getUploadParent().getErrors();
      }
      else if (ctrlTaskId.equals(CtrlTaskId.Download)) {
         errTasks = getDownloadParent().getErrors();
      }
      else {
         // Any id other than Upload or Download reads the errors of the whole tree from taskAll.
         errTasks = taskAll.getErrors();
      }

      assert null != errTasks;
      return errTasks;
   }

   /**
    * Helper method to {@link #beforeLogout(AuthorizationEvent)}.
    * <p>
    * Close the existing {@link TransactionRecorder} object and assign the
    * {@link #transactionRecorder} a local variable of base type
    * {@link SimpleTransactionRecorder} for further operations.
    *
    * @param rootObjectId
    *           Identifier for the account.
    */
   private void releaseTransactionResource(final String rootObjectId) {

      // A SimpleTransactionRecorder replaces the account recorder before the factory releases it,
      // so later updates still have a recorder to use.
      setTransactionRecorder(new SimpleTransactionRecorder());
      transactionRecorderFactory.releaseTransactionRecorder(rootObjectId);

      // Cleanup should be performed using the TransactionRecorderFactory
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setPostman(final Postman postman) {
      this.postMan = postman;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public State getState() {
      return state;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public long getTimeRemaining(CtrlTaskId taskId) {
      return transferMonitor.getTimeRemaining(taskId);
   }
}
