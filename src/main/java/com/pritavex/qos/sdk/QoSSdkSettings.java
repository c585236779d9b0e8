package com.pritavex.qos.sdk;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;

/**
 * Advanced settings for throughput and latency tests
 */
public class QoSSdkSettings {

    // ------------------------------------------------------------------------
    // Direct the SDK to use a specific server
    // ------------------------------------------------------------------------

    private static String serverHost = "server-response.example";

    // ------------------------------------------------------------------------
    // Upload URL
    // ------------------------------------------------------------------------

    private static String uploadUrl = "https://upload.example/uploadfile";

    // ------------------------------------------------------------------------
    // Download URL
    // ------------------------------------------------------------------------

    private static String downloadUrl = "https://download.example/download/testfile";

    // ------------------------------------------------------------------------
    // Server Response Test's Parameters
    // ------------------------------------------------------------------------

    private static int serverResponsePacketCount = QoSSdkConstants.getDefaultServerResponsePacketCount();

    /**
     * These initializers call QoSSdkConstants getters, so that class is initialized first. The
     * values start at its defaults: 20 packets, 1 repeat, delay 20, timeout 10000.
     */
    private static int serverResponseRepeatCount = QoSSdkConstants.getDefaultServerResponseRepeatCount();

    private static int serverResponsePacketSize = QoSSdkConstants.getMinimumServerResponsePacketSize();

    private static int serverResponsePacketDelay = QoSSdkConstants.getDefaultServerResponsePacketDelay();

    private static int serverResponseTimeout = QoSSdkConstants.getDefaultServerResponseTimeout();

    // ------------------------------------------------------------------------
    // Throughput Test's Parameters
    // ------------------------------------------------------------------------

    private static TestSize throughputTestSize = QoSSdkConstants.getDefaultThroughputTestSize();

    // ------------------------------------------------------------------------
    // Control whether or not each test is used
    // ------------------------------------------------------------------------

    private static boolean stopRequested = false;

    /**
     * Both flags start false. QoSTestRunner sets serverResponseTestActive to true around each test
     * call, including the throughput-only run, and back to false afterwards.
     */
    private static boolean serverResponseTestActive = false;

    // ------------------------------------------------------------------------
    // The download throughput test time out
    // ------------------------------------------------------------------------

    private static int downloadThroughputTimeout = QoSSdkConstants.getDefaultDownloadTimeout();

    // ------------------------------------------------------------------------
    // The upload throughput test time out
    // ------------------------------------------------------------------------

    private static int uploadThroughputTimeout = QoSSdkConstants.getDefaultUploadTimeout();

    // ------------------------------------------------------------------------
    // Getter and Setter methods
    // ------------------------------------------------------------------------
    /**
     * @return whether running tests have been asked to stop
     */
    static boolean isStopRequested()
    {
        return stopRequested;
    }

    /**
     * @return whether the server response test is turned on or off
     */
    public static boolean isServerResponseTestActive()
    {
        // Public, unlike the other getters here. It reflects the flag that QoSTestRunner toggles
        // around each run.
        return serverResponseTestActive;
    }

    /**
     * @return host name
     */
    static String getServerHost()
    {
        return serverHost;
    }

    /**
     * @return upload url
     */
    static String getUploadUrl()
    {
        return uploadUrl;
    }

    /**
     * @return download url
     */
    static String getDownloadUrl()
    {
        return downloadUrl;
    }

    /**
     * Gets the server response packet count
     * 
     * @return the server response packet count
     */
    static int getServerResponsePacketCount()
    {
        return serverResponsePacketCount;
    }

    /**
     * Gets the server response test repeat count
     * 
     * @return the server response test repeat count
     */
    static int getServerResponseRepeatCount()
    {
        return serverResponseRepeatCount;
    }

    /**
     * Gets the size of the server response test packets
     * 
     * @return the server response test packet size in bytes
     */
    static int getServerResponsePacketSize()
    {
        return serverResponsePacketSize;
    }

    /**
     * Gets the server response test packet timeout
     * 
     * @return the server response test packet timeout
     */
    static int getServerResponseTimeout()
    {
        return serverResponseTimeout;
    }

    /**
     * Gets the throughput download test timeout
     * 
     * @return the download throughput test timeout
     */
    static int getDownloadThroughputTimeout()
    {
        return downloadThroughputTimeout;
    }

    /**
     * Gets the throughput upload test timeout.
     * 
     * @return the upload throughput test timeout
     */
    static int getUploadThroughputTimeout()
    {
        return uploadThroughputTimeout;
    }

    /**
     * @return the throughput connection timeout (ms).
     */
    static int getThroughputConnectTimeout()
    {
        // The getters from here down to getEarlyStopDelayMillis return final fields declared at the
        // end of the class, and none of them has a setter. Their values are 5000 for each timeout,
        // 10 for the stability limits, 500.0 for the jitter threshold and 1000 for the early stop delay.
        return throughputConnectTimeout;
    }

    /**
     * @return the throughput read timeout (ms).
     */
    static int getThroughputReadTimeout()
    {
        return throughputReadTimeout;
    }

    /**
     * @return the server response test connection timeout (ms).
     */
    static int getServerResponseConnectTimeout()
    {
        return serverResponseConnectTimeout;
    }

    /**
     * @return the server response test read timeout (ms).
     */
    static int getServerResponseReadTimeout()
    {
        return serverResponseReadTimeout;
    }

    /**
     * @return the largest change between samples, in percent, that counts as stable.
     */
    static int getStabilityThresholdPercent()
    {
        return stabilityThresholdPercent;
    }

    /**
     * @return the jitter threshold.
     */
    static double getJitterThresholdMs()
    {
        return jitterThresholdMs;
    }

    /**
     * @return the number of stable samples that ends a throughput test early.
     */
    static int getStableSampleLimit()
    {
        return stableSampleLimit;
    }

    /**
     * @return the time from the start before a throughput test may end early (ms).
     */
    static int getEarlyStopDelayMillis()
    {
        return earlyStopDelayMillis;
    }

    /**
     * Gets the delay between packets send during the server response test
     * 
     * @return delay between server response test packets
     */
    static int getServerResponseTestDelayBetweenPackets()
    {
        return serverResponsePacketDelay;
    }

    /**
     * Gets the throughput test size
     * 
     * @return the size of the throughput test
     */
    static TestSize getThroughputTestSize()
    {
        // Starts at MEDIUM_LARGE_TEST. A null stored here makes any TestParameters built from it
        // throw NullPointerException, because switching on a null enum throws.
        return throughputTestSize;
    }

    // ------------------------------------------------------------------------
    // Server Host
    // ------------------------------------------------------------------------

    /**
     * Overrides the server host name with the one specified.
     * 
     * @param serverHost
     *            - defined server host name
     */
    static void setServerHost(String serverHost)
    {
        // No validation is done: null or an empty host is stored as given and returned by
        // getServerHost().
        QoSSdkSettings.serverHost = serverHost;
    }

    // ------------------------------------------------------------------------
    // Upload/Download URLs
    // ------------------------------------------------------------------------

    /**
     * Sets the upload URL
     * 
     * @param url
     *            - upload URL
     */
    static void setUploadUrl(String url)
    {
        uploadUrl = url;
    }

    /**
     * Sets the download URL
     * 
     * @param url
     *            - download URL
     */
    static void setDownloadUrl(String url)
    {
        // Stored as given. TestParameters reads the download URL in its constructor, so objects
        // built earlier keep the old URL.
        downloadUrl = url;
    }

    /**
     * Set the server response packet count, repeat count, and test timeout
     */
    static boolean setServerResponseParameters(int packetCount, int repeatCount, int packetTimeoutSeconds)
    {
        // The three values are applied in order: packet count, repeat count, timeout. Each setter
        // is a plain assignment with no range check against the limits in QoSSdkConstants.
        boolean success = false;
        try
        {
            QoSSdkSettings.setServerResponsePacketCount(packetCount);
            QoSSdkSettings.setServerResponseRepeatCount(repeatCount);
            // The timeout setting is kept in milliseconds
            QoSSdkSettings.setServerResponseTimeout(packetTimeoutSeconds * 1000);
            // Reached only after all three setters have run. If one had thrown, the values set
            // before it would stay and false would be returned.
            success = true;
        }
        catch (Exception e)
        {
            // Failure
        }
        return success;
    }

    /**
     * Set the throughput test size
     * 
     * @param size
     *            of the test
     */
    static void setThroughputTestSize(TestSize size)
    {
        throughputTestSize = size;
    }

    /**
     * Sets the server response packet count
     * 
     * @param serverResponsePacketCount
     *            the server response packet count
     */
    static void setServerResponsePacketCount(int serverResponsePacketCount)
    {
        QoSSdkSettings.serverResponsePacketCount = serverResponsePacketCount;
    }

    /**
     * Sets the size of the server response test packets
     * 
     * @param serverResponsePacketSize
     *            the server response test packet size in bytes
     */
    static void setServerResponsePacketSize(int serverResponsePacketSize)
    {
        QoSSdkSettings.serverResponsePacketSize = serverResponsePacketSize;
    }

    /**
     * Sets the delay between packets during the server response test
     * 
     * @param delay
     *            between server response test packets
     */
    static int setServerResponsePacketDelay(int delay)
    {
        serverResponsePacketDelay = delay;
        // The value just stored is returned unchanged. Nothing clamps it to the 0 to 100 range in
        // QoSSdkConstants.
        return serverResponsePacketDelay;
    }

    /**
     * Sets the server response test repeat count
     * 
     * @param serverResponseRepeatCount
     *            the server response test repeat count
     */
    static void setServerResponseRepeatCount(int serverResponseRepeatCount)
    {
        QoSSdkSettings.serverResponseRepeatCount = serverResponseRepeatCount;
    }

    /**
     * Sets the time by which the server response test's packets must be returned to not register as lost.
     * 
     * @param serverResponseTimeout
     *            the time by which the server response test's packets must be returned to not register as lost.
     */
    static void setServerResponseTimeout(int serverResponseTimeout)
    {
        // The value is stored without conversion. It replaces the default of 10 * 1000 = 10000
        // taken from QoSSdkConstants.
        QoSSdkSettings.serverResponseTimeout = serverResponseTimeout;
    }

    /**
     * Sets whether running tests should stop
     * 
     * @param stop
     */
    static void setStopRequested(boolean stop)
    {
        stopRequested = stop;
    }

    /**
     * Sets whether the server response test should run at runtime
     * 
     * @param on
     */
    static void setServerResponseTestActive(boolean on)
    {
        serverResponseTestActive = on;
    }

    /**
     * Sets the throughput download test timeout.
     * 
     * @param timeout
     *            the throughput download test timeout
     */
    static void setDownloadThroughputTimeout(int timeout)
    {
        // There is no lower bound: zero or a negative value is stored as given.
        downloadThroughputTimeout = timeout;
    }

    /**
     * Sets the throughput upload test timeout.
     * 
     * @param timeout
     *            the throughput upload test timeout
     */
    static void setUploadThroughputTimeout(int timeout)
    {
        // There is no lower bound: zero or a negative value is stored as given.
        uploadThroughputTimeout = timeout;
    }

    /**
     * throughput test connection timeout (ms).
     */
    private static final int throughputConnectTimeout = 5000;

    /**
     * throughput test read timeout (ms).
     */
    private static final int throughputReadTimeout = 5000;

    /**
     * server response test connection timeout (ms).
     */
    private static final int serverResponseConnectTimeout = 5000;

    /**
     * server response test read timeout (ms).
     */
    private static final int serverResponseReadTimeout = 5000;

    /**
     * Largest change between samples that counts as stable (percent).
     */
    private static final int stabilityThresholdPercent = 10;

    /**
     * Jitter threshold.
     */
    private static final double jitterThresholdMs = 500.0;

    /**
     * Number of stable samples that ends a throughput test early.
     */
    private static final int stableSampleLimit = 10;

    /**
     * Time from the start before a throughput test may end early (ms).
     */
    private static final int earlyStopDelayMillis = 1000;
}
