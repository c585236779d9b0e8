/*
 * Pairs the URL and listener, kept by the DownloadRequest base, with a raw map of POST parameters.
 */
package com.pritavex.utilities.http.uploader;

import com.pritavex.utilities.http.downloader.DownloadListener;
import com.pritavex.utilities.http.downloader.DownloadRequest;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * This request encapsulates the information required to do an upload.
 */

@SuppressWarnings("rawtypes")
public class UploadRequest extends DownloadRequest {

    private final Map params;

    UploadRequest(final URL url, final DownloadListener downloadListener,
                  final Map params) {
        super(url, downloadListener);
        this.params = params;
    }

    Map getParams() {
        // A read-only view, not a copy: later changes to the map passed in still show through.
        return Collections.unmodifiableMap(params);
    }

}
