/*
 * Tests how counts spread through the task tree. Building a task with a parent lists and counts it
 * once, status changes move file and byte counts in every ancestor, a finished folder leaves the
 * counts while a finished file stays, and removing children takes their counts away. It also
 * checks that a control task is complete once nothing under it is pending or running, and that a
 * file refuses children.
 */
package com.amazon.adrive.client.task;

import static org.junit.Assert.*;

import com.amazon.adrive.client.task.TaskInfo.Status;

import java.util.Arrays;

import org.junit.Test;

/**
 * The task tree's counts and status moves, which progress, completion and the errors list read.
 */
public class TaskTreeTest {

    private static FileUploadTask file(String id, long size, Task parent) {
        // Built with no status; the assertions below show a new file counts as PENDING.
        return FileUploadTask.builder("/local/" + id, "/Uploads", null, size).taskId(id).parent(parent).build();
    }

    @Test
    public void aTaskBuiltWithAParentIsListedAndCountedOnce() {
        ControlTask root = RootTask.builder("upload").build();
        // No addChild call is made, because the parent given to the builder is enough. The folder
        // counts as one file with no bytes, giving 2 files and 10 bytes.
        file("x", 10, root);
        FolderUploadTask.builder("/local/dir", "/Uploads", null).taskId("dir").parent(root).build();
        assertEquals(2, root.getChildren().size());
        assertEquals(2, root.getTaskInfo().getFileCount(Status.PENDING));
        assertEquals(10, root.getTaskInfo().getByteCount(Status.PENDING));
    }

    @Test
    public void fileStatusMovesItsCountsUpEveryAncestor() {
        ControlTask all = RootTask.builder("all").build();
        ControlTask upload = ((RootTask.Builder<?>) RootTask.builder("upload").parent(all)).build();
        FileUploadTask x = file("x", 10, upload);
        x.setCompletionStatus(Status.RUNNING);
        // Setting the same status twice must not count the file twice: RUNNING stays at 1 file and
        // 10 bytes at the top.
        x.setCompletionStatus(Status.RUNNING);
        assertEquals(1, all.getTaskInfo().getFileCount(Status.RUNNING));
        assertEquals(10, all.getTaskInfo().getByteCount(Status.RUNNING));
        assertEquals(0, all.getTaskInfo().getFileCount(Status.PENDING));
        x.setCompletionStatus(Status.FINISHED);
        assertEquals(1, upload.getTaskInfo().getFileCount(Status.FINISHED));
        // A finished file still counts, so the total stays 10 bytes.
        assertEquals(10, upload.getTaskInfo().getTotalByteCount());
    }

    @Test
    public void aFolderStopsCountingOnceItEnds() {
        ControlTask root = RootTask.builder("upload").build();
        FolderUploadTask folder = FolderUploadTask.builder("/local/dir", "/Uploads", null).taskId("dir").parent(root).build();
        folder.setCompletionStatus(Status.RUNNING);
        assertEquals(1, root.getTaskInfo().getFileCount(Status.RUNNING));
        folder.setCompletionStatus(Status.FINISHED);
        // Unlike a file, a finished folder drops out of the counts entirely, leaving 0 files.
        assertEquals(0, root.getTaskInfo().getTotalFileCount());
    }

    @Test
    public void controlTaskIsCompleteWithNothingPendingOrRunning() {
        ControlTask root = RootTask.builder("upload").build();
        // An empty control task counts as complete.
        assertTrue(root.isCompleted());
        FileUploadTask x = file("x", 1, root);
        assertFalse(root.isCompleted());
        x.setCompletionStatus(Status.RUNNING);
        assertFalse(root.isCompleted());
        x.markErrored(com.amazon.adrive.client.error.ErrorType.OVER_QUOTA);
        // An errored file no longer keeps its parent incomplete, and it appears in the parent's
        // error list.
        assertTrue(root.isCompleted());
        assertEquals(Arrays.asList(x), root.getErrors());
    }

    @Test
    public void removingChildrenTakesTheirCountsAway() {
        ControlTask root = RootTask.builder("upload").build();
        FileUploadTask x = file("x", 10, root);
        FileUploadTask y = file("y", 5, root);
        root.removeChild(x);
        assertEquals(Arrays.asList(y), root.getChildren());
        // Removing x takes 10 of the 15 bytes away, leaving 5, and clears x's parent.
        assertEquals(5, root.getTaskInfo().getTotalByteCount());
        assertNull(x.getParent());
        root.removeAllChild();
        assertTrue(root.getChildren().isEmpty());
        assertEquals(0, root.getTaskInfo().getTotalFileCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFileHasNoChildren() {
        // A file is a leaf, so addChild throws an IllegalArgumentException.
        file("x", 1, null).addChild(file("y", 1, null));
    }
}
