/*
 * Performs a blocking GET and wraps status, headers and body in an HttpResponse; a null url or any
 * exception yields null instead, with the exception's stack trace printed.
 */
package com.pritavex.utilities.http.downloader;

import android.content.Context;

import com.pritavex.utilities.http.HttpResponse;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.http.HttpStreams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Performs GET requests with HttpURLConnection on the calling thread.
 */
final class DefaultDownloader extends BaseDownloader implements Downloader {

    @Override
    public HttpResult download(final URL url, final Context context) {
        HttpResult ret = null;
        HttpURLConnection conn = null;
        try {
            if (url == null) {
                return ret;
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // getResponseCode sends the request and waits for the reply, so a network failure
            // surfaces here and ends in the catch.
            final int responseCode = conn.getResponseCode();
            // A 4xx or 5xx response has its body on the error stream.
            final InputStream inputStream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // An unknown length of -1 leaves the buffer at 1024 bytes; an error response without a
            // body has a null error stream, which reads as an empty array.
            final byte[] body = HttpStreams.readBytes(inputStream, conn.getContentLength());
            ret = new HttpResponse(responseCode, conn.getHeaderFields(), body);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }
}
