/*
 * Checks TaskInfo's JSON round trip for one object and for a list, that equality and hashing
 * depend on the counts rather than on how they were set, and that blank or broken JSON gives null
 * or an empty list.
 */
package com.amazon.adrive.client.task;

import static org.junit.Assert.*;

import com.amazon.adrive.client.task.TaskInfo.Status;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * TaskInfo as the progress query writes it and the progress window reads it.
 */
public class TaskInfoTest {

    @Test
    public void jsonBothWays() {
        // Two finished files of 30 bytes and one pending file of 7 bytes give totals of 3 files
        // and 37 bytes. The time remaining is set after build and must still survive the JSON
        // round trip.
        TaskInfo info = new TaskInfo.Builder("upload").setFileCount(Status.FINISHED, 2).setByteCount(Status.FINISHED, 30)
                .setFileCount(Status.PENDING, 1).setByteCount(Status.PENDING, 7).build();
        info.setTimeRemaining(12);
        TaskInfo back = TaskInfo.jsonString2Object(TaskInfo.toJsonString(info));
        assertEquals(info, back);
        assertEquals(3, back.getTotalFileCount());
        assertEquals(37, back.getTotalByteCount());
        assertEquals(12, back.getTimeRemaining());

        // The list form keeps its order, so the second entry is the download info.
        List<TaskInfo> list = TaskInfo.jsonString2List(TaskInfo.toJsonString(Arrays.asList(info, new TaskInfo.Builder("download").build())));
        assertEquals(2, list.size());
        assertEquals("download", list.get(1).getTaskId());
    }

    @Test
    public void equalCountsAreOneKey() {
        TaskInfo counted = new TaskInfo("upload");
        counted.addFiles(Status.PENDING, 2);
        TaskInfo built = new TaskInfo.Builder("upload").setFileCount(Status.PENDING, 2).build();
        assertEquals(built, counted);
        // The set holding a single element shows that the two equal objects also share a hash
        // code.
        assertEquals(1, new HashSet<TaskInfo>(Arrays.asList(counted, built)).size());
    }

    @Test
    public void blankOrBrokenJsonGivesNothing() {
        assertNull(TaskInfo.jsonString2Object(" "));
        assertNull(TaskInfo.jsonString2Object("{broken"));
        // The two parsers differ: an empty string gives a null list, while broken list JSON gives
        // an empty list.
        assertNull(TaskInfo.jsonString2List(""));
        assertTrue(TaskInfo.jsonString2List("[{broken").isEmpty());
    }
}
