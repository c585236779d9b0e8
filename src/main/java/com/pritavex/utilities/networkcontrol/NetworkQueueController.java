package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.LinkedList;

/**
 * Front for TUNetworkQueue that screens tags so the same operation is not queued or run
 * repeatedly.
 */
public class NetworkQueueController {
    private static final String TAG = "TUNetworkQueue_Controller";

    /***************************************************************************
     * NETWORK QUEUE TAGS Please place the tag name relative to the network
     * queue item that it represents. This tag must be unique for its operation.
     **************************************************************************/

    /**
     * Tag used to identifier fall back network queue item (Testing speeds from
     * server)
     **/
    public static final String SERVER_RESPONSE_TEST = "SERVER_RESPONSE_TEST";

    /**
     * Tag used to identify test network connection speed network queue items
     **/
    public static final String THROUGHPUT_TEST = "THROUGHPUT_TEST";

    /**
     * Tag used to identify exporting the database data to upload network queue
     * items
     **/
    public static final String EXPORT_DATABASE_DATA = "EXPORT_DATABASE_DATA";

    /**
     * Tag used to identify exporting json files network queue items
     **/
    public static final String EXPORT_JSON_DATA = "EXPORT_JSON_DATA";

    /**
     * Tag used to identify exporting sdk logs network queue items
     **/
    public static final String EXPORT_LOGS_SDK = "EXPORT_LOGS_SDK";

    /**
     * Tag used to identify exporting application logs network queue items
     **/
    public static final String EXPORT_LOGS_APP = "EXPORT_LOGS_APP";

    /**
     * Tag used to identify retrieving external IP address network queue items
     **/
    public static final String RETRIEVE_IP_ADDRESS = "RETRIEVE_IP_ADDRESS";

    /**
     * Tag used to identify the connection reporting network request item
     **/
    public static final String CONNECTION_REPORTING = "CONNECTION_REPORTING";

    /**
     * Tag used to identify the TUObject enhancer network request item
     **/
    public static final String TUOBJECT_ENHANCER = "TUOBJECT_ENHANCER";

    public static final String DOWNLOAD_NEW_DSC = "DOWNLOAD_NEW_DSC";

    // Used to limit the amount of repeated actions being added to the queue
    private static int repeatLimit = 5;
    /**
     * Counts rejected enqueue attempts in a row across all tags; any accepted tag resets it to 0.
     */
    private static int repeatCount = 0;

    /**
     * Adds to the tail only when the tag is neither running nor already queued; otherwise the
     * runnable is dropped without notice.
     */
    public static synchronized void enqueueOperation(Runnable runnable,
            String tag) {
        if (shouldEnqueue(tag)) {
            TUNetworkQueue.addOperation(runnable, tag);
        }
    }

    /**
     * Does not touch repeatCount. A tag that is currently running is dropped.
     */
    public static synchronized void pushOperation(Runnable runnable, String tag) {

        // Checks to make sure that the currently executing operation is not
        // a match; removeDuplicates(String tag) then removes any duplicate
        // tags from the network queue
        if (!isCurrentOperation(tag)) {
            // Queued copies of the tag are removed first, so it appears only once, at the front.
            removeDuplicates(tag);
            TUNetworkQueue.pushOperation(runnable, tag);
        }
    }

    /**
     * Removes the first operation from the linked list. Represents the next
     * operation to be executed by the network queue.
     * 
     * @return NetworkQueueItem represents the first operation within the queue
     */
    synchronized static NetworkQueueItem pollOperation() {
        return TUNetworkQueue.pollOperation();
    }

    /**
     * Turns off execution of operatoins in the network queue.
     */
    public static synchronized void disableExecution() {
        TUNetworkQueue.disableExecution();
    }

    /**
     * Returns the current size of the "queue".
     * 
     * @return int value of the size of the queue
     */
    synchronized static int getQueueSize() {
        return TUNetworkQueue.getQueueSize();
    }

    /**
     * Returns a linked list that represents operations within the queue.
     * 
     * @return LinkedList representation of the queue
     */
    synchronized static LinkedList getOperationsQueue() {
        return TUNetworkQueue.getOperationsQueue();
    }

    /**
     * Flushes the operations queue
     */
    public static synchronized void flushOperationsQueue() {
        TUNetworkQueue.flushOperationsQueue();
    }

    /**
     * Enables execution of the operations queue and starts executing it.
     */
    public static synchronized void startQueueExecutions() {
        TUNetworkQueue.startQueueExecutions();
    }

    // If the repeat count has reached the limit, the current tag is cleared
    // and the queue is flushed. Repeated tags increase the count, a new tag
    // resets it and is allowed onto the queue.
    private static synchronized boolean shouldEnqueue(String tag) {
        boolean shouldEnqueue = false;

        // With repeatLimit 5, after five rejections in a row the sixth call flushes and clears the
        // current tag. The tag then matches nothing and is always accepted, which resets the count
        // to 0.
        if (repeatCount >= repeatLimit) {
            NetworkQueueExecutor.setCurrentTag(null);
            flushOperationsQueue();
        }

        if (isCurrentOperation(tag)) {
            repeatCount++;
        } else {
            if (isQueued(tag)) {
                repeatCount++;
            } else {
                repeatCount = 0;
                shouldEnqueue = true;
            }
        }

        return shouldEnqueue;
    }

    private static synchronized boolean isCurrentOperation(String tag) {
        String currentOperation = NetworkQueueExecutor.getCurrentTag();
        // The tag must be non-null; a null tag throws here when an operation is running.
        return currentOperation != null && tag.equals(currentOperation);
    }

    private static synchronized boolean isQueued(String tag) {
        LinkedList operationsQueue = getOperationsQueue();

        boolean isQueued = false;

        // Every entry must be a NetworkQueueItem because of the cast. The tag must be non-null.
        for (int i = 0; i < operationsQueue.size(); i++) {
            NetworkQueueItem item = (NetworkQueueItem) operationsQueue.get(i);

            // Items with a null tag never match.
            if (tag.equals(item.getTag())) {
                isQueued = true;
            }
        }
        return isQueued;
    }

    public static synchronized void removeDuplicates(String tag) {
        LinkedList operationsQueue = getOperationsQueue();

        // Removes queued items that carry the same tag, as well as null items
        for (int i = 0; i < operationsQueue.size(); i++) {
            NetworkQueueItem item = (NetworkQueueItem) operationsQueue.get(i);
            // Null entries are removed along with entries carrying the tag. One warning is logged
            // per removed entry.
            if (item == null || tag.equals(item.getTag())) {
                operationsQueue.remove(i);
                TULog.utilitiesLog(
                        TUBaseLogCode.WARNING.low,
                        TAG,
                        "Already have this object in the queue, it will be removed",
                        null);
            }
        }

        // This is public and can be reached while the tag is running. Clearing it makes
        // startExecution treat the executor as idle.
        if (isCurrentOperation(tag)) {
            NetworkQueueExecutor.setCurrentTag(null);
        }
    }
}
