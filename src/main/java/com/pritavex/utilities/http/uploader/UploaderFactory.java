/*
 * Hands every caller the same DefaultUploader, created once when the class loads.
 */
package com.pritavex.utilities.http.uploader;

public final class UploaderFactory {

    private static final Uploader DEFAULT_UPLOADER = new DefaultUploader();

    private UploaderFactory() {

    }

    static Uploader getUploader() {
        return DEFAULT_UPLOADER;
    }
}
