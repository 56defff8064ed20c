/*
 * Picks the handler for a request path by its prefix. /query, /filetransfer, /control and /poll
 * each map to a singleton worker fetched from the container, while blank or unmatched paths get a
 * new default worker.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkerFactory {
    private static final Logger logger = LoggerFactory.getLogger(WorkerFactory.class);
    
    /**
     * Matching is by prefix only, so /queryx also goes to the query worker. The default worker is
     * replaced only when a prefix matched.
     */
    public static ServletWorker createWorker(final String req) {
        ServletWorker worker = new DefaultWorker();
        if (StringUtils.isBlank(req)) {
            logger.debug("Un-supported request has received.");
            return worker;
        }

        SingletonContainer singletonContainer = SingletonContainer.getInstance();
        Singleton workerType = null;
        if (req.startsWith("/query")) {
            workerType = Singleton.QUERYWORKER;
        } else if (req.startsWith("/filetransfer")) {
            workerType = Singleton.FILETRANSFERWORKER;
        } else if (req.startsWith("/control")) {
            workerType = Singleton.CONTROLWORKER;
        } else if (req.startsWith("/poll")) {
            workerType = Singleton.POSTMANWORKER;
        }
        
        if (null != workerType) {
            worker = (ServletWorker) singletonContainer.get(workerType);
        }
        // The assertion runs only when assertions are enabled; otherwise a null from the container
        // is returned as is.
        assert worker != null : "worker should not be null";
        return worker;
    }
}
