/*
 * Holds the SDK-wide Bundle key strings, the default and limit values for the server response and
 * throughput tests, and two pieces of mutable process-wide state: the application context and an
 * initialized flag. Most keys are private and are reached only through package-level getters.
 * QoSTestRunner uses those getters to read each test's result Bundle and to build the merged
 * Bundle it broadcasts. QoSSdkSettings seeds its adjustable settings from the default getters when
 * it is first loaded. Until setContext runs, getContext returns null, and that null is what
 * QoSTestRunner would pass to the testers.
 */
package com.pritavex.qos.sdk;

import android.content.Context;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.utilities.TUException;

/**
 * The SDK's global constants
 *
 */
class QoSSdkConstants {

    // ------------------------------------------------------------------------
    // Server configuration keys
    // ------------------------------------------------------------------------

    static final String downloadThroughputServerKey = "TTQoSSDK.getDownloadThroughputServer";

    /**
     * This key and the two beside it are package-visible and read as fields, with no getter. The
     * private keys further down are reached only through the getters below.
     */
    static final String uploadThroughputServerKey = "TTQoSSDK.getUploadThroughputServer";

    static final String serverResponseTestHostKey = "TTQoSSDK.getServerResponseTestHost";

    // ------------------------------------------------------------------------
    // Key for last throughput test time
    // ------------------------------------------------------------------------

    static final String lastThroughputTestTimeKey = "TTQoS: LAST_THROUGHPUT_TEST_TIME";

    // ------------------------------------------------------------------------
    // Key for last server response test time
    // ------------------------------------------------------------------------

    static final String lastServerResponseTestTimeKey = "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME";

    // ------------------------------------------------------------------------
    // Whether a throughput test was part of the run
    // ------------------------------------------------------------------------

    private static final String throughputTestOccurredKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    // ------------------------------------------------------------------------
    // Connection, action and timing keys
    // ------------------------------------------------------------------------

    private static final String connectionIdKey = "TTQoS: CONNECTION_ID";
    private static final String qosTpActionKey = "TTQoS: QoSTP_Action";
    /**
     * QoSTestRunner stores System.currentTimeMillis() under the start key before the first test
     * and under the end key after the last test finishes. The difference is the run's wall-clock
     * time in milliseconds; for example, 1000 and 31000 give 30 seconds.
     */
    private static final String startTimeKey = "TTQoS: START_TIME";
    private static final String endTimeKey = "TTQoS: END_TIME";

    // ------------------------------------------------------------------------
    // Test started and result keys
    // ------------------------------------------------------------------------

    private static final String testStartedKey = "TTQoS: TEST_STARTED";
    /**
     * Each runner reads this key from a test's own bundle, defaulting to false when the key is
     * absent. It also writes the combined pass flag under the same key in the merged bundle.
     */
    private static final String passedKey = "TTQoS: PASSED";
    /**
     * Holds the same text as throughputTestOccurredKey, so getQoSTestStartedExtraHasTp and
     * getThroughputTestOccurredKey address one and the same Bundle entry.
     */
    private static final String throughputTestOccurredExtraKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    // ------------------------------------------------------------------------
    // Byte and packet counter keys
    // ------------------------------------------------------------------------

    private static final String endTxByteCountKey = "TTQoS: END_TX_BYTE_COUNT";
    /**
     * This class stores no values under these counter keys; it only hands the key names out
     * through their getters.
     */
    private static final String endRxByteCountKey = "TTQoS: END_RX_BYTE_COUNT";
    private static final String endTxPacketCountKey = "TTQoS: END_TX_PACKET_COUNT";
    private static final String endRxPacketCountKey = "TTQoS: END_RX_PACKET_COUNT";

    private static final String linkSpeedKey = "TTQoS: LINK_SPEED";
    private static final String rssiKey = "TTQoS: RSSI";

    // ------------------------------------------------------------------------
    // Test stopped and throughput byte keys
    // ------------------------------------------------------------------------

    private static final String qosTestStoppedKey = "TTQoS: QOS_TEST_STOPPED";
    private static final String uploadThroughputBytesKey = "TTQoS: UPLOAD_THROUGHPUT_BYTES";
    private static final String downloadThroughputBytesKey = "TTQoS: DOWNLOAD_THROUGHPUT_BYTES";

    // ------------------------------------------------------------------------
    // CONSTANTS FOR CHANGING HOW LONG DLTP TEST WILL RUN
    // ------------------------------------------------------------------------

    private static final int defaultDownloadTimeout = 25 * 1000;

    /**
     * 15 * 1000 gives 15000, against 25000 for the download. These two values seed QoSSdkSettings'
     * uploadThroughputTimeout and downloadThroughputTimeout when that class loads.
     */
    private static final int defaultUploadTimeout = 15 * 1000;

    /**
     * 10 * 1000 gives 10000 milliseconds. getDefaultServerResponseTimeout returns this value, and
     * it seeds QoSSdkSettings.serverResponseTimeout. setServerResponseParameters fills that
     * setting with seconds times 1000, so the default equals 10 seconds.
     */
    private static final int defaultPacketTimeout = 10 * 1000;

    // ------------------------------------------------------------------------
    // CONSTANTS FOR CHANGING INFOPING PARAMETERS
    // ------------------------------------------------------------------------

    private static final int defaultServerResponsePacketCount = 20;
    /**
     * The minimum and maximum values here are only returned by getters. The QoSSdkSettings setters
     * store whatever they receive without comparing it to these limits.
     */
    private static final int maxServerResponsePacketCount = 100;
    private static final int defaultServerResponseRepeatCount = 1;
    /**
     * Besides being the lower limit, this is also the initial serverResponsePacketSize in
     * QoSSdkSettings, because no separate default size exists.
     */
    private static final int minServerResponsePacketSize = 1;
    private static final int maxServerResponseTimeout = 100;
    private static final int minServerResponsePacketDelay = 0;
    /**
     * A default delay of 20 ms, which lies inside the 0 to 100 range set by the minimum and
     * maximum delay constants.
     */
    private static final int defaultServerResponsePacketDelayMs = 20;
    private static final int maxServerResponseDelay = 100;
    /**
     * getDefaultServerResponseTestTimeout returns this 5000. getDefaultServerResponseTimeout
     * returns defaultPacketTimeout instead, so the two similarly named getters yield different
     * numbers.
     */
    private static final int defaultServerResponseTestTimeout = 5 * 1000;

    // ------------------------------------------------------------------------
    // String used to access the test size for the download
    // throughput test
    // ------------------------------------------------------------------------

    private static final String downloadTestSizeKey = "TTQoS: DLTP_TEST_SIZE";

    // ------------------------------------------------------------------------
    // String used to access the test size for the upload
    // throughput test
    // ------------------------------------------------------------------------

    private static final String uploadTestSizeKey = "TTQoS: ULTP_TEST_SIZE";

    // ------------------------------------------------------------------------
    // Test trigger
    // ------------------------------------------------------------------------

    private static final String testTriggerKey = "TTQoS: TEST_TRIGGER";

    // ------------------------------------------------------------------------
    // DNS/IPs for info ping/throughput test connections
    // ------------------------------------------------------------------------

    private static final String serverResponseDnsKey = "TTQoS: SERVER_RESPONSE_DNS";

    /**
     * Each of the three connections has a DNS key and an IP key. This class only hands these names
     * out through their getters.
     */
    private static final String serverResponseIpKey = "TTQoS: SERVER_RESPONSE_IP";

    private static final String downloadDnsKey = "TTQoS: DLTP_DNS";

    private static final String downloadIpKey = "TTQoS: DLTP_IP";

    private static final String uploadDnsKey = "TTQoS: ULTP_DNS";

    private static final String uploadIpKey = "TTQoS: ULTP_IP";

    // ------------------------------------------------------------------------
    // InfoPing Parameters
    // ------------------------------------------------------------------------

    private static final String avgJitterKey = "TTQoS: AVG_JITT";

    private static final String maxJitterKey = "TTQoS: MAX_JITT";

    private static final String minJitterKey = "TTQoS: MIN_JITT";

    private static final String avgLatencyKey = "TTQoS: AVG_LAT";

    private static final String maxLatencyKey = "TTQoS: MAX_LAT";

    private static final String minLatencyKey = "TTQoS: MIN_LAT";

    private static final String packetsSentKey = "TTQoS: PACKETS_SENT";

    private static final String packetsLostKey = "TTQoS: PACKETS_LOST";

    /**
     * The percent keys sit beside the raw count keys. This class holds only the key names, never
     * the measured numbers.
     */
    private static final String packetLostPercentKey = "TTQoS: PACKET_LOST_PERCENT";

    private static final String packetsOutOfSeqKey = "TTQoS: PACKETS_OUT_OF_SEQ";

    private static final String packetsDiscardedKey = "TTQoS: PACKETS_DISCARDED";

    private static final String packetsDiscardPercentKey = "TTQoS: PACKETS_DISCARD_PERCENT";

    // ------------------------------------------------------------------------
    // Download Throughput Parameter Keys
    // ------------------------------------------------------------------------

    private static final String downloadThroughputKey = "TTQoS: DOWNLOAD_THROUGHPUT";

    // ------------------------------------------------------------------------
    // Upload Throughput Parameter Keys
    // ------------------------------------------------------------------------

    private static final String uploadThroughputKey = "TTQoS: UPLOAD_THROUGHPUT";

    // ------------------------------------------------------------------------
    // Constants Error Codes
    // ------------------------------------------------------------------------

    private static final int defaultErrorCode = TUException.getDefaultErrorCode();

    /**
     * Uses the same TUException code as defaultErrorCode, halved with int division, which
     * truncates toward zero; a code of -5 would give -2. Both codes are fetched once, while the
     * class loads. QoSTestRunner writes this value as a double in place of both test sizes when no
     * throughput test ran.
     */
    private static final int defaultTestNotPerformedCode = TUException.getDefaultErrorCode() / 2;

    // ------------------------------------------------------------------------
    // Context of the running application
    // ------------------------------------------------------------------------

    private static Context thisContext = null;

    // ------------------------------------------------------------------------
    // SDK Initialization
    // ------------------------------------------------------------------------

    private static boolean isInitialized = false;

    // ------------------------------------------------------------------------
    // Constants getters and setters
    // ------------------------------------------------------------------------

    static TestSize getDefaultThroughputTestSize()
    {
        // The field this returns is declared just below. The order does no harm, because class
        // initialization finishes before a call from another class reaches this method.
        return defaultThroughputTestSize;
    }

    /**
     * MEDIUM_LARGE_TEST becomes QoSSdkSettings' initial throughputTestSize. Through
     * TestParameters, it selects TestSizeProfile.MEDIUM_LARGE_TEST.
     */
    private static final TestSize defaultThroughputTestSize = TestSize.MEDIUM_LARGE_TEST;

    static String getQosTestDlTp()
    {
        // This is the key for the download throughput result. It is separate from the byte-count
        // key returned by getQosTestDlTpDataSize.
        return downloadThroughputKey;
    }

    static String getQosTestDlTpDataSize()
    {
        return downloadThroughputBytesKey;
    }

    static String getQosTestUlTpDataSize()
    {
        return uploadThroughputBytesKey;
    }

    static String getQosTestStoppedKey()
    {
        // Each runner reads this key from a test bundle, defaulting to false. A true value skips
        // writing and broadcasting any results, and the run returns false.
        return qosTestStoppedKey;
    }

    static String getQosTestUlTp()
    {
        return uploadThroughputKey;
    }

    static String getQosTestUltpTestSize()
    {
        return uploadTestSizeKey;
    }

    static String getQosTestDltpTestSize()
    {
        // QoSTestRunner writes the TestParameters sizes under this key and the upload size key
        // with putDouble. Readers therefore need getDouble even though the sizes start as ints.
        return downloadTestSizeKey;
    }

    static String getQosTestTrigger()
    {
        // QoSTestRunner stores the caller's testTrigger int under this key in each merged bundle
        // that it broadcasts.
        return testTriggerKey;
    }

    static String getQoSTestServerResponseDNS()
    {
        return serverResponseDnsKey;
    }

    static String getQoSTestServerResponseIP()
    {
        return serverResponseIpKey;
    }

    static String getQoSTestDownloadThroughputDNS()
    {
        return downloadDnsKey;
    }

    static String getQoSTestDownloadThroughputIP()
    {
        return downloadIpKey;
    }

    static String getQoSTestUploadThroughputDNS()
    {
        return uploadDnsKey;
    }

    static String getQoSTestUploadThroughputIP()
    {
        return uploadIpKey;
    }

    static String getQosConnectionID()
    {
        // QoSTestRunner writes the caller's connectionID under this key with putInt before merging
        // the test bundles.
        return connectionIdKey;
    }

    static String getQosTestAvgJitt()
    {
        return avgJitterKey;
    }

    static String getQosTestMaxJitt()
    {
        return maxJitterKey;
    }

    static String getQosTestMinJitt()
    {
        return minJitterKey;
    }

    static String getQosTestAvgLat()
    {
        return avgLatencyKey;
    }

    static String getQosTestMaxLat()
    {
        return maxLatencyKey;
    }

    static String getQosTestMinLat()
    {
        return minLatencyKey;
    }

    static String getQosTestPacketsSent()
    {
        return packetsSentKey;
    }

    static String getQosTestPacketsLost()
    {
        return packetsLostKey;
    }

    static String getQosTestPacketLostPercent()
    {
        return packetLostPercentKey;
    }

    static String getQosTestPacketsOutOfSeq()
    {
        return packetsOutOfSeqKey;
    }

    static String getQosTestPacketsDiscarded()
    {
        return packetsDiscardedKey;
    }

    static String getQosTestPacketsDiscardPercent()
    {
        return packetsDiscardPercentKey;
    }

    static String getQosTestEndTxByteCount()
    {
        return endTxByteCountKey;
    }

    static String getQosTestEndRxByteCount()
    {
        return endRxByteCountKey;
    }

    static String getQosTestEndTxPacketCount()
    {
        return endTxPacketCountKey;
    }

    static String getQosTestEndRxPacketCount()
    {
        return endRxPacketCountKey;
    }

    static String getQoSTestStartedExtraHasTp()
    {
        return throughputTestOccurredExtraKey;
    }

    static String getQosTestStartedAction()
    {
        return testStartedKey;
    }

    static String getStartTimeKey()
    {
        return startTimeKey;
    }

    static String getEndTimeKey()
    {
        return endTimeKey;
    }

    static String getThroughputTestOccurredKey()
    {
        return throughputTestOccurredKey;
    }

    static String getPassedKey()
    {
        return passedKey;
    }

    static String getQosTpActionKey()
    {
        return qosTpActionKey;
    }

    static int getDefaultDownloadTimeout()
    {
        return defaultDownloadTimeout;
    }

    static int getDefaultUploadTimeout()
    {
        return defaultUploadTimeout;
    }

    static int getDefaultServerResponsePacketCount()
    {
        return defaultServerResponsePacketCount;
    }

    static int getDefaultServerResponseRepeatCount()
    {
        return defaultServerResponseRepeatCount;
    }

    static int getDefaultServerResponseTimeout()
    {
        return defaultPacketTimeout;
    }

    static int getMaximumServerResponsePacketCount()
    {
        return maxServerResponsePacketCount;
    }

    static int getMinimumServerResponsePacketSize()
    {
        return minServerResponsePacketSize;
    }

    static int getMaximumServerResponseTimeout()
    {
        return maxServerResponseTimeout;
    }

    static int getDefaultServerResponseTestTimeout()
    {
        return defaultServerResponseTestTimeout;
    }

    /**
     * Retrieves the application context
     * 
     * @return application context
     */
    protected static Context getContext()
    {
        // Returns null until setContext is called. QoSTestRunner passes whatever this returns
        // straight to the tester calls.
        return thisContext;
    }

    /**
     * @return Default TestUtilities error code
     */
    protected static int getDefaultErrorCode()
    {
        return defaultErrorCode;
    }

    static int getDefaultServerResponsePacketDelay()
    {
        return defaultServerResponsePacketDelayMs;
    }

    /**
     * @return the defaultTestNotPerformedCode
     */
    public static int getDefaultTestNotPerformedCode()
    {
        // Public, unlike the other methods here, which are package-private or protected.
        return defaultTestNotPerformedCode;
    }

    static int getMaximumServerResponsePacketDelay()
    {
        return maxServerResponseDelay;
    }

    static int getMinimumServerResponsePacketDelay()
    {
        return minServerResponsePacketDelay;
    }

    protected static boolean isInitialized()
    {
        // Stays false until setInitialized(true) is called; nothing else in this class changes it.
        return isInitialized;
    }

    /**
     * Sets the SDK's application context
     * 
     * @param context
     *            - context
     */
    protected static void setContext(Context context)
    {
        // Keeps the reference in a static field, where it stays until the next call replaces it.
        // Passing null makes getContext return null again.
        thisContext = context;
    }

    protected static void setInitialized(boolean initialized)
    {
        isInitialized = initialized;
    }

}
