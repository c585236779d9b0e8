package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.LinkedList;

/**
 * Contains methods for managing a queue specific to networked operations.
 */
public class TUNetworkQueue {
    private static final String TAG = "TUNetworkQueue";

    /**
     * Holds NetworkQueueItem entries. pushOperation inserts at the head, addOperation at the tail
     * and pollOperation takes from the head, so pushed items run before added ones.
     */
    private static final LinkedList operations = new LinkedList(); // queue for
                                                                   // networked
                                                                   // operations

    /**
     * A boolean of whether or nor networked operations within the queue should be
     * executed.
     */
    private static boolean executionEnabled = true;

    /**
     * Sets the execution enabled flag to the specified boolean value.
     * 
     * @param newStatus
     *            true or false value that represents execution of network operations enabled, if
     *            true, then execution of network operations are allowed.
     */
    static void setExecutionEnabled(boolean newStatus) {
        executionEnabled = newStatus;
    }

    /**
     * Method to add an queued network operation to the front of the linked list.
     * 
     * @param runnable
     *            object to be added to the FRONT of the network queue
     * @param tag
     *            identifier that is associated to the runnable
     */
    synchronized static void pushOperation(Runnable runnable, String tag) {
        // Locks the class and also the list itself, so code holding the list from
        // getOperationsQueue can lock on the same object.
        synchronized (operations) {
            /**
             * Network queue item consists a runnable and the tag which associates with it. Network
             * queue items are stored in the LinkedList
             */
            NetworkQueueItem operation = new NetworkQueueItem(runnable, tag);
            // Goes to the head, so unless another push follows, this item is the next one polled.
            operations.push(operation);
            // While execution is disabled the item only waits; startQueueExecutions starts it
            // later.
            if (isExecutionEnabled()) {
                NetworkQueueExecutor.startExecution();
            }
        }
    }

    /**
     * Method to add an queued network operation to the back of the tail of the linked list.
     * 
     * @param runnable
     *            object to be added to the BACK of the network queue
     * @param tag
     *            identifier that is associated to the runnable
     */
    synchronized static void addOperation(Runnable runnable, String tag) {
        synchronized (operations) {
            /**
             * Network queue item consists a runnable and the tag which associates with it. Network
             * queue items are stored in the LinkedList
             **/
            NetworkQueueItem operation = new NetworkQueueItem(runnable, tag);

            /** Adds the network queue item to the linked list. **/
            operations.add(operation);
            if (isExecutionEnabled()) {
                NetworkQueueExecutor.startExecution();
            }
        }
    }

    /**
     * Returns the current status of the queues execution enabled flag.
     * 
     * @return boolean true of false value if execution is renabled for operations in the queue
     */
    static boolean isExecutionEnabled() {
        return executionEnabled;
    }

    /**
     * Returns a linked list that represents operations within the queue.
     * 
     * @return LinkedList representation of the queue
     */
    synchronized static LinkedList getOperationsQueue() {
        // Returns the live list, not a copy; removing through it changes the queue itself.
        return operations;
    }

    /**
     * Removes the first operation from the linked list. Represents the next operation to be
     * executed by the network queue.
     * 
     * @return NetworkQueueItem represents the first operation within the queue
     */
    synchronized static NetworkQueueItem pollOperation() {
        // Stays null when the queue is empty, when execution is disabled or when the pop throws;
        // the executor stops on null.
        NetworkQueueItem queueItem = null;

        try {
            synchronized (operations) {
                if (operations.isEmpty()) {
                    /** Return null. Queue is empty. **/
                    return null;
                }

                // When disabled, the head item is left on the queue rather than removed.
                if (isExecutionEnabled()) {
                    queueItem = (NetworkQueueItem) operations.pop();
                }
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
                    "Error retrieve first element from queue:", e);
        }

        return queueItem;
    }

    /**
     * Returns the current size of the "queue".
     * 
     * @return int value of the size of the queue
     */
    synchronized static int getQueueSize() {
        return operations.size();
    }

    /**
     * Turns off execution of operatoins in the network queue.
     */
    static void disableExecution() {
        // A running executor sees this at its next loop check, sleeps one second and exits.
        TUNetworkQueue.executionEnabled = false;
    }

    /**
     * Flushes the operations queue
     */
    static synchronized public void flushOperationsQueue() {
        synchronized (operations) {
            // Only pending items are dropped; an item already polled keeps running.
            operations.clear();
        }
    }

    /**
     * Enables execution of the operations queue and starts executing it.
     */
    static public void startQueueExecutions() {
        // The flag is set before starting because the executor thread checks it on its first pass
        // and exits if it is false.
        TUNetworkQueue.executionEnabled = true;
        NetworkQueueExecutor.startExecution();
    }
}
