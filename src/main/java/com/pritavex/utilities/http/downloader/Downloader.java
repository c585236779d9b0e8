package com.pritavex.utilities.http.downloader;

import android.content.Context;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;

/**
 * Contract for GET requests.
 */
public interface Downloader {

    /**
     * Blocking GET. Returns null when no response was received.
     */
    HttpResult download(URL url, Context context);

}
