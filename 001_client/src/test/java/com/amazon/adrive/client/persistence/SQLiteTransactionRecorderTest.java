package com.amazon.adrive.client.persistence;

import static org.junit.Assert.*;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The saved task tree that the next sign-in restores.
 */
public class SQLiteTransactionRecorderTest {

    private static FileUploadTask file(String id, Task parent, Status status) {
        return FileUploadTask.builder("/local/" + id, "/Uploads", null, 3).taskId(id).parent(parent).status(status).build();
    }

    @Test
    public void recordedTreeIsRebuiltAsItWasLeft() throws Exception {
        String id = "recorder-" + System.nanoTime();
        SQLiteTransactionRecorder recorder = new SQLiteTransactionRecorder(id);
        Task all = RootTask.builder("all").build();
        Task upload = ((RootTask.Builder<?>) RootTask.builder("upload").parent(all)).build();
        FileUploadTask pending = file("pending", upload, Status.PENDING);
        FileUploadTask running = file("running", upload, Status.PENDING);
        FileUploadTask failed = file("failed", upload, Status.PENDING);
        FileUploadTask done = file("done", upload, Status.PENDING);
        FileUploadTask cancelled = file("cancelled", upload, Status.PENDING);
        for (Task t : new Task[] { all, upload, pending, running, failed, done, cancelled }) {
            recorder.recordUpdate(t);
        }
        recorder.flush();
        running.setCompletionStatus(Status.RUNNING);
        failed.markErrored(new TransferTask.ErrorInfo(ErrorType.OVER_QUOTA, new Date(1234567)));
        done.setCompletionStatus(Status.FINISHED);
        cancelled.setCompletionStatus(Status.CANCELLED);
        for (Task t : new Task[] { running, failed, done, cancelled }) {
            recorder.recordUpdate(t);
        }
        recorder.flush();
        recorder.close();

        SQLiteTransactionRecorder reopened = new SQLiteTransactionRecorder(id);
        Task root = reopened.rebuildTaskTree();
        reopened.close();
        assertEquals("all", root.getTaskId());
        Task restoredUpload = root.getChildren().get(0);
        Map<String, Task> byId = new HashMap<String, Task>();
        for (Task t : restoredUpload.getChildren()) {
            byId.put(t.getTaskId(), t);
        }
        assertEquals(3, restoredUpload.getChildren().size());
        assertEquals(Status.PENDING, byId.get("pending").getCompletionStatus());
        assertEquals(Status.PENDING, byId.get("running").getCompletionStatus());
        TransferTask restoredFailure = (TransferTask) byId.get("failed");
        assertEquals(ErrorType.OVER_QUOTA, restoredFailure.getErrorInfo().errorType);
        assertEquals(1234567, restoredFailure.getErrorInfo().errorDate.getTime());
        assertEquals("/local/pending", ((TransferTask) byId.get("pending")).getLocalPath());
        assertEquals(2, root.getTaskInfo().getFileCount(Status.PENDING));
        assertEquals(1, root.getTaskInfo().getFileCount(Status.ERRORED));
    }
}
