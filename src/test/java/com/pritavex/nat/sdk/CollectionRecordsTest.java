package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import com.pritavex.utilities.connection.TUConnectivityState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 5, 8, 10 and 15: the rows collection writes and the host reads back. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRecordsTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Start on WiFi, then a location fix arrives. */
    private void startWithLocation(double lat) throws Exception {
        sdk.wifi("00:11:22:33:44:55");
        sdk.start();
        sdk.location(lat, -75.7);
    }

    /** Job 5: each connectivity change becomes a Connection row; the previous one is closed. */
    @Test
    public void connectivityChangesBecomeConnectionRows() throws Exception {
        sdk.wifi("00:11:22:33:44:55");
        sdk.start();
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1));

        sdk.offline();
        sdk.connectivityChange();

        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 2));
        assertEquals(String.valueOf(TUConnectivityState.Wifi.getRepNumber()),
                sdk.value(DatabaseTables.connectionTable, "C0", 1));
        assertEquals("00:11:22:33:44:55", sdk.value(DatabaseTables.connectionTable, "C8", 1));
        assertEquals(String.valueOf(TUConnectivityState.None.getRepNumber()),
                sdk.value(DatabaseTables.connectionTable, "C0", 2));
        assertNotEquals("0", sdk.value(DatabaseTables.connectionTable, "C5", 1));
    }

    /** Job 8: the first connection triggers an OnStart test: a QoS row and "TNAT: QoSTP_Action". */
    @Test
    public void startTriggerWritesQosRowAndTellsHost() throws Exception {
        startWithLocation(45.5);
        sdk.connectivityChange();

        assertTrue(await(() -> sdk.rows(DatabaseTables.qosTable) >= 1));
        assertEquals(String.valueOf(TNAT_SDK_TEST_TRIGGER_ENUM.OnStart.getValue()),
                sdk.value(DatabaseTables.qosTable, "TQ27", 1));
        assertEquals("1", sdk.value(DatabaseTables.qosTable, "CID", 1));
        assertTrue(await(() -> sdk.localSent(NatSdkConstants.getQoSTPActionTag())));
    }

    /** Job 10: scan results become WifiVisibility rows at the current location. */
    @Test
    public void scanResultsBecomeWifiVisibilityRows() throws Exception {
        AutomationConfiguration.enableCollectingWifiScans(true);
        startWithLocation(45.6);
        shadowOf((WifiManager) sdk.app.getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("ap-one", "aa:aa:aa:aa:aa:01", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("ap-two", "aa:aa:aa:aa:aa:02", "[ESS]", -70, 5180))));
        // The receiver holds back scans for 10 s after the last scan request; that was long ago.
        ((WifiScanReceiver) SdkState.getReceiver()).lastScanTime = 0;

        sdk.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertTrue(await(() -> sdk.rows(DatabaseTables.wifiVisibilityTable) == 2));
        assertEquals("ap-one", sdk.value(DatabaseTables.wifiVisibilityTable, "SSID", 1));
        assertTrue(sdk.value(DatabaseTables.wifiVisibilityTable, "LOCATION", 1).contains("45.6"));
    }

    /** Job 15: the host reads the tables back, whole or a page at a time. */
    @Test
    public void hostReadsTablesBack() throws Exception {
        startWithLocation(45.7);
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1
                && sdk.rows(DatabaseTables.deviceTable) == 1));

        String[][] device = TNAT_SDK.getDeviceData();
        String[][] connections = TNAT_SDK.getConnectionData();
        try (Cursor page = DatabaseRetrieval.getConnectionDataAsCursor(0, 10);
             Cursor after = DatabaseRetrieval.getConnectionDataAsCursor(1, 10)) {
            assertEquals(1, page.getCount());
            assertEquals(0, after.getCount());
        }
        int uid = Arrays.asList(DatabaseRetrieval.getDeviceColumnHeaders()).indexOf("UID");
        assertEquals(PreferenceStore.getDeviceId(sdk.app), device[0][uid]);
        assertEquals(1, connections.length);

        // Cellular fields not asked for stay at the default error code and read back as null.
        List<DeviceInfo> info = new ArrayList<>();
        TNAT_SDK.getDeviceInfo(info::add, TTObjectFieldFlags.TTObjectConnection);
        assertTrue(info.get(0).getJsonEncoding().getJSONObject("cellular").isNull("cid"));
    }
}
