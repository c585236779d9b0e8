package com.pritavex.utilities.networkcontrol;

/**
 * Fixed pair of a runnable and its tag. Either may be null; the executor skips a null runnable.
 */
public class NetworkQueueItem {
    private final Runnable runnable; // the runnable object to be executed
    private final String tag; // the identifier tag for the runnable object

    NetworkQueueItem(Runnable runnable, String tag) {
        super();
        this.runnable = runnable;
        this.tag = tag;
    }

    protected String getTag() {
        return this.tag;
    }

    protected Runnable getRunnable() {
        return this.runnable;
    }
}
