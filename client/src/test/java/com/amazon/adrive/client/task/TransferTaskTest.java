/*
 * Pins down how transfer tasks sort failures. Most tests hand a CloudDriveException straight to an
 * upload task's exceptionHandler and read back the status and error type. Others run upload,
 * folder and selection tasks against a client that refuses or is interrupted. The last test fixes
 * how a download task numbers a new name. Tasks and temporary folders are made per test, and the
 * one state they share is the thread's interrupt flag, which the interruption test clears again.
 */
package com.amazon.adrive.client.task;

import static org.junit.Assert.*;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.net.UnknownHostException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * How a failed transfer is classified: retried, finished or errored with its error type.
 */
public class TransferTaskTest {

    /**
     * Builds an upload task with a null client; the tests only feed such tasks exceptions by hand
     * and never run them.
     */
    private static FileUploadTask task(ConflictResolution conflictResolution) {
        return FileUploadTask.builder("/local/x", "/Uploads", null, 1).conflictResolution(conflictResolution).build();
    }

    private static FileUploadTask failWith(CloudDriveException e, ConflictResolution conflictResolution) {
        FileUploadTask task = task(conflictResolution);
        // Starts from RUNNING, so a PENDING or FINISHED read afterwards can only have been set by
        // exceptionHandler.
        task.setCompletionStatus(Status.RUNNING);
        task.exceptionHandler(e);
        return task;
    }

    @Test
    public void networkAndInterruptionsLeaveTheTaskPending() {
        // The exception class is the same in both cases and the cause decides: an unknown host or
        // an interruption leaves the task PENDING to be tried again.
        assertEquals(Status.PENDING, failWith(new CloudDriveException("down", new UnknownHostException()), null).getCompletionStatus());
        assertEquals(Status.PENDING, failWith(new CloudDriveException("stop", new InterruptedException()), null).getCompletionStatus());
    }

    @Test
    public void anExistingNameFinishesOnlyWhenSkipped() {
        // The same ObjectAlreadyExistsException counts as FINISHED under NONE but as ERRORED with
        // FILE_CANNOT_BE_WRITTEN under RENAME.
        assertEquals(Status.FINISHED, failWith(new ObjectAlreadyExistsException("x"), ConflictResolution.NONE).getCompletionStatus());
        FileUploadTask renamed = failWith(new ObjectAlreadyExistsException("x"), ConflictResolution.RENAME);
        assertEquals(Status.ERRORED, renamed.getCompletionStatus());
        assertEquals(ErrorType.FILE_CANNOT_BE_WRITTEN, renamed.getErrorInfo().errorType);
    }

    @Test
    public void missingObjectsAndFilesAndQuotaAreTheirOwnErrors() {
        assertEquals(ErrorType.FILE_NOT_FOUND, failWith(new MetadataNotFoundException("x"), null).getErrorInfo().errorType);
        assertEquals(ErrorType.FILE_NOT_FOUND,
                failWith(new CloudDriveException("x", new FileNotFoundException()), null).getErrorInfo().errorType);
        // A quota failure has no cause or subclass here, only its message text, and both of these
        // messages give OVER_QUOTA.
        assertEquals(ErrorType.OVER_QUOTA, failWith(new CloudDriveException("OVER_QUOTA"), null).getErrorInfo().errorType);
        assertEquals(ErrorType.OVER_QUOTA,
                failWith(new CloudDriveException("StorageLimitException"), null).getErrorInfo().errorType);
    }

    @Test
    public void otherFailuresAreRetriedThreeTimes() {
        // This task skips the RUNNING step and takes every failure itself. A plain
        // CloudDriveException leaves it PENDING on failures one to three, and the fourth makes it
        // ERRORED with GENERAL_ERROR.
        FileUploadTask task = task(null);
        for (int i = 0; i < 3; i++) {
            task.exceptionHandler(new CloudDriveException("busy"));
            assertEquals(Status.PENDING, task.getCompletionStatus());
        }
        task.exceptionHandler(new CloudDriveException("busy"));
        assertEquals(Status.ERRORED, task.getCompletionStatus());
        assertEquals(ErrorType.GENERAL_ERROR, task.getErrorInfo().errorType);
    }

    @Test
    public void namesTheCloudRefusesAreNotSupported() throws Exception {
        // Writes a one-byte local file whose name holds '?', then runs the upload for real with a
        // client whose device token is nobody; the expected error type is FILE_IS_NOT_SUPPORTED.
        File dir = Files.createTempDirectory("upload").toFile();
        File file = new File(dir, "a?b.txt");
        Files.write(file.toPath(), new byte[] { 1 });
        FileUploadTask task = FileUploadTask.builder(file.getPath(), "/Uploads", new com.amazon.clouddrive.device.client.http.CloudDriveHttpClient(
                null, new com.amazon.clouddrive.device.account.auth.AuthClient.AuthTokenObject("nobody", "key")), 1).build();
        task.run();
        assertEquals(ErrorType.FILE_IS_NOT_SUPPORTED, task.getErrorInfo().errorType);
    }

    @Test
    public void aLookupInterruptedLeavesTheTaskPending() throws Exception {
        // Every call on this proxy throws InterruptedException. The lookup methods declare it, so
        // it reaches the task as it is and is not wrapped in UndeclaredThrowableException.
        CloudDriveClient interrupted = (CloudDriveClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CloudDriveClient.class }, (proxy, method, args) -> {
                    throw new InterruptedException();
                });
        File empty = Files.createTempDirectory("empty").toFile();
        FolderUploadTask folder = FolderUploadTask.builder(empty.getPath(), "/Uploads", interrupted).build();
        folder.run();
        // Thread.interrupted() reports and clears the flag, so the test expects the task to have
        // set the interrupt again. Clearing it also keeps later runs on this thread from starting
        // out interrupted.
        assertTrue(Thread.interrupted());
        assertEquals(Status.PENDING, folder.getCompletionStatus());

        SelectionDownloadTask selection = SelectionDownloadTask.builder(empty.getPath(),
                "{\"query\":\"from object\",\"inclusionIds\":[],\"exclusionIds\":[]}", interrupted).build();
        selection.run();
        assertTrue(Thread.interrupted());
        assertEquals(Status.PENDING, selection.getCompletionStatus());
    }

    @Test
    public void aDownloadTakesTheNextFreeNumber() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        FileDownloadTask task = FileDownloadTask.builder(new File(dir, "a.txt").getPath(), "id", null, 1).build();
        assertEquals(new File(dir, "a (2).txt").getPath(), task.generateNewName(new File(dir, "a.txt").getPath()));
        new File(dir, "a (3).txt").createNewFile();
        new File(dir, "a (x).txt").createNewFile();
        // With a (3).txt present and a (2).txt still free, the answer is a (4).txt: one above the
        // highest number there, not the first gap, and a (x).txt is ignored.
        assertEquals(new File(dir, "a (4).txt").getPath(), task.generateNewName(new File(dir, "a.txt").getPath()));
        // A leading dot starts no extension, so .bashrc takes the number at its end, as a name
        // with no dot does.
        assertEquals(new File(dir, ".bashrc (2)").getPath(), task.generateNewName(new File(dir, ".bashrc").getPath()));
        assertEquals(new File(dir, "notes (2)").getPath(), task.generateNewName(new File(dir, "notes").getPath()));
    }
}
