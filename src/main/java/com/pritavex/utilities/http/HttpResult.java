package com.pritavex.utilities.http;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one HTTP request. It is Parcelable so it can travel in a Bundle to the main thread.
 */
public interface HttpResult extends Parcelable {

    /**
     * @return the response headers as given by the connection
     */
    Map<String, List<String>> getHeaders();

    /**
     * @return the response body decoded as UTF-8
     */
    String getResponseBody();

}
