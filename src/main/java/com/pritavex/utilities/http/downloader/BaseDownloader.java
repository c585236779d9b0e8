package com.pritavex.utilities.http.downloader;

import android.os.Looper;

import com.pritavex.utilities.http.HttpResponse;
import com.pritavex.utilities.http.HttpResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared parts of the downloaders and uploaders: the executor for asynchronous requests, the
 * main looper test and the result reported when a request failed.
 */
public abstract class BaseDownloader {

    protected final Executor executor = Executors.newCachedThreadPool();

    /**
     * @return true when an Android main looper exists, so results can be posted to it
     */
    protected boolean hasMainLooper() {
        return Looper.getMainLooper() != null;
    }

    /**
     * @return a result with status -1, no headers and an empty body
     */
    protected static HttpResult getErrorResult() {
        return new HttpResponse(-1, Collections.<String, List<String>>emptyMap(), new byte[0]);
    }
}
