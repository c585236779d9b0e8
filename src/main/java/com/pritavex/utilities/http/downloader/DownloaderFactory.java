package com.pritavex.utilities.http.downloader;

/**
 * Not instantiable. Every caller shares the single downloader held here.
 */
public final class DownloaderFactory {

    private static final Downloader DEFAULT_DOWNLOADER = new DefaultDownloader();

    private DownloaderFactory() {

    }

    public static Downloader getDownloader() {
        return DEFAULT_DOWNLOADER;
    }
}
