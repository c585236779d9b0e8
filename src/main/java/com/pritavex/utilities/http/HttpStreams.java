package com.pritavex.utilities.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for HTTP responses.
 */
public final class HttpStreams {

    private HttpStreams() {
    }

    /**
     * Reads the stream to its end and closes it. contentLength, when not -1, only sizes the
     * buffer. A null stream gives an empty array.
     */
    public static byte[] readBytes(final InputStream inputStream, final int contentLength) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return out.toByteArray();
    }
}
