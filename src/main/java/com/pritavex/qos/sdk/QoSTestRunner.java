package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.utilities.TUException;

/**
 * Static class to run throughput and server response tests
 */
class QoSTestRunner {

    /**
     * Runs the server response test and the throughput test sequentially.
     * 
     * @param testSize
     *            - the size of the throughput test
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param resultsBundle
     *            - the results bundle
     * @return the overall pass bit
     * @throws TUException
     */
    static synchronized boolean runSequentialTest(final TestSize testSize, int connectionID, int testTrigger,
            Bundle resultsBundle) throws TUException
    {
        // Set the overall pass/fail
        boolean passed = false;

        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");

        // Get the application context
        Context context = QoSSdkConstants.getContext();

        // Send the QoS test started broadcast
        ThroughputTester.sendTestStartedBroadcast(true);

        // Get the starting time of the test
        long startTime = System.currentTimeMillis();

        // Create a ServerResponseTester
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Tell the test that the test is active
        QoSSdkSettings.setServerResponseTestActive(true);

        // Reset server response measurements
        ServerResponseTester.resetMeasurements();

        // Run server response test. If the result contains the
        // QOS_TEST_STOPPED key, then the test was stopped.
        // If the passed key returns false, then the test failed.
        Bundle serverResponseResultsBundle = serverResponseTester.runServerResponseTest(
            QoSSdkSettings.getServerResponsePacketCount(), QoSSdkSettings.getServerResponsePacketSize(),
            QoSSdkSettings.getServerResponseTimeout());

        // Tell the test that the test is no longer active
        QoSSdkSettings.setServerResponseTestActive(false);

        // Check whether the server response test was stopped
        boolean testStopped = serverResponseResultsBundle.getBoolean(QoSSdkConstants.getQosTestStoppedKey(),
            false);

        // If the server response test was stopped, then the test is over
        // Else, run the throughput test.
        if (!testStopped)
        {
            // Check if the server response test passed
            boolean serverResponsePassed = serverResponseResultsBundle.getBoolean(QoSSdkConstants.getPassedKey(),
                false);

            // Tell the test that the test is active
            QoSSdkSettings.setServerResponseTestActive(true);

            // Create a bundle for the throughput test results
            Bundle throughputTestResultsBundle = serverResponseTester.runQosTests(context, testSize);

            // Tell the test that the test is no longer active
            QoSSdkSettings.setServerResponseTestActive(false);

            // Check whether the throughput test was stopped
            testStopped = throughputTestResultsBundle.getBoolean(QoSSdkConstants.getQosTestStoppedKey(), false);

            // If the throughput test was stopped, then the test is over
            // Else, finish up the tests.
            if (!testStopped)
            {
                // Check if the throughput test passed
                boolean throughputPassed = throughputTestResultsBundle.getBoolean(QoSSdkConstants.getPassedKey(), false);

                // If either the server response test or the throughput test
                // passed, then the overall test passed
                if (throughputPassed || serverResponsePassed)
                    passed = true;

                // Record the start time in the bundle
                resultsBundle.putLong(QoSSdkConstants.getStartTimeKey(), startTime);

                // Record the end time in the bundle
                resultsBundle.putLong(QoSSdkConstants.getEndTimeKey(), System.currentTimeMillis());

                // Record the throughput test in the bundle
                resultsBundle.putBoolean(QoSSdkConstants.getThroughputTestOccurredKey(), true);

                // Record the pass/fail bit
                resultsBundle.putBoolean(QoSSdkConstants.getPassedKey(), passed);

                // Add the connection ID to the bundle
                resultsBundle.putInt(QoSSdkConstants.getQosConnectionID(), connectionID);

                // Add the server response test results to the bundle
                resultsBundle.putAll(serverResponseResultsBundle);

                // Add the throughput test results to the bundle
                resultsBundle.putAll(throughputTestResultsBundle);

                // Add the test trigger to the bundle
                resultsBundle.putInt(QoSSdkConstants.getQosTestTrigger(), testTrigger);

                // Add the test size parameters to the bundle
                TestParameters testParameters = new TestParameters(testSize);
                // This block runs only when neither sub-test returned the stopped key. Otherwise
                // resultsBundle is left untouched, no results broadcast follows the started
                // broadcast already sent, and false is returned. The sizes are written after both
                // putAll calls, so they replace any entries under the same keys from the result
                // bundles. A fresh TestParameters is built from the same testSize that was given
                // to runQosTests, so the sizes describe the test that ran. A size with no case
                // there records 0. The int sizes widen to double, so 25 becomes 25.0.
                resultsBundle.putDouble(QoSSdkConstants.getQosTestUltpTestSize(), testParameters.getUploadTestSize());
                // The download size follows the same rule. Both size entries are the last writes
                // before the results broadcast. startTime was taken after the started broadcast,
                // and the end time before the bundles were merged. The recorded span therefore
                // covers both tests but not the merging or these writes.
                resultsBundle.putDouble(QoSSdkConstants.getQosTestDltpTestSize(), testParameters.getDownloadTestSize());

                // Broadcast the results
                ThroughputTester.sendTestResultsBroadcast(resultsBundle);
            }
        }

        // Return the pass/fail bit
        return passed;
    }

    /**
     * Runs the throughput test independently.
     * 
     * @param testSize
     *            - the size of the test
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param resultsBundle
     *            - the results bundle
     * @return passed the throughput test bit
     * @throws TUException
     */
    static synchronized boolean startActiveThroughputTest(final TestSize testSize, int connectionID, int testTrigger,
            Bundle resultsBundle) throws TUException
    {
        // Set the overall pass/fail
        boolean passed = false;

        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");

        // Get the application context
        Context context = QoSSdkConstants.getContext();

        // Send the QoS test started broadcast
        ThroughputTester.sendTestStartedBroadcast(true);

        // Get the starting time of the test
        long startTime = System.currentTimeMillis();

        // Create a ServerResponseTester
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Tell the test that the test is active
        QoSSdkSettings.setServerResponseTestActive(true);

        // Create a bundle for the throughput test results
        Bundle throughputTestResultsBundle = serverResponseTester.runQosTests(context, testSize);

        // Tell the test that the test is no longer active
        QoSSdkSettings.setServerResponseTestActive(false);

        // Check whether the throughput test was stopped
        boolean testStopped = throughputTestResultsBundle.getBoolean(QoSSdkConstants.getQosTestStoppedKey(),
            false);

        // If the throughput test was stopped, then the test is over
        // Else, finish up the test.
        if (!testStopped)
        {
            // Check if the throughput test passed
            boolean throughputPassed = throughputTestResultsBundle.getBoolean(QoSSdkConstants.getPassedKey(), false);

            // The overall test passes if the throughput test passed
            passed = throughputPassed;

            // Record the start time in the bundle
            resultsBundle.putLong(QoSSdkConstants.getStartTimeKey(), startTime);

            // Record the end time in the bundle
            resultsBundle.putLong(QoSSdkConstants.getEndTimeKey(), System.currentTimeMillis());

            // Record the throughput test in the bundle
            resultsBundle.putBoolean(QoSSdkConstants.getThroughputTestOccurredKey(), true);

            // Add the connection ID to the bundle
            resultsBundle.putInt(QoSSdkConstants.getQosConnectionID(), connectionID);

            // Add the throughput test results to the bundle
            resultsBundle.putAll(throughputTestResultsBundle);

            // Add default server response test results to the bundle
            resultsBundle.putAll(ServerResponseTester.createDefaultBundle(false, false));

            // Record the pass/fail bit
            resultsBundle.putBoolean(QoSSdkConstants.getPassedKey(), passed);

            // Add the test trigger to the bundle
            resultsBundle.putInt(QoSSdkConstants.getQosTestTrigger(), testTrigger);

            // Add the test size parameters to the bundle
            TestParameters testParameters = new TestParameters(testSize);
            // This follows the same order as the sequential run, except the server response part
            // is a default bundle from createDefaultBundle(false, false), merged after the
            // throughput results. The sizes come last and replace any same-named entries from
            // either bundle. No server response measurements are reset on this path, yet
            // serverResponseTestActive is still set around the throughput run. This method,
            // runSequentialTest and startServerResponseTestBlocking are static synchronized, so
            // they serialize on the QoSTestRunner class lock. The background start methods in this
            // class are not synchronized and can run alongside them, toggling the same settings flag.
            resultsBundle.putDouble(QoSSdkConstants.getQosTestUltpTestSize(), testParameters.getUploadTestSize());
            // The download size widens from int to double. A size with no TestParameters case is
            // stored as 0.0.
            resultsBundle.putDouble(QoSSdkConstants.getQosTestDltpTestSize(), testParameters.getDownloadTestSize());

            // Broadcast the results
            ThroughputTester.sendTestResultsBroadcast(resultsBundle);
        }

        // Return the pass/fail bit
        return passed;
    }

    /**
     * Starts the server response test with the given parameters.
     * 
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param packetCount
     *            - the number of packets to send
     * @param repeatCount
     *            - the number of times to send the number of packets
     * @param packetTimeoutSeconds
     *            - the time after which a test packet is assumed dropped
     * @param resultsBundle
     *            - the results bundle
     * @return the pass test bit
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    static boolean startServerResponseTest(int connectionID, int testTrigger, int packetCount, int repeatCount,
            int packetTimeoutSeconds, Bundle resultsBundle) throws TUException
    {
        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        // Get the application context
        Context context = QoSSdkConstants.getContext();

        // Set the packet count for the server response test
        QoSSdkSettings.setServerResponsePacketCount(packetCount);

        // Set the repeat count for the server response test
        QoSSdkSettings.setServerResponseRepeatCount(repeatCount);

        // Set the packet timeout for the server response test, which is kept in milliseconds
        QoSSdkSettings.setServerResponseTimeout(packetTimeoutSeconds * 1000);

        // Start the server response test
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Run the test
        return serverResponseTester.startServerResponseTest(context, connectionID, testTrigger, resultsBundle);
    }

    /**
     * Starts the server response test with the current server response settings.
     * 
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param resultsBundle
     *            - the results bundle
     * @return the pass test bit
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    static boolean startServerResponseTest(int connectionID, int testTrigger, Bundle resultsBundle) throws TUException
    {
        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        // Get the application context
        Context context = QoSSdkConstants.getContext();

        // Run the test
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Run the test
        return serverResponseTester.startServerResponseTest(context, connectionID, testTrigger, resultsBundle);
    }

    /**
     * Runs the server response test only and broadcasts its results with default throughput results.
     * 
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param resultsBundle
     *            - the results bundle
     * @return the pass test bit
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    static synchronized boolean startServerResponseTestBlocking(int connectionID, int testTrigger, Bundle resultsBundle) throws TUException
    {
        // Set the overall pass/fail
        boolean passed = false;

        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");

        // Send the QoS test started broadcast
        ThroughputTester.sendTestStartedBroadcast(false);

        // Get the starting time of the test
        long startTime = System.currentTimeMillis();

        // Create a ServerResponseTester
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Tell the test that the test is active
        QoSSdkSettings.setServerResponseTestActive(true);

        // Reset server response measurements
        ServerResponseTester.resetMeasurements();

        // Run server response test. If the result contains the
        // QOS_TEST_STOPPED key, then the test was stopped.
        // If the passed key returns false, then the test failed.
        Bundle serverResponseResultsBundle = serverResponseTester.runServerResponseTest(
            QoSSdkSettings.getServerResponsePacketCount(), QoSSdkSettings.getServerResponsePacketSize(),
            QoSSdkSettings.getServerResponseTimeout());

        // Tell the test that the test is no longer active
        QoSSdkSettings.setServerResponseTestActive(false);

        // Check whether the server response test was stopped
        boolean testStopped = serverResponseResultsBundle.getBoolean(QoSSdkConstants.getQosTestStoppedKey(),
            false);

        // If the server response test was stopped, then the test is over
        // Else, finish up the tests.
        if (!testStopped)
        {
            // Check if the server response test passed
            boolean serverResponsePassed = serverResponseResultsBundle.getBoolean(QoSSdkConstants.getPassedKey(),
                false);

            // The overall test passes if the server response test passed
            passed = serverResponsePassed;

            // Record the start time in the bundle
            resultsBundle.putLong(QoSSdkConstants.getStartTimeKey(), startTime);

            // Record the end time in the bundle
            resultsBundle.putLong(QoSSdkConstants.getEndTimeKey(), System.currentTimeMillis());

            // Record that no throughput test occurred
            resultsBundle.putBoolean(QoSSdkConstants.getThroughputTestOccurredKey(), false);

            // Add the connection ID to the bundle
            resultsBundle.putInt(QoSSdkConstants.getQosConnectionID(), connectionID);

            // Add the server response test results to the bundle
            resultsBundle.putAll(serverResponseResultsBundle);

            // Add default throughput test results to the bundle
            resultsBundle.putAll(ServerResponseTester.createThroughputDefaultBundle(false, false));

            // Record the pass/fail bit
            resultsBundle.putBoolean(QoSSdkConstants.getPassedKey(), passed);

            // Add the test trigger to the bundle
            resultsBundle.putInt(QoSSdkConstants.getQosTestTrigger(), testTrigger);

            // Add default test size parameters to the bundle
            resultsBundle.putDouble(QoSSdkConstants.getQosTestUltpTestSize(), QoSSdkConstants.getDefaultTestNotPerformedCode());
            // No throughput test ran, so both size keys hold getDefaultTestNotPerformedCode() as a
            // double. That code is half the default error code, by integer division.
            // THROUGHPUT_TEST_OCCURRED is false in this bundle, and that entry is what separates
            // these values from real sizes. Both size entries are written after the entries of
            // createThroughputDefaultBundle(false, false), so they replace any that bundle held
            // under these keys. This method sends the started broadcast with false, whereas the
            // two throughput paths pass true. Like them, it is synchronized.
            resultsBundle.putDouble(QoSSdkConstants.getQosTestDltpTestSize(), QoSSdkConstants.getDefaultTestNotPerformedCode());

            // Broadcast the results
            ThroughputTester.sendTestResultsBroadcast(resultsBundle);
        }

        // Return the pass/fail bit
        return passed;
    }

    /**
     * Starts the throughput and server response test with the given test size.
     * 
     * @param testSize
     *            - the size of the test
     * @param connectionID
     *            - the connection ID
     * @param testTrigger
     *            - the test trigger to associate the test broadcast with
     * @param resultsBundle
     *            - the results bundle
     * @return the pass test bit
     * @throws TUException
     *             thrown if SDK is not initialized
     */
    static boolean startThroughputAndServerResponseTest(TestSize testSize, int connectionID, int testTrigger,
            Bundle resultsBundle) throws TUException
    {

        // Test to see if the SDK has been initialized
        if (!SdkInitializer.isInitialized())
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        // Get the application context
        Context context = QoSSdkConstants.getContext();

        // Run the test
        ServerResponseTester serverResponseTester = new ServerResponseTester();

        // Run the test
        return serverResponseTester.startThroughputAndServerResponseTest(context, testSize, connectionID, testTrigger, resultsBundle);
    }
}
