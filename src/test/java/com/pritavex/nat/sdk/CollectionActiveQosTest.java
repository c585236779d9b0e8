package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritavex.qos.sdk.TTQoSTestSize;
import com.pritavex.standin.QosTestServer;
import com.pritavex.utilities.TUConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** Job 8, active path (its own class: a QoS run leaves the network queue's static state behind). */
@RunWith(RobolectricTestRunner.class)
public class CollectionActiveQosTest {

    private final CollectionHarness sdk = new CollectionHarness();
    private QosTestServer qos;

    @After
    public void tearDown() {
        sdk.stop();
        qos.stop();
        ShadowTrafficStats.restoreDefaults();
    }

    /** The start test on WiFi queues a throughput test that runs against the stand-in. */
    @Test
    public void startTestOnWifiRunsThroughputTest() throws Exception {
        qos = new QosTestServer(0, 10050);
        String base = "http://127.0.0.1:" + qos.getHttpPort();
        // The QoS servers the configuration names when no nearby test server is known.
        TUConfiguration.setValueFromPreferenceKey(sdk.app, "ServerResponseURL", "127.0.0.1");
        TUConfiguration.setValueFromPreferenceKey(sdk.app, "DownloadURL", base + "/download/testfile");
        TUConfiguration.setValueFromPreferenceKey(sdk.app, "UploadURL", base + "/uploadfile");
        TNAT_SDK_QOS_Configuration.setThroughputTestSize(TTQoSTestSize.TestSize.MICRO_TEST);
        AutomationConfiguration.enableThroughputTestOverWifi(true);
        // The device's traffic counters move while the test runs.
        Thread traffic = new Thread(() -> {
            for (int bytes = 1000; !Thread.currentThread().isInterrupted(); bytes++) {
                ShadowTrafficStats.setTotalRxBytes(bytes);
                ShadowTrafficStats.setTotalTxBytes(bytes);
                Thread.yield();
            }
        });
        traffic.start();
        try {
            sdk.wifi("00:11:22:33:44:55");
            sdk.start();
            sdk.location(45.5, -75.7);
            sdk.connectivityChange();
            assertTrue(await(() -> sdk.rows(DatabaseTables.qosTable) == 1));
        } finally {
            traffic.interrupt();
        }

        assertEquals(String.valueOf(TNAT_SDK_TEST_TRIGGER_ENUM.OnStart.getValue()),
                sdk.value(DatabaseTables.qosTable, "TQ27", 1));
        assertEquals("1", sdk.value(DatabaseTables.qosTable, "Q4", 1)); // has throughput
        assertEquals("1", sdk.value(DatabaseTables.qosTable, "Q5", 1)); // passed
        assertTrue(Double.parseDouble(sdk.value(DatabaseTables.qosTable, "Q1", 1)) > 0); // download rate
        assertTrue(await(() -> sdk.localSent(NatSdkConstants.getQoSTPActionTag())));
    }
}
