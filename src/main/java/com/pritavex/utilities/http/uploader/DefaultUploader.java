package com.pritavex.utilities.http.uploader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritavex.utilities.http.HttpResponse;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.http.HttpStreams;
import com.pritavex.utilities.http.downloader.BaseDownloader;
import com.pritavex.utilities.http.downloader.ResultHandler;
import com.pritavex.utilities.security.TUSecurity;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class DefaultUploader extends BaseDownloader implements Uploader {
    /**
     * Check if the status code begin with a 4 or a 5
     *
     * @param status http status code
     * @return true if the status code begin with a 4 or a 5, false otherwise
     */
    private boolean isErrorStatus(int status) {
        // Tests the first digit of the decimal text. For example, 404 and 503 count as errors,
        // while 200 does not, and neither does -1 because its text starts with '-'.
        String statusText = "" + status;
        return statusText.startsWith("4") || statusText.startsWith("5");
    }

    /**
     * This method will spin up a @AsyncTask to do the POST. It is blocking.
     *
     * @param url     the URL to do the POST to.
     * @param params  the params to send with the POST.
     * @param context user's context
     */
    private HttpResult postAsync(final URL url, final Map<String, String> params, final Context context) {
        // Runs postSync in an AsyncTask, then blocks the calling thread in get() until the task
        // finishes.
        final AsyncTask<Void, Void, HttpResult> task = new UploadTask(this, url, params, context);
        task.execute();
        HttpResult ret = null;
        try {
            ret = task.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or a failure inside the task makes this return null, just as a failure
            // inside postSync does.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * This method will perform the POST synchronously. It is blocking and should never be
     * executed on the UI thread.
     *
     * @param url     the URL to do the POST to.
     * @param params  the params to send with the POST.
     * @param context the user's Android Context
     */

    final HttpResult postSync(final URL url, final Map<String, String> params, final Context context) {
        // Stays null on a null URL, a non-HTTP connection or any exception, so callers must handle
        // a null result.
        HttpResult ret = null;
        URLConnection con = null;
        try {
            if (url == null) {
                return ret;
            }
            con = url.openConnection();
            if (con instanceof HttpsURLConnection) {
                final HttpsURLConnection conn = (HttpsURLConnection) con;
                // Only HTTPS URLs whose host contains the marker get the TUSecurity socket
                // factory.
                final String host = url.getHost();
                if (host.contains("sdk-vendor.example")) {
                    final SSLSocketFactory factory = TUSecurity.getSSLFactory(null);
                    conn.setSSLSocketFactory(factory);
                }
            }
            // Connections that are not HttpURLConnection send nothing and leave the result null.
            if (con instanceof HttpURLConnection) {
                final HttpURLConnection conn = (HttpURLConnection) con;
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // The body is the entries joined as key=value with '&' between them, and keys and
                // values are written exactly as given. For example, {a=1, b=2} becomes "a=1&b=2".
                // An empty map sends an empty body, and a null map throws and yields null.
                final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                boolean isFirstTime = true;
                for (final Entry<String, String> e : params.entrySet()) {
                    if (!isFirstTime) {
                        dos.writeBytes("&");
                    }
                    final String key = e.getKey();
                    final String value = e.getValue();
                    final String postVar = key + "=" + value;
                    dos.writeBytes(postVar);
                    isFirstTime = false;
                }
                // The body must be flushed and closed before getResponseCode, which is the call
                // that completes the request and reads the status.
                dos.flush();
                dos.close();
                final int responseCode = conn.getResponseCode();
                final Map<String, List<String>> headers = conn.getHeaderFields();
                // This is -1 when the server sends no length, and it is passed to readBytes
                // unchanged.
                final int totalBytes = conn.getContentLength();
                // A 4xx or 5xx response has its body on the error stream; getInputStream would
                // throw for those codes instead.
                final InputStream inputStream = isErrorStatus(responseCode) ? conn.getErrorStream()
                        : conn.getInputStream();
                final byte[] body = HttpStreams.readBytes(inputStream, totalBytes);
                ret = new HttpResponse(responseCode, headers, body);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection, and with it any stream an exception left open.
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
        }
        return ret;
    }

    @Override
    public HttpResult post(final URL url,
                           final Map<String, String> params, final Context context) {
        // When hasMainLooper() is true the POST runs through an AsyncTask, otherwise on the
        // calling thread. Both paths block the caller and may return null.
        return hasMainLooper() ? postAsync(url, params, context) : postSync(url,
                params, context);
    }

    @Override
    public void upload(final UploadRequest uploadRequest, final Context context) {
        // Evaluated on the calling thread before the work is handed to the executor.
        final boolean hasMainLooper = hasMainLooper();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> params = uploadRequest.getParams();
                // The POST runs on an executor thread, never on the caller's thread.
                final HttpResult result = postSync(uploadRequest.getUrl(), params, context);
                if (hasMainLooper) {
                    // On this path a null result is posted as is under "RESULT"; any null handling
                    // is left to ResultHandler on the main thread.
                    final Bundle b = new Bundle();
                    b.putParcelable("RESULT", result);
                    final Message msg = new Message();
                    msg.setData(b);
                    final ResultHandler resultHandler = new ResultHandler(uploadRequest.getListener());
                    final Handler handler = new Handler(Looper.getMainLooper(), resultHandler);
                    handler.sendMessage(msg);
                } else {
                    // On this path the listener is called on the executor thread, and a null
                    // result is replaced by getErrorResult().
                    if (result != null) {
                        uploadRequest.getListener().onResult(result);
                    } else {
                        uploadRequest.getListener().onResult(getErrorResult());
                    }
                }
            }
        });
    }

}
