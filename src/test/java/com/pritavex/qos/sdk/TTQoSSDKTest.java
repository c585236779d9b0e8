/*
 * Runs the QoS server-response and throughput tests against a local QosTestServer. setUp starts
 * the server, initializes TTQoSSDK, enables testing and sets the server-response timeout. It also
 * stores the host plus the download and upload URLs on the server's HTTP port, and registers a
 * receiver that collects every QoS result broadcast. Each test starts a background run and takes
 * its single broadcast with nextResult, which pumps the main looper. Throughput runs also need
 * startTraffic, since they read traffic counters from ShadowTrafficStats; tearDown stops the
 * server and restores those counters.
 */
package com.pritavex.qos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.standin.QosTestServer;
import com.pritavex.utilities.TUConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class TTQoSSDKTest {

    // ServerResponseTester always sends to UDP port 10050 of the configured host
    private QosTestServer server;
    private Context context;
    /**
     * The receiver fills this list on the main looper; nextResult removes each result it returns,
     * so a test can start several runs in turn.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new QosTestServer(0, 10050);
        context = RuntimeEnvironment.getApplication();
        TTQoSSDK.initialize(context);
        // Testing is enabled here for every test; stoppedTestBroadcastsNoResults turns it off
        // again.
        TTQoSSDK.startThroughputAndServerResponseTests();
        TTQoSSDK.setServerResponseTestTimeOut(4000);
        String base = "http://127.0.0.1:" + server.getHttpPort();
        // These preference keys are literal strings as written, not calls to the named methods.
        TUConfiguration.setValueFromPreferenceKey(context, "TTQoSSDK.getServerResponseTestHost", "127.0.0.1");
        TUConfiguration.setValueFromPreferenceKey(context, "TTQoSSDK.getDownloadThroughputServer", base + "/download/testfile");
        TUConfiguration.setValueFromPreferenceKey(context, "TTQoSSDK.getUploadThroughputServer", base + "/uploadfile");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(TTQoSSDK.getQoSTestAction()));
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowTrafficStats.restoreDefaults();
    }

    /** Delivers main-looper work until the background test has broadcast its results. */
    private Intent nextResult() throws InterruptedException {
        // 30 s deadline, polled every 20 ms while queued main-looper work is delivered.
        long end = System.currentTimeMillis() + 30000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Exactly one result must have arrived: none means the deadline passed, two means more
        // than one broadcast came in.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /** Moves the device's traffic counters while a throughput test runs; interrupt it to end. */
    private Thread startTraffic() {
        Thread traffic = new Thread(() -> {
            // The counters start at 1000 and rise by one each pass until the thread is
            // interrupted, so they never go down while a run reads them.
            for (int bytes = 1000; !Thread.currentThread().isInterrupted(); bytes++) {
                ShadowTrafficStats.setTotalRxBytes(bytes);
                ShadowTrafficStats.setTotalTxBytes(bytes);
                // Yielding lets the test's own threads run between updates.
                Thread.yield();
            }
        });
        traffic.start();
        return traffic;
    }

    @Test
    public void serverResponseTestMeasuresEchoAndLossWithoutIt() throws Exception {
        assertTrue(TTQoSSDK.startServerResponseTest(5, 2, new Bundle()));
        Intent echoed = nextResult();
        assertTrue(echoed.getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), false));
        assertTrue(echoed.getDoubleExtra(TTQoSSDK.getQosTestAvgLat(), -1) >= 0);
        // With every packet echoed nothing is lost; the -1 default makes a missing extra fail.
        assertEquals(0.0, echoed.getDoubleExtra(TTQoSSDK.getQosTestPacketsLost(), -1), 0);
        assertEquals(20, TTQoSSDK.getNumPacketsSent());

        // The same server stops echoing, so the second run gets no replies.
        server.setEchoing(false);
        assertTrue(TTQoSSDK.startServerResponseTest(5, 2, new Bundle()));
        Intent lost = nextResult();
        // With no echo at all the code reports the error value in every measure
        assertFalse(lost.getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), true));
        assertEquals(-32768.0, lost.getDoubleExtra(TTQoSSDK.getQosTestPacketsLost(), 0), 0);
        assertEquals(-32768.0, lost.getDoubleExtra(TTQoSSDK.getQosTestAvgLat(), 0), 0);
    }

    @Test
    public void serverResponseTimeoutGivenInSecondsKeepsTheEchoes() throws Exception {
        // Ten seconds, well above the time the echoes take
        QoSSdkSettings.setServerResponseParameters(20, 1, 10);
        assertTrue(TTQoSSDK.startServerResponseTest(5, 2, new Bundle()));
        assertEquals(0.0, nextResult().getDoubleExtra(TTQoSSDK.getQosTestPacketsLost(), -1), 0);

        // QoSTestRunner is called with the same 20, 1 and 10 passed explicitly, and must also lose
        // no packets.
        assertTrue(QoSTestRunner.startServerResponseTest(5, 2, 20, 1, 10, new Bundle()));
        assertEquals(0.0, nextResult().getDoubleExtra(TTQoSSDK.getQosTestPacketsLost(), -1), 0);
    }

    @Test
    public void throughputTestReportsDownloadAndUploadRates() throws Exception {
        // The device's traffic counters move while the test runs
        Thread traffic = startTraffic();

        // Declared outside the try so the traffic thread is interrupted in finally before any
        // assertion runs, even if starting or waiting fails.
        Intent result;
        try {
            assertTrue(TTQoSSDK.startThroughputAndServerResponseTest(TestSize.MEDIUM_TEST, 5, 3, new Bundle()));
            result = nextResult();
        } finally {
            traffic.interrupt();
        }
        assertTrue(result.getBooleanExtra(TTQoSSDK.getQoSTestExtraPassed(), false));
        assertTrue(result.getBooleanExtra(TTQoSSDK.getQosTestExtraHasThroughput(), false));
        assertTrue(result.getDoubleExtra(TTQoSSDK.getQosTestDlTp(), -1) > 0);
        assertTrue(result.getDoubleExtra(TTQoSSDK.getQosTestUlTp(), -1) > 0);
        // The reported download test size must equal the MEDIUM profile's size.
        assertEquals(TestSizeProfile.MEDIUM_TEST.getDownloadTestSize(),
            result.getDoubleExtra(TTQoSSDK.getQosTestDltpTestSize(), 0), 0);
    }

    @Test
    public void continuousTestReportsRatesWhenTheDownloadEndsBeforeItSettles() throws Exception {
        Thread traffic = startTraffic();
        Intent result;
        try {
            assertTrue(TTQoSSDK.startThroughputAndServerResponseTest(TestSize.CONTINUOUS_TEST, 5, 3, new Bundle()));
            result = nextResult();
        } finally {
            traffic.interrupt();
        }
        assertTrue(result.getDoubleExtra(TTQoSSDK.getQosTestDlTp(), -1) > 0);
        assertTrue(result.getDoubleExtra(TTQoSSDK.getQosTestUlTp(), -1) > 0);
    }

    @Test
    public void uploadOfPartPacketSizeReportsItsRate() throws Exception {
        Thread traffic = startTraffic();
        Bundle result;
        try {
            // runUploadTest is called directly and returns its Bundle with no broadcast; the 1500
            // bytes passed in must come back as the reported data size.
            result = ThroughputTester.runUploadTest(1500, "http://127.0.0.1:" + server.getHttpPort() + "/uploadfile",
                context, false);
        } finally {
            traffic.interrupt();
        }
        assertTrue(result.getDouble(TTQoSSDK.getQosTestUlTp()) > 0);
        assertEquals(1500.0, result.getDouble(QoSSdkConstants.getQosTestUlTpDataSize()), 0);
    }

    @Test
    public void stoppedTestBroadcastsNoResults() throws Exception {
        // Testing is turned off before the run is started, yet starting still reports true.
        TTQoSSDK.stopThroughputAndServerResponseTests();
        assertTrue(TTQoSSDK.startThroughputAndServerResponseTest(TestSize.MICRO_TEST, 5, 3, new Bundle()));
        // The end of the run is stored even when it was stopped
        long end = System.currentTimeMillis() + 30000;
        // The stored time of the last throughput test stays 0 until the run ends, so polling it
        // shows the run finished without needing a broadcast.
        while (TTQoSSDK.getLastThroughputTestTimeInSeconds(context) == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(TTQoSSDK.getLastThroughputTestTimeInSeconds(context) > 0);
        // One more idle delivers any broadcast queued at the end before checking that none came.
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
    }
}
