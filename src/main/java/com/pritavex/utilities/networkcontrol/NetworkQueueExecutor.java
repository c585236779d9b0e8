package com.pritavex.utilities.networkcontrol;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * This class is responsible for managing the execution of the TUNetworkQueue queue of jobs to run.
 * This will restart automatically based on calls to add or push an operation to the queue. At the
 * point when there are no operations within the queue execution will stop.
 */
public class NetworkQueueExecutor {

    private static final String TAG = "TUNetworkQueueExecutor";

    /** Null if le tag is not currently running an operation **/
    static String currentTag = null;

    /**
     * Set when startExecution finds an executor thread running. That thread may already have
     * decided to exit, so it starts a new one in its finally block instead of clearing the tag.
     */
    static boolean startRequested = false;

    /**
     * Flushing the queue when the max is reached. There is currently a single Q for all types of
     * network operations so the max is the total for all. If this count is ever exceeded the Q will
     * be flushed.
     **/
    static int maxQueueSize = 6;
    /**
     * Runnable for the executor thread to be executed on. When this runnable is no longer executing
     * the current tag is reset to null.
     * 
     * SECONDARY THREAD
     */
    private static Runnable executorRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs queued items one at a time on this thread until the queue is empty, pausing 500
            // ms between items.
            try {
                while (TUNetworkQueue.getQueueSize() != 0) {
                    // After the sleep the thread ends and the finally block clears currentTag, so
                    // a later startExecution can start a new thread.
                    if (!TUNetworkQueue.isExecutionEnabled()) {
                        Thread.sleep(1000);
                        return;
                    }
                    // Null means the queue was emptied or execution was disabled after the size
                    // check.
                    NetworkQueueItem queueItem = NetworkQueueController.pollOperation();
                    if (queueItem == null) {
                        return;
                    }

                    /** Try to grab the tag off of the queue item **/
                    currentTag = queueItem.getTag();

                    Runnable r = queueItem.getRunnable();

                    if (r != null) {
                        // Runs on this thread; an exception from it reaches the catch below, which
                        // flushes every pending item.
                        r.run();
                    }

                    /** The queue is flushed when it grows past the maximum size **/
                    if (NetworkQueueController.getQueueSize() > maxQueueSize) {
                        // Checked after each item. With maxQueueSize 6, seven pending items clear
                        // the whole queue, not just the extra one.
                        NetworkQueueController.flushOperationsQueue();
                    }
                    Thread.sleep(500);

                }
            } catch (Exception e) {
                // Also reached when one of the sleeps is interrupted.
                TULog.utilitiesLog(
                        TUBaseLogCode.WARNING.high,
                        TAG,
                        "Error while processing network Q objects. "
                                + e.getMessage(), e);

                /**
                 * Flush the operations queue so that corrupt or bad data that could be causing a
                 * non caught exception doesn't cause the application to be stuck in an exception
                 * loop Flushing the queue will able the application to continue operating.
                 */
                NetworkQueueController.flushOperationsQueue();
            } finally {
                // A null currentTag is what startExecution reads as "no executor thread running".
                // A start requested while this thread was running is honoured here, under the same
                // lock, since this thread may have found the queue empty or disabled before it.
                synchronized (NetworkQueueExecutor.class) {
                    if (startRequested) {
                        startRequested = false;
                        currentTag = "temp";
                        new Thread(executorRunnable).start();
                    } else {
                        currentTag = null;
                    }
                }
            }
        }
    };

    /**
     * When this is called an attempt to execute the queue will be made. If the queue is already
     * executing then the queue will not start differently. If the queue is empty then no execution
     * will occur.
     * 
     * THREAD SAFE
     * 
     * PRIMARY THREAD
     */
    synchronized static void startExecution() {

        // An empty queue starts no thread.
        if (NetworkQueueController.getQueueSize() == 0) {
            currentTag = null;
        } else if (currentTag == null) {
            // The placeholder is set before the thread starts, so a second call made before the
            // first item is taken does not start another thread.
            currentTag = "temp";
            Thread exeThread = new Thread(executorRunnable);
            exeThread.start();
        } else {
            startRequested = true;
        }
    }

    /**
     * Returns the current tag being executed by the network queue executor.
     * 
     * @return String representing the current tag being executed.
     */
    static String getCurrentTag() {
        // Null means no executor thread is running; "temp" means one was started but has not taken
        // an item yet.
        return currentTag;
    }

    /**
     * Sets the tag for the current operation to execute
     * 
     * @param tag
     *            the tag of the current operation, or null if none is running
     */
    static void setCurrentTag(String tag) {
        // Setting null makes the next startExecution start a new executor thread.
        NetworkQueueExecutor.currentTag = tag;
    }
}
