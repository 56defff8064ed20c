/*
 * A transaction recorder that keeps nothing. Each of its three methods only writes an info-level
 * log line, and rebuildTaskTree always returns null, so callers never get a root task back.
 */
package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.task.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTransactionRecorder implements TransactionRecorder {
    private static Logger logger = LoggerFactory
	    .getLogger(SimpleTransactionRecorder.class);

    @Override
    public Task rebuildTaskTree() {
        logger.info("rebuildTaskTree");
        return null;
        
    }

    @Override
    public void flush() {
        logger.info("flush");
    }

    @Override
    public void recordUpdate(Task task) {
        logger.info("recordUpdate Task: {}", task);

    }
}
