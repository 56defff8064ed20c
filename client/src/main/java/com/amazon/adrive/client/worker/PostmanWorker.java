package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.message.TimeOutMessage;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostmanWorker is used to send message to the web browser when an activity happened.
 */
public class PostmanWorker implements Postman, ServletWorker {
    final static Logger logger = LoggerFactory.getLogger(PostmanWorker.class);
    final BlockingQueue<Message> msgQueue;
    static PostmanWorker instance = null;

    // time out message will be sent if no transfer message available for this
    // time interval.
    static final int TIME_OUT_INTERVAL = 5; // in seconds.

    private PostmanWorker() {
        // Reversed ordering makes poll hand out the greatest Message first; the queue is
        // unbounded, so five is only a starting size.
        msgQueue = new PriorityBlockingQueue<Message>(
                5/* initial capacity */, Collections.<Message> reverseOrder());
    };

    /**
     * Synchronized so concurrent first calls still create a single shared instance.
     */
    public static synchronized PostmanWorker getInstance() {
        if (null == instance) {
            instance = new PostmanWorker();
        }
        return instance;
    }

    /**
     * Browser sends long polling request to receive message
     *
     * msgQueue.poll blocks the current thread until a message comes or the time out elapses.
     */
    @Override
    public String process(Map<String, String> paras) {
        logger.debug("Long poll request.");
        Message msg = null;
        try {
            msg = msgQueue.poll(TIME_OUT_INTERVAL, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.debug("Message sending has been interrupted", e);
            // Restores the interrupt flag, then falls through to the time-out reply.
            Thread.currentThread().interrupt();
        }
        // Every poll gets a JSON reply, even when none arrived in five seconds.
        if (null == msg)
            msg = new TimeOutMessage();

        logger.debug("Message send to client {}", msg.toJsonString());
        return msg.toJsonString();
    }

    /**
     * Queues the message, waking up a waiting long poll request.
     **/
    @Override
    public void sendMessage(Message msg) {
        try {
            logger.debug("Message {} has been added", msg);
            // The queue is unbounded, so put never waits for space.
            msgQueue.put(msg);
        } catch (InterruptedException e) {
            logger.error("Adding message is interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void clearMessages() {
        msgQueue.clear();
    }

}
