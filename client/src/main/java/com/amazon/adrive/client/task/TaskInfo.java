/*
 * Tracks, for one task id, how many files and bytes sit in each Status, with one atomic counter
 * per status so that single updates from several threads are not lost. Counters start from the
 * Builder's ordinal-indexed arrays (the id-only and builder constructors) or from another instance
 * (the copy constructor), and each of these creates an entry for every status; Jackson fills them
 * through the no-arg constructor instead. Jackson serialization also defines identity: toString is
 * the JSON text, and equals and hashCode compare and hash that text. Static helpers convert single
 * instances and lists to and from JSON, logging failures and returning null or an empty list.
 */
package com.amazon.adrive.client.task;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TaskInfo
{
    public static Logger logger = Logger.getLogger(TaskInfo.class);
    private String taskId;

    /**
     * Each constant's number equals its ordinal in declaration order, from 0 for PENDING to 5 for
     * CANCELLED.
     */
    public static enum Status {
        PENDING(0),
        PAUSED(1),
        RUNNING(2),
        FINISHED(3),
        ERRORED(4),
        CANCELLED(5),;

        private final int value;

        private Status(int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Overloads the enum's built-in valueOf(String) and scans every constant for a matching
         * number; valueOf(3) gives FINISHED, while an unknown number such as 6 gives null, so
         * callers must check the result.
         */
        public static Status valueOf(int value) {
            for (Status s : Status.values()) {
                if (s.getValue() == value) {
                    return s;
                }
            }

            return null;
        }
    }

    /**
     * The public, copy and builder constructors fill an entry for every status. After the no-arg
     * constructor the maps are filled from JSON.
     */
    @JsonProperty
    protected Map<Status, AtomicInteger> fileCounts = new HashMap<Status, AtomicInteger>();

    @JsonProperty
    protected Map<Status, AtomicLong> byteCounts = new HashMap<Status, AtomicLong>();

    /**
     * Starts at -1 and changes only through setTimeRemaining; the copy and builder constructors
     * leave it at -1.
     */
    long timeRemaining = -1;
    /**
     * Collects starting counts in arrays indexed by Status ordinal, so any status not set starts
     * at zero; setFileCount(RUNNING, 5) writes fileCounts[2].
     */
    public static class Builder {
        protected String taskId;
        protected int[] fileCounts = new int[Status.values().length];
        protected long[] byteCounts = new long[Status.values().length];

        public Builder(String taskId){
            this.taskId = taskId;
        }

        public Builder setFileCount(Status status, int fileCount){
            this.fileCounts[status.ordinal()] = fileCount;
            return this;
        }
        
        public Builder setByteCount(Status status, long byteCount){
            this.byteCounts[status.ordinal()] = byteCount;
            return this;
        }
        public TaskInfo build(){
            return new TaskInfo(this);
        }
    }

    @SuppressWarnings("unused")
    private TaskInfo() {
        this.setTaskId(null);
    }

    /**
     * Goes through the Builder path, so every status starts at zero files and zero bytes.
     */
    public TaskInfo(String taskId) {
        this(new Builder(taskId));
    }

    /**
     * Creates fresh atomic counters holding the original's current values, so later changes to
     * either instance don't reach the other; each value is read separately, so concurrent updates
     * to the original can land between reads.
     */
    public TaskInfo(final TaskInfo original) {
        this.taskId = original.getTaskId();
        
        for (Status s : Status.values()) {
            this.fileCounts.put(s, new AtomicInteger(original.getFileCount(s)));
            this.byteCounts.put(s, new AtomicLong(original.getByteCount(s)));
        }
    }

    protected TaskInfo(final Builder builder){
        this.taskId = builder.taskId;
        for (Status s: Status.values()){
            this.fileCounts.put(s, new AtomicInteger(builder.fileCounts[s.ordinal()]));
            this.byteCounts.put(s, new AtomicLong(builder.byteCounts[s.ordinal()]));
        }
    }

    public String getTaskId() {

        return taskId;
    }

    private void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Atomically adds delta, which may be negative, to one status's counter and returns the new
     * value; a null status or one with no map entry throws NullPointerException.
     */
    public int addFiles(Status status, int delta) {
        return fileCounts.get(status).addAndGet(delta);
    }

    public int removeFiles(Status status, int delta) {
        // Negates delta and reuses addFiles: with a count of 5, removeFiles(s, 2) adds -2 and
        // returns 3.
        return addFiles(status, -1 * delta);
    }

    public int getFileCount(Status status) {
        return fileCounts.get(status).get();
    }

    public void setFileCount(Status status, int count) {
        fileCounts.get(status).set(count);
    }

    public void setTimeRemaining(long tRemaining) {
        this.timeRemaining = tRemaining;
    }

    public long getTimeRemaining() {
        return timeRemaining;
    }

    @JsonIgnore
    public int getTotalFileCount() {

        int total = 0;

        for (Status s : Status.values()) {
            total += fileCounts.get(s).get();
        }

        return total;
    }

    public long addBytes(Status status, long delta) {
        return byteCounts.get(status).addAndGet(delta);
    }

    public long getByteCount(Status status) {
        return byteCounts.get(status).get();
    }

    /**
     * Sums per counter exactly like getTotalFileCount and is kept out of the JSON for the same
     * reason.
     */
    @JsonIgnore
    public long getTotalByteCount() {

        long total = 0;

        for (Status s : Status.values()) {
            total += byteCounts.get(s).get();
        }

        return total;
    }

    public long removeBytes(Status status, long delta) {
        // For example, removeBytes(s, 100) on a count of 300 adds -100 and returns 200.
        return addBytes(status, -1 * delta);
    }

    protected String getByteCounts() {
        return byteCounts.toString();
    }

    public void setByteCount(Status status, long count) {
        byteCounts.get(status).set(count);
    }

    @Override
    public String toString() {
        // Jackson writes the public getter values and the @JsonProperty maps; if serialization
        // fails, the helper logs the error and this returns null.
        return TaskInfo.toJsonString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares, so equal instances hash alike.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // TaskInfo even when the JSON matches.
        if (obj.getClass() != getClass()) {
            return false;
        }

        TaskInfo rhs = (TaskInfo) obj;

        // Compares the serialized text, so the taskId and every counter must match.
        return this.toString().equals(rhs.toString());

    }

    public static TaskInfo jsonString2Object(String jsonString) {
        
        // Blank input (null, empty or whitespace only) gives null, and a parse or mapping failure
        // below is logged and also gives null.
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        TaskInfo taskStatus = null;
        try {

            taskStatus = mapper.readValue(jsonString, TaskInfo.class);

        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return taskStatus;
    }

    public static List<TaskInfo> jsonString2List(String jsonString) {
        
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        List<TaskInfo> retListTaskStatusData = new LinkedList<TaskInfo>();
        try {

            // The anonymous TypeReference subclass keeps the List<TaskInfo> element type at
            // runtime, so Jackson builds TaskInfo objects instead of plain maps.
            List<TaskInfo> taskStatusList = mapper.readValue(jsonString, new TypeReference<List<TaskInfo>>() {});
            // Because results are copied into the list created above, a failed read returns an
            // empty list, whereas blank input returns null.
            retListTaskStatusData.addAll(taskStatusList);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return retListTaskStatusData;
    }

    /**
     * Serializes the collection as a JSON array; any failure is logged and null is returned.
     */
    public static String toJsonString(Collection<TaskInfo> taskStatusDataList) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(taskStatusDataList);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }

        return jsonString;
    }

    public static String toJsonString(TaskInfo taskStatus) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(taskStatus);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }

        return jsonString;
    }


}
