/*
 * Process-wide pool of transaction recorders keyed by id. getInstance returns one shared factory.
 * getTransactionRecorder returns the pooled recorder for an id, or creates one and pools it.
 * releaseTransactionRecorder flushes the recorder, closes it if it is a SQLite one and removes it
 * from the pool. Both pool methods are synchronized on the factory, so the map is only touched
 * under that lock.
 */
package com.amazon.adrive.client.persistence;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionRecorderFactory {

    private static Logger logger = LoggerFactory
            .getLogger(TransactionRecorderFactory.class);

    public static final String MAGIC_WORD = "xyzzy";

    private final Map<String, TransactionRecorder> objectPool;

    // Lazy initialization holder class idiom
    private static class TransactionRecorderFactoryHolder {
        /**
         * Built when getInstance first loads the holder class; class initialization runs once, so
         * every caller gets this same instance.
         */
        private static final TransactionRecorderFactory instance = new TransactionRecorderFactory();
    }

    public static TransactionRecorderFactory getInstance() {
        return TransactionRecorderFactoryHolder.instance;
    }

    private TransactionRecorderFactory() {
        objectPool = new HashMap<String, TransactionRecorder>();
    }

    public synchronized TransactionRecorder getTransactionRecorder(String id) {
        // Fallback result: if the SQLite recorder cannot be built, this logging-only recorder is
        // what gets pooled and returned.
        TransactionRecorder ret = new SimpleTransactionRecorder();
        if (objectPool.containsKey(id)) {
            ret = objectPool.get(id);
        } else {
            try {
                if (id.equals(MAGIC_WORD)) {
                    ret = new SimpleTransactionRecorder();
                } else {
                    ret = new SQLiteTransactionRecorder(id);
                }
            } catch (SQLException e) {
                logger.error("SQLException", e);
            } catch (ClassNotFoundException e) {
                logger.error("Could not load JDBC driver", e);
                return ret;
            } catch (IOException e) {
                logger.error("Could not load DB", e);
                return ret;
            } finally {
                // Runs even on the early returns above, so after a failed construction the
                // fallback stays pooled under this id and later calls get it back instead of
                // trying again.
                objectPool.put(id, ret);
            }
        }
        return ret;
    }

    public synchronized void releaseTransactionRecorder(String id) {
        if (objectPool.containsKey(id)) {
            TransactionRecorder tr = objectPool.get(id);

            tr.flush();
            if (tr instanceof SQLiteTransactionRecorder) {
                ((SQLiteTransactionRecorder) tr).close();
            }
            objectPool.remove(id);
        }
    }
}
