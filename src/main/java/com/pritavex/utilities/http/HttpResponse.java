/*
 * Holds one HTTP response and can cross a Bundle as a Parcelable: writeToParcel writes status,
 * headers and body in that order and CREATOR reads them back in the same order, so the two must
 * change together.
 */
package com.pritavex.utilities.http;

import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status, headers and body of a received HTTP response.
 */
public class HttpResponse implements HttpResult {

    private final int status;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public HttpResponse(final int status, final Map<String, List<String>> headers, final byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public String getResponseBody() {
        // Decoded anew on each call; a null body, which also comes back from a parcel written with
        // null, gives an empty string.
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(status);
        dest.writeMap(headers);
        dest.writeByteArray(body);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<HttpResponse> CREATOR = new Creator<HttpResponse>() {
        @Override
        public HttpResponse createFromParcel(final Parcel in) {
            final int status = in.readInt();
            final Map<String, List<String>> headers = new HashMap<>();
            // Headers come back as a HashMap of the parcelled entries, whatever map type was
            // written.
            in.readMap(headers, HttpResponse.class.getClassLoader());
            return new HttpResponse(status, headers, in.createByteArray());
        }

        @Override
        public HttpResponse[] newArray(final int size) {
            return new HttpResponse[size];
        }
    };
}
