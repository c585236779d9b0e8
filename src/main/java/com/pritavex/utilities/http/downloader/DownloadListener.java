package com.pritavex.utilities.http.downloader;

import com.pritavex.utilities.http.HttpResult;

/**
 * Receives the result of an asynchronous request.
 */
public interface DownloadListener {

    void onResult(HttpResult result);

}
