/*
 * Declares two upload entry points: post hands an HttpResult back to its caller, while upload
 * takes a request and returns nothing.
 */
package com.pritavex.utilities.http.uploader;

import android.content.Context;

import com.pritavex.utilities.http.HttpResult;

import java.net.URL;
import java.util.Map;

public interface Uploader {

    public HttpResult post(final URL url, final Map<String, String> params, final Context context);

    public void upload(UploadRequest uploadRequest, Context context);

}
