/*
 * Writes task trees through SQLiteTransactionRecorder, closes it, and reopens the database under
 * the same id to check what rebuildTaskTree returns. Finished and cancelled files are dropped,
 * running ones come back as PENDING, errors keep their type and time, and the root's counts are
 * worked out again. Each test takes a fresh id from System.nanoTime so databases from other tests
 * or runs don't mix. The last test first writes older table layouts with plain JDBC into the data
 * path under the id the recorder then opens.
 */
package com.amazon.adrive.client.persistence;

import static org.junit.Assert.*;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The saved task tree that the next sign-in restores.
 */
public class SQLiteTransactionRecorderTest {

    private static FileUploadTask file(String id, Task parent, Status status) {
        // A three-byte upload of /local/<id> into /Uploads. Building it with a parent attaches it
        // to that parent.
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
        // The whole tree is first recorded as pending and flushed. The four status changes are
        // then recorded and flushed separately, so the rebuild must reflect the later writes.
        for (Task t : new Task[] { all, upload, pending, running, failed, done, cancelled }) {
            recorder.recordUpdate(t);
        }
        recorder.flush();
        running.setCompletionStatus(Status.RUNNING);
        // The fixed date of 1234567 ms lets the error time be compared exactly after the round
        // trip.
        failed.markErrored(new TransferTask.ErrorInfo(ErrorType.OVER_QUOTA, new Date(1234567)));
        done.setCompletionStatus(Status.FINISHED);
        cancelled.setCompletionStatus(Status.CANCELLED);
        for (Task t : new Task[] { running, failed, done, cancelled }) {
            recorder.recordUpdate(t);
        }
        recorder.flush();
        // Closed before a second recorder opens the same id.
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
        // Five files were recorded and three come back: pending, running (reset to PENDING) and
        // failed. The finished and cancelled files are gone.
        assertEquals(3, restoredUpload.getChildren().size());
        assertEquals(Status.PENDING, byId.get("pending").getCompletionStatus());
        assertEquals(Status.PENDING, byId.get("running").getCompletionStatus());
        TransferTask restoredFailure = (TransferTask) byId.get("failed");
        assertEquals(ErrorType.OVER_QUOTA, restoredFailure.getErrorInfo().errorType);
        assertEquals(1234567, restoredFailure.getErrorInfo().errorDate.getTime());
        assertEquals("/local/pending", ((TransferTask) byId.get("pending")).getLocalPath());
        // Root counts are recomputed from the rebuilt files: pending plus running give 2 PENDING,
        // and failed gives 1 ERRORED.
        assertEquals(2, root.getTaskInfo().getFileCount(Status.PENDING));
        assertEquals(1, root.getTaskInfo().getFileCount(Status.ERRORED));
    }

    /**
     * Opens the id, rebuilds, closes, and maps the root's direct children by task id; only one
     * task per id is kept.
     */
    private static Map<String, Task> rebuiltChildren(String id) throws Exception {
        SQLiteTransactionRecorder reopened = new SQLiteTransactionRecorder(id);
        Task root = reopened.rebuildTaskTree();
        reopened.close();
        Map<String, Task> byId = new HashMap<String, Task>();
        for (Task t : root.getChildren()) {
            byId.put(t.getTaskId(), t);
        }
        return byId;
    }

    @Test
    public void writesSinceTheLastFlushAreKept() throws Exception {
        String id = "recorder-" + System.nanoTime();
        SQLiteTransactionRecorder recorder = new SQLiteTransactionRecorder(id);
        Task all = RootTask.builder("all").build();
        FileUploadTask first = file("again", all, Status.PENDING);
        recorder.recordUpdate(all);
        recorder.recordUpdate(first);
        recorder.flush();
        // A cancelled file leaves no rows behind, so the same file can be queued again.
        first.setCompletionStatus(Status.CANCELLED);
        recorder.recordUpdate(first);
        FileUploadTask kept = file("kept", all, Status.PENDING);
        recorder.recordUpdate(kept);
        // A new task reuses the id "again" after the cancelled one, before any flush. It must come
        // back with its own local path.
        recorder.recordUpdate(file("again", all, Status.PENDING));
        // A task recorded twice fails alone.
        recorder.recordCreation(kept);
        // No flush before close, yet everything recorded after the first flush must be found when
        // the database is reopened.
        recorder.close();

        Map<String, Task> byId = rebuiltChildren(id);
        assertEquals("/local/kept", ((TransferTask) byId.get("kept")).getLocalPath());
        assertEquals("/local/again", ((TransferTask) byId.get("again")).getLocalPath());
    }

    @Test
    public void olderAndUnversionedDatabasesOpen() throws Exception {
        // Two layouts: a full older one with schema_version 1 in config, and one with only an
        // empty config table and no version row.
        String[][] schemas = {
                { "CREATE TABLE config( key TEXT PRIMARY KEY NOT NULL, value TEXT)",
                        "INSERT INTO config(key, value) values('schema_version', 1)",
                        "CREATE TABLE typeEnum(  typeId INTEGER PRIMARY KEY,  name TEXT NOT NULL)",
                        "INSERT INTO typeEnum values(0, 'ROOT'), (1, 'FILE'), (2, 'FOLDER')",
                        "CREATE TABLE statusEnum(  statusId INTEGER PRIMARY KEY,  name TEXT NOT NULL)",
                        "INSERT INTO statusEnum values(0, 'PENDING'), (1, 'PAUSED'), (2, 'RUNNING'), (3, 'FINISHED'), (4, 'ERRORED'), (5, 'CANCELLED')",
                        "CREATE TABLE tasks(  taskId TEXT PRIMARY KEY NOT NULL,  parentTaskId TEXT REFERENCES tasks(taskId) ON DELETE CASCADE,  typeId INTEGER NOT NULL REFERENCES typeEnum(typeId))",
                        "CREATE TABLE transferTasks(  taskId TEXT PRIMARY KEY NOT NULL REFERENCES tasks(taskId) ON DELETE CASCADE,  localPath TEXT NOT NULL,  cloudPath TEXT NOT NULL,  direction INTEGER NOT NULL,  filesize INTEGER, statusId INTEGER NOT NULL REFERENCES statusEnum(statusId))" },
                { "CREATE TABLE config( key TEXT PRIMARY KEY NOT NULL, value TEXT)" } };
        for (String[] schema : schemas) {
            String id = "recorder-" + System.nanoTime();
            // SQLite cannot create missing folders, so the data folder is made before the file is
            // opened.
            new File(OS.getDataPath()).mkdirs();
            // The prepared connection is closed by try-with-resources before the recorder opens
            // the same file.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + OS.getDataPath() + id + ".db");
                    Statement stat = db.createStatement()) {
                for (String sql : schema) {
                    stat.executeUpdate(sql);
                }
            }
            SQLiteTransactionRecorder recorder = new SQLiteTransactionRecorder(id);
            Task all = RootTask.builder("all").build();
            recorder.recordUpdate(all);
            recorder.recordUpdate(file("new", all, Status.PENDING));
            recorder.close();
            // Under both layouts the recorder must store a new file and return it as PENDING.
            assertEquals(Status.PENDING, rebuiltChildren(id).get("new").getCompletionStatus());
        }
    }
}
