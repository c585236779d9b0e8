package com.pritavex.qos.sdk;

/**
 * The download file path and the amount of data moved for each throughput test size. Upload
 * sizes are whole multiples of the 1024-byte packets the upload test writes.
 */
public enum TestSizeProfile {

    MICRO_TEST("256KB", 256 * 1024, 128 * 1024),
    SMALL_TEST("512KB", 512 * 1024, 256 * 1024),
    MEDIUM_TEST("1MB", 1024 * 1024, 512 * 1024),
    MEDIUM_LARGE_TEST("2MB", 2 * 1024 * 1024, 1024 * 1024),
    LARGE_TEST("5MB", 5 * 1024 * 1024, 2560 * 1024),
    HUGE_TEST("10MB", 10 * 1024 * 1024, 5 * 1024 * 1024),
    CONTINUOUS_TEST("continuous", 10 * 1024 * 1024, 5 * 1024 * 1024),
    MASSIVE_TEST2010("20MB", 20 * 1024 * 1024, 10 * 1024 * 1024),
    MASSIVE_TEST3015("30MB", 30 * 1024 * 1024, 15 * 1024 * 1024),
    MASSIVE_TEST5025("50MB", 50 * 1024 * 1024, 25 * 1024 * 1024);

    private final String urlPath;
    private final int downloadTestSize;
    private final int uploadTestSize;

    TestSizeProfile(String urlPath, int downloadTestSize, int uploadTestSize)
    {
        this.urlPath = urlPath;
        this.downloadTestSize = downloadTestSize;
        this.uploadTestSize = uploadTestSize;
    }

    /**
     * @return the path appended to the download URL
     */
    public String getUrlPath()
    {
        return urlPath;
    }

    /**
     * @return the number of bytes to upload
     */
    public int getUploadTestSize()
    {
        return uploadTestSize;
    }

    /**
     * @return the number of bytes the download file holds
     */
    public int getDownloadTestSize()
    {
        return downloadTestSize;
    }
}
