package com.pritavex.utilities.http.downloader;

import java.net.URL;

/**
 * The URL to request and the listener that receives the result.
 */
public class DownloadRequest {

    private final URL url;
    private final DownloadListener listener;

    protected DownloadRequest(final URL url, final DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public URL getUrl() {
        return url;
    }

    public DownloadListener getListener() {
        return listener;
    }
}
