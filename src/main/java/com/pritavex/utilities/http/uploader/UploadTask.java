/*
 * Carries one POST onto AsyncTask's background thread. The constructor captures the uploader, URL,
 * parameters and context, and doInBackground passes them to DefaultUploader.postSync, whose result
 * becomes the task result.
 */
package com.pritavex.utilities.http.uploader;

import android.content.Context;
import android.os.AsyncTask;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;
import java.util.Map;

class UploadTask extends AsyncTask<Void, Void, HttpResult> {
    final DefaultUploader uploader;
    URL url;
    Map params;
    Context context;

    UploadTask(DefaultUploader uploader, final URL url,
               final Map params, final Context context) {
        super();
        this.uploader = uploader;
        this.url = url;
        this.params = params;
        this.context = context;
    }

    @Override
    protected HttpResult doInBackground(final Void... params) {
        // this.params picks the field, since the varargs argument shadows it.
        return uploader.postSync(url, this.params, context);
    }

}
