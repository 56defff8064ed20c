/*
 * Unit tests for a FileTransferManagerImpl built directly, with no running service. They check
 * that requests are dropped while the manager is InActive, that afterLogin makes it Idle, and that
 * beforeLogout empties the upload list and makes it InActive again. They also check that errored
 * tasks can be removed all at once for one direction or one at a time by id, which marks the task
 * CANCELLED. A last test checks UrlLauncher's addresses when nobody is signed in; it registers the
 * shared AuthorizationManager in the SingletonContainer and clears its system property in finally
 * so later tests don't see it.
 */
package com.amazon.adrive.client.localsvc;

import static org.junit.Assert.*;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants.CtrlTaskId;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.TaskInfo.Status;

import java.util.Arrays;

import org.junit.Test;

/**
 * The manager's states around sign-in and sign-out, its error removal, and the web addresses for
 * a signed-out user.
 */
public class FileTransferManagerImplTest {
    /**
     * One event serves for both afterLogin and beforeLogout. Its source is the process-wide
     * AuthorizationManager and its second argument is empty.
     */
    private final AuthorizationEvent event = new AuthorizationEvent(AuthorizationManager.getInstance(), "");

    private static FileUploadTask file(String id, Status status) {
        // A one-byte upload of /local/<id> into /Uploads, with the given id and status.
        return FileUploadTask.builder("/local/" + id, "/Uploads", null, 1).taskId(id).status(status).build();
    }

    @Test
    public void requestsCountOnlyWhileSignedIn() {
        FileTransferManagerImpl manager = new FileTransferManagerImpl();
        assertEquals(FileTransferManager.State.InActive, manager.getState());
        // While InActive, a new request adds nothing to the upload list.
        manager.executeTask(file("x", Status.PENDING), FileTransferManager.ExeType.NewRequest);
        assertTrue(manager.getUploadParent().getChildren().isEmpty());

        manager.afterLogin(event);
        assertEquals(FileTransferManager.State.Idle, manager.getState());
        // Even when Idle, a ReTry of a task that was never added leaves the list empty.
        manager.executeTask(file("y", Status.PENDING), FileTransferManager.ExeType.ReTry);
        assertTrue(manager.getUploadParent().getChildren().isEmpty());

        // Added straight to the upload parent so that beforeLogout has something to clear.
        manager.getUploadParent().addChild(file("z", Status.PENDING));
        manager.beforeLogout(event);
        assertEquals(FileTransferManager.State.InActive, manager.getState());
        assertTrue(manager.getUploadParent().getChildren().isEmpty());
    }

    @Test
    public void errorsAreRemovedAllOrOneByOne() {
        FileTransferManagerImpl manager = new FileTransferManagerImpl();
        FileUploadTask pending = file("pending", Status.PENDING);
        FileUploadTask first = file("first", Status.ERRORED);
        FileUploadTask second = file("second", Status.ERRORED);
        FileUploadTask third = file("third", Status.ERRORED);
        // Uploads hold one pending and two errored tasks, and downloads hold one errored task.
        // getErrors(Upload) therefore counts 2, since the pending task and the download side are
        // not included.
        for (FileUploadTask t : new FileUploadTask[] { pending, first, second }) {
            manager.getUploadParent().addChild(t);
        }
        manager.getDownloadParent().addChild(third);
        assertEquals(2, manager.getErrors(CtrlTaskId.Upload).size());

        manager.removeAllErrorTasks(CtrlTaskId.Upload);
        assertTrue(manager.getErrors(CtrlTaskId.Upload).isEmpty());
        // Removing upload errors keeps the pending task and leaves the download error alone.
        assertEquals(Arrays.asList(pending), manager.getUploadParent().getChildren());
        assertEquals(Arrays.asList(third), manager.getErrors(CtrlTaskId.Download));

        // Removal by id also finds tasks under the download parent, and the removed task ends
        // CANCELLED rather than ERRORED.
        manager.removeTaskById("third");
        assertTrue(manager.getErrors(CtrlTaskId.Download).isEmpty());
        assertEquals(Status.CANCELLED, third.getCompletionStatus());
    }

    @Test
    public void signedOutUsersGetTheDefaultMarketplace() {
        SingletonContainer.getInstance().register(Singleton.AUTHORIZATIONMANAGER, AuthorizationManager.getInstance());
        // With this property set to another host, a launcher with no signed-in user still answers
        // with the default host and addresses.
        System.setProperty("ADriveService.marketPlaceAsUrl.prod", "www.amazon.de");
        try {
            UrlLauncher launcher = new UrlLauncher();
            assertEquals("www.amazon.com", launcher.getMarketBaseUrl());
            assertEquals("http://www.amazon.com/gp/drive/files/Uploads",
                    launcher.getMarketUrlFromUsURL("http://www.amazon.com/gp/drive/files/Uploads"));
            // No terms-of-use address is given while signed out, but the attribution page is.
            assertNull(launcher.getTOU());
            assertEquals("http://www.amazon.com/gp/drive/attribution", launcher.getTPL());
        } finally {
            System.clearProperty("ADriveService.marketPlaceAsUrl.prod");
        }
    }
}
