/*
 * Gives the host app a static entry point to the QoS SDK. Each method forwards at once to
 * SdkInitializer, QoSTestRunner, QoSSdkSettings, QoSSdkConstants or QosMeasurements, and the class
 * keeps no state of its own. Initialization comes first, since the test starters throw TUException
 * without it. A started test reports through a broadcast whose action and extra keys the string
 * getters return, while the last-measurement getters read the stored results directly. The stop
 * and resume calls share one flag in QoSSdkSettings.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;

/**
 * Public face of the QoS SDK: initialization, the tests, their settings, the keys of the result
 * broadcast and the last measurements
 */
public class TTQoSSDK {

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    public static void initialize(Context context)
    {
        // Must run before either test starter, which otherwise throws TUException; SdkInitializer
        // does the work.
        SdkInitializer.initialize(context);
    }

    public static boolean isInitialized()
    {
        // Reads the state held by SdkInitializer, the same holder that initialize and
        // unInitializeSDK change.
        return SdkInitializer.isInitialized();
    }

    public static void unInitializeSDK()
    {
        SdkInitializer.unInitializeSDK();
    }

    // ------------------------------------------------------------------------
    // Tests
    // ------------------------------------------------------------------------

    /**
     * Starts the server response test and then the throughput test in the background. The results
     * follow in the broadcast of getQoSTestAction().
     * 
     * @return true if the test was started
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    public static boolean startThroughputAndServerResponseTest(TestSize testSize, int connectionID, int testTrigger,
            Bundle resultsBundle) throws TUException
    {
        // All four arguments go unchanged to QoSTestRunner. The boolean says only whether the test
        // began; the measurements come later through the broadcast or the getters below.
        return QoSTestRunner.startThroughputAndServerResponseTest(testSize, connectionID, testTrigger, resultsBundle);
    }

    /**
     * Starts the server response test in the background. The results follow in the broadcast of
     * getQoSTestAction().
     * 
     * @return true if the test was started
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    public static boolean startServerResponseTest(int connectionID, int testTrigger, Bundle resultsBundle)
            throws TUException
    {
        // Takes no size, since only the throughput part uses one; the arguments pass unchanged to
        // QoSTestRunner.
        return QoSTestRunner.startServerResponseTest(connectionID, testTrigger, resultsBundle);
    }

    /**
     * Stops running tests: the testers end early and report the test as stopped
     */
    public static void stopThroughputAndServerResponseTests()
    {
        // Only sets the shared flag. It stays set until startThroughputAndServerResponseTests
        // clears it, since nothing else in this class resets it.
        QoSSdkSettings.setStopRequested(true);
    }

    /**
     * Lets tests run to the end again after stopThroughputAndServerResponseTests()
     */
    public static void startThroughputAndServerResponseTests()
    {
        // Clears the flag that stopThroughputAndServerResponseTests sets; both act only on
        // QoSSdkSettings.
        QoSSdkSettings.setStopRequested(false);
    }

    /**
     * @return the time of the last server response test in seconds since the epoch, 0 if none
     */
    public static long getLastServerResponseTestTimeInSeconds(Context context)
    {
        // Reads the time stored under lastServerResponseTestTimeKey; the parsing is shared with
        // the throughput getter through getTimeInSeconds.
        return getTimeInSeconds(context, QoSSdkConstants.lastServerResponseTestTimeKey);
    }

    /**
     * @return the time of the last throughput test in seconds since the epoch, 0 if none
     */
    public static long getLastThroughputTestTimeInSeconds(Context context)
    {
        return getTimeInSeconds(context, QoSSdkConstants.lastThroughputTestTimeKey);
    }

    private static long getTimeInSeconds(Context context, String key)
    {
        // The preference holds the time as text, and a null result is taken to mean that no test
        // has been recorded yet.
        String seconds = TUConfiguration.getValueFromPreferenceKey(context, key);
        // Null gives 0. Otherwise the text must be a whole number: "1500" gives 1500, while empty
        // or non-numeric text makes Long.parseLong throw NumberFormatException.
        return seconds == null ? 0 : Long.parseLong(seconds);
    }

    // ------------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------------

    public static TestSize getThroughputTestSize()
    {
        // Read from QoSSdkSettings, which the setter below writes.
        return QoSSdkSettings.getThroughputTestSize();
    }

    public static void setThroughputTestSize(TestSize size)
    {
        QoSSdkSettings.setThroughputTestSize(size);
    }

    public static int getNumberOfServerResponseTestPackets()
    {
        return QoSSdkSettings.getServerResponsePacketCount();
    }

    public static void setNumberOfServerResponseTestPackets(int packetCount)
    {
        // Passed on as given, with no range check in this class; getMinimumNumberOfPackets reports
        // the default count.
        QoSSdkSettings.setServerResponsePacketCount(packetCount);
    }

    public static int getServerResponseTestPacketSize()
    {
        return QoSSdkSettings.getServerResponsePacketSize();
    }

    public static void setServerResponseTestPacketSize(int bytes)
    {
        // Size in bytes, passed on unchecked here; getMinimumServerResponseTestPacketSize reports
        // the minimum constant.
        QoSSdkSettings.setServerResponsePacketSize(bytes);
    }

    public static void setServerResponseTestTimeOut(int milliseconds)
    {
        // Timeouts are in milliseconds and have setters only, so their current values cannot be
        // read through this class.
        QoSSdkSettings.setServerResponseTimeout(milliseconds);
    }

    public static void setThroughputTestDownloadTimeOut(int milliseconds)
    {
        QoSSdkSettings.setDownloadThroughputTimeout(milliseconds);
    }

    public static void setThroughputTestUploadTimeOut(int milliseconds)
    {
        QoSSdkSettings.setUploadThroughputTimeout(milliseconds);
    }

    public static void setServerResponseTestDelayBetweenPackets(int milliseconds)
    {
        // Milliseconds to wait between server response packets;
        // getDefaultServerResponsePacketDelay gives the default.
        QoSSdkSettings.setServerResponsePacketDelay(milliseconds);
    }

    public static int getDefaultServerResponsePacketDelay()
    {
        return QoSSdkConstants.getDefaultServerResponsePacketDelay();
    }

    /**
     * The values a setting takes when no other is given
     */
    public static int getMinimumNumberOfPackets()
    {
        // Returns the default packet count constant. The three timeout getters below likewise
        // return default values, while the packet size getter returns a minimum constant.
        return QoSSdkConstants.getDefaultServerResponsePacketCount();
    }

    public static int getMinimumServerResponseTestPacketSize()
    {
        return QoSSdkConstants.getMinimumServerResponsePacketSize();
    }

    public static int getMinimumServerResponseTimeOut()
    {
        return QoSSdkConstants.getDefaultServerResponseTimeout();
    }

    public static int getMinimumThroughputTestDownloadTimeout()
    {
        return QoSSdkConstants.getDefaultDownloadTimeout();
    }

    public static int getMinimumThroughputTestUploadTimeout()
    {
        return QoSSdkConstants.getDefaultUploadTimeout();
    }

    // ------------------------------------------------------------------------
    // Broadcast action and extra keys
    // ------------------------------------------------------------------------

    public static String getQoSTestAction()
    {
        // A receiver registered for this action gets each test's results; the getters that follow
        // give the keys for reading those results from the intent's extras.
        return QoSSdkConstants.getQosTpActionKey();
    }

    public static String getQosTestExtraHasThroughput()
    {
        // Key of the extra saying whether a throughput test took place, which separates the
        // combined test's broadcast from a server-response-only one.
        return QoSSdkConstants.getThroughputTestOccurredKey();
    }

    public static String getQoSTestExtraStartTime()
    {
        return QoSSdkConstants.getStartTimeKey();
    }

    public static String getQosTestExtraEndTime()
    {
        return QoSSdkConstants.getEndTimeKey();
    }

    public static String getQoSTestExtraPassed()
    {
        return QoSSdkConstants.getPassedKey();
    }

    /**
     * Keys for the byte and packet counts reported at the end of a test.
     */
    public static String getQosTestEndTxByteCount()
    {
        return QoSSdkConstants.getQosTestEndTxByteCount();
    }

    public static String getQosTestEndRxByteCount()
    {
        return QoSSdkConstants.getQosTestEndRxByteCount();
    }

    public static String getQosTestEndTxPacketCount()
    {
        return QoSSdkConstants.getQosTestEndTxPacketCount();
    }

    public static String getQosTestEndRxPacketCount()
    {
        return QoSSdkConstants.getQosTestEndRxPacketCount();
    }

    /**
     * Keys for the jitter statistics and then the latency statistics, each as an average, a
     * maximum and a minimum.
     */
    public static String getQosTestAvgJitt()
    {
        return QoSSdkConstants.getQosTestAvgJitt();
    }

    public static String getQosTestMaxJitt()
    {
        return QoSSdkConstants.getQosTestMaxJitt();
    }

    public static String getQosTestMinJitt()
    {
        return QoSSdkConstants.getQosTestMinJitt();
    }

    public static String getQosTestAvgLat()
    {
        return QoSSdkConstants.getQosTestAvgLat();
    }

    public static String getQosTestMaxLat()
    {
        return QoSSdkConstants.getQosTestMaxLat();
    }

    public static String getQosTestMinLat()
    {
        return QoSSdkConstants.getQosTestMinLat();
    }

    /**
     * Keys for the server response packet counters and the loss and discard percentages.
     */
    public static String getQosTestPacketsSent()
    {
        return QoSSdkConstants.getQosTestPacketsSent();
    }

    public static String getQosTestPacketsLost()
    {
        return QoSSdkConstants.getQosTestPacketsLost();
    }

    public static String getQosTestPacketLostPercent()
    {
        return QoSSdkConstants.getQosTestPacketLostPercent();
    }

    public static String getQosTestPacketsOutOfSeq()
    {
        return QoSSdkConstants.getQosTestPacketsOutOfSeq();
    }

    public static String getQosTestPacketsDiscarded()
    {
        return QoSSdkConstants.getQosTestPacketsDiscarded();
    }

    public static String getQosTestPacketsDiscardPercent()
    {
        return QoSSdkConstants.getQosTestPacketsDiscardPercent();
    }

    public static String getQosTestDlTp()
    {
        return QoSSdkConstants.getQosTestDlTp();
    }

    public static String getQosTestUlTp()
    {
        return QoSSdkConstants.getQosTestUlTp();
    }

    public static String getQosTestDltpTestSize()
    {
        return QoSSdkConstants.getQosTestDltpTestSize();
    }

    public static String getQosTestUltpTestSize()
    {
        return QoSSdkConstants.getQosTestUltpTestSize();
    }

    public static String getQosTestTrigger()
    {
        return QoSSdkConstants.getQosTestTrigger();
    }

    public static String getQosConnectionID()
    {
        return QoSSdkConstants.getQosConnectionID();
    }

    /**
     * Keys for the name and address of the server each part of the test used.
     */
    public static String getQoSTestDownloadThroughputDNS()
    {
        return QoSSdkConstants.getQoSTestDownloadThroughputDNS();
    }

    public static String getQoSTestDownloadThroughputIP()
    {
        return QoSSdkConstants.getQoSTestDownloadThroughputIP();
    }

    public static String getQoSTestUploadThroughputDNS()
    {
        return QoSSdkConstants.getQoSTestUploadThroughputDNS();
    }

    public static String getQoSTestUploadThroughputIP()
    {
        return QoSSdkConstants.getQoSTestUploadThroughputIP();
    }

    public static String getQoSTestServerResponseDNS()
    {
        return QoSSdkConstants.getQoSTestServerResponseDNS();
    }

    public static String getQoSTestServerResponseIP()
    {
        return QoSSdkConstants.getQoSTestServerResponseIP();
    }

    // ------------------------------------------------------------------------
    // Last measurements
    // ------------------------------------------------------------------------

    public static double getDownloadThroughputMeasurement()
    {
        // The measurement getters read QosMeasurements directly, so they need no broadcast and
        // return whatever values it last recorded.
        return QosMeasurements.getDownloadThroughput();
    }

    public static double getUploadThroughputMeasurement()
    {
        return QosMeasurements.getUploadThroughput();
    }

    public static double getAverageJitterResults()
    {
        return QosMeasurements.getAverageJitter();
    }

    public static double getMaximumJitterResults()
    {
        return QosMeasurements.getMaximumJitter();
    }

    public static double getMinimumJitterResults()
    {
        return QosMeasurements.getMinimumJitter();
    }

    public static double getAverageLatency()
    {
        return QosMeasurements.getAverageLatency();
    }

    public static double getMaximumLatency()
    {
        return QosMeasurements.getMaximumLatency();
    }

    public static double getMinimumLatency()
    {
        return QosMeasurements.getMinimumLatency();
    }

    public static int getNumPacketsSent()
    {
        return QosMeasurements.getPacketsSent();
    }

    public static int getNumberofPacketsLost()
    {
        return QosMeasurements.getPacketsLost();
    }

    /**
     * A percentage, unlike the plain packet counts around it.
     */
    public static double getPacketLossPercentage()
    {
        return QosMeasurements.getPacketLossPercentage();
    }

    public static int getPacketsDiscarded()
    {
        return QosMeasurements.getPacketsDiscarded();
    }

    public static double getPacketDiscardPercentage()
    {
        return QosMeasurements.getDiscardPercentage();
    }

    public static int getPacketsOutOfSequence()
    {
        return QosMeasurements.getPacketsOutOfSequence();
    }
}
