/*
 * Turns SDK events into database rows in two stages. First, the bundle builders pack column codes
 * plus a Function name into a Bundle and hand it to a DataInsertionTask named after that same
 * Function on TUUtilityFunctions' concurrent executor. Later, the record methods turn the unpacked
 * values into ContentValues through the matching table class and write them with
 * TNAT_DB_Helper.insertRow. The record methods report back through result, a Bundle carrying a
 * Success flag and a MESSAGE. queueQosTest, the one instance method, writes no rows; it checks the
 * gates and enqueues a QoS test on NetworkQueueController.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.applicationdata.TUApplicationDataUsage;
import com.pritavex.utilities.applicationdata.TUApplicationObject;
import com.pritavex.utilities.connection.ConnectionInfo;
import com.pritavex.utilities.deviceinformation.DeviceMetrics;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the SDK tables. The queue* and insert*Data methods hand a bundle to a
 * DataInsertionTask, which calls the insert*Record / insert*Data(...) methods below in the
 * background.
 */
class InsertDataHelper {

    private static final String TAG = "TNAT_InsertDataHelper";

    /**
     * Held while a connection row is written or closed, so the two never interleave.
     */
    static final Object lock = new Object();

    /**
     * An instance is needed only for queueQosTest; every other method is static.
     */
    InsertDataHelper() {
    }

    /**
     * Queues a throughput or server response test on the network queue, if the cell quota and the
     * network filter allow it.
     *
     * @return true if the test was queued
     */
    boolean queueQosTest(final boolean throughput, final int trigger, long snapshotMs) {
        Context context = SdkState.getContext();
        // Each test type has two gates, the MobileQoSGate quota and the network filter. Because &&
        // short-circuits, the filter is not consulted once the quota refuses. The throughput check
        // passes the configured test size so the quota can weigh it.
        boolean allowed = throughput
                ? MobileQoSGate.canRunThroughputTest(context, TNAT_SDK_QOS_Configuration.getThroughputTestSize())
                        && TNAT_SDK_NetworkFilter.shouldRunTest(context, TNAT_SDK_NetworkFilter.NetworkTestTypeTag.ThroughputTAG)
                : MobileQoSGate.canRunServerResponseTest(context)
                        && TNAT_SDK_NetworkFilter.shouldRunTest(context, TNAT_SDK_NetworkFilter.NetworkTestTypeTag.ResponseTAG);
        if (!allowed) {
            ErrorReporter.logInfo(TAG, "QoS test not allowed now, throughput: " + throughput);
            return false;
        }
        // Runs on the caller's thread, only after both gates pass and before the test is queued.
        TNAT_SDK_NetworkFilter.applyServerPreferences();
        NetworkQueueController.enqueueOperation(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connection id is read when the queued runnable runs, not when it is
                    // queued, so a connection change in between tags the test with the newer id.
                    int connectionId = AutomatedCollection.getCurrentConnectionId();
                    if (throughput) {
                        // The throughput path starts the combined throughput and server response
                        // test; the other path starts the server response test alone.
                        TTQoSSDK.startThroughputAndServerResponseTest(TNAT_SDK_QOS_Configuration.getThroughputTestSize(),
                                connectionId, trigger, new Bundle());
                    } else {
                        TTQoSSDK.startServerResponseTest(connectionId, trigger, new Bundle());
                    }
                } catch (TUException e) {
                    ErrorReporter.logErrorException(TAG, "Could not start QoS test", e);
                }
            }
        }, throughput ? NetworkQueueController.THROUGHPUT_TEST : NetworkQueueController.SERVER_RESPONSE_TEST);
        return true;
    }

    static void insertDeviceData(String deviceId, long tsSeconds) {
        Context context = SdkState.getContext();
        // The Android ID can be null here; it is stored as an empty string under TD14 instead.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Bundle b = new Bundle();
        b.putString("Function", "DeviceData");
        b.putString("UID", deviceId);
        b.putString("D0", Build.PRODUCT);
        b.putString("D1", Build.DEVICE);
        b.putString("D3", Build.BRAND);
        b.putString("T7", Build.DISPLAY);
        b.putInt("T8", Build.VERSION.SDK_INT);
        b.putLong("T9", DeviceMetrics.getTotalMemory());
        b.putLong("CD", tsSeconds);
        // The data directory size goes in as a String while the external storage size goes in as a
        // long, matching the String TD10 and long TD11 parameters of insertDeviceRecord.
        b.putString("TD10", String.valueOf(Environment.getDataDirectory().getTotalSpace()));
        b.putLong("TD11", Environment.getExternalStorageDirectory().getTotalSpace());
        b.putLong("TD12", DeviceMetrics.getMemoryInfo(context).getLong(DeviceMetrics.MEMORY_TOTAL_KEY));
        b.putString("TD13", Build.VERSION.RELEASE);
        b.putString("TD14", androidId == null ? "" : androidId);
        b.putString("TD16", Build.HOST);
        b.putString("TD17", Build.HARDWARE);
        b.putString("TD18", Build.BOOTLOADER);
        // Build.TIME is in milliseconds and is divided by 1000 before the int cast; for example,
        // 1,600,000,000,000 ms becomes 1,600,000,000, which fits under the int limit of
        // 2,147,483,647.
        b.putInt("TD19", (int) (Build.TIME / 1000));
        // Only the fingerprint's hash code is stored, as an int, not the fingerprint text.
        b.putInt("TD20", Build.FINGERPRINT.hashCode());
        TUUtilityFunctions.executeConcurrentAsync(new DataInsertionTask("DeviceData"), new Bundle[]{b});
    }

    /**
     * Columns follow the ConnectionInfo constructor order. C4 is in seconds; the start in ms goes
     * along as SCTSMILLISECONDS.
     */
    static void insertConnectionData(ConnectionInfo connectionInfo, long epochMs, boolean isForegroundReentry,
                                     boolean queueLocationUpdate) {
        Bundle b = new Bundle();
        b.putString("Function", "ConnectionData");
        b.putInt("C0", connectionInfo.getConnectivityState().getRepNumber());
        b.putInt("C1", connectionInfo.getTechnology());
        b.putString("C3", connectionInfo.getServiceProvider());
        // C4 holds rounded seconds, while SCTSMILLISECONDS below keeps the same instant in
        // milliseconds for the task.
        b.putLong("C4", TUUtilityFunctions.getCurrentTimeSecondsRounded(epochMs));
        b.putInt("C6", connectionInfo.getCellId());
        b.putInt("C7", connectionInfo.getLac());
        b.putString("C8", connectionInfo.getBssid());
        b.putString("C9", connectionInfo.getSsid());
        b.putLong("T11", connectionInfo.getLatency());
        b.putLong("T12", connectionInfo.getThroughput());
        b.putInt("TC15", connectionInfo.getMcc());
        b.putInt("TC16", connectionInfo.getMnc());
        b.putInt("TC17", connectionInfo.getTimeZone());
        b.putInt("TC18", connectionInfo.getPci());
        b.putInt("TC19", connectionInfo.getRfcn());
        b.putInt("TC20", connectionInfo.getFrequency());
        b.putInt("TC21", connectionInfo.getBsic());
        // The two flags reach DataInsertionTask under keys that differ from the parameter names:
        // isForegroundReentry goes as FROM_START_CONN and queueLocationUpdate as
        // FROM_CONNECTIVITY_RECEIVER.
        b.putBoolean("FROM_START_CONN", isForegroundReentry);
        b.putBoolean("FROM_CONNECTIVITY_RECEIVER", queueLocationUpdate);
        b.putLong("SCTSMILLISECONDS", epochMs);
        TUUtilityFunctions.executeConcurrentAsync(new DataInsertionTask("ConnectionData"), new Bundle[]{b});
    }

    /**
     * QoSTestResult fields hold other values than their names say (see the two constructor calls
     * in AutomatedCollection); they are read here by position.
     */
    static void insertQoSResults(QoSTestResult testResult, boolean isPassive, boolean shouldResume) {
        Bundle b = new Bundle();
        b.putString("Function", "QoSData");
        b.putInt("CID", testResult.getResultCode());
        b.putLong("Q0", testResult.getStartTime());
        b.putDouble("Q1", testResult.getDownloadPacketLoss());
        b.putDouble("Q2", testResult.getScore());
        // Q3, Q6, T1, T2, T10 and TQ11 are sent as String.valueOf text, matching the String
        // parameters of insertQoSData; the other numeric columns keep their numeric types.
        b.putString("Q3", String.valueOf(testResult.getDownloadSpeed()));
        b.putInt("Q4", testResult.isEnabled() ? 1 : 0);
        b.putInt("Q5", testResult.isCompleted() ? 1 : 0);
        b.putString("Q6", String.valueOf(testResult.getPacketLoss()));
        b.putString("T1", String.valueOf(testResult.getDownloadJitter()));
        b.putString("T2", String.valueOf(testResult.getLatency()));
        b.putLong("T3", testResult.getMinRtt());
        b.putLong("T4", testResult.getAvgRtt());
        b.putLong("T5", testResult.getMaxRtt());
        b.putLong("T6", testResult.getJitter());
        b.putString("T10", String.valueOf(testResult.getUploadRate()));
        b.putString("TQ11", String.valueOf(testResult.getUploadPacketLoss()));
        b.putLong("TQ13", testResult.getEndTime());
        b.putDouble("TQ14", testResult.getUploadJitter());
        b.putDouble("TQ15", testResult.getUploadSpeed());
        b.putInt("TQ16", testResult.getCellId());
        b.putLong("TQ17", testResult.getTestStartTime());
        b.putLong("TQ18", testResult.getTestEndTime());
        b.putLong("TQ19", testResult.getUploadBytes());
        b.putInt("TQ20", testResult.getLac());
        b.putInt("TQ21", testResult.getMcc());
        b.putInt("TQ22", testResult.getMnc());
        b.putInt("TQ23", testResult.getSignalStrength());
        b.putInt("TQ24", testResult.getNetworkType());
        b.putLong("TQ25", testResult.getDownloadBytes());
        b.putLong("TQ26", testResult.getUploadDuration());
        b.putInt("TQ27", testResult.getErrorCode());
        b.putLong("TQ28", testResult.getDownloadDuration());
        b.putString("TQ29", testResult.getLocationString());
        b.putString("TQ30", testResult.getServerString());
        b.putString("TQ31", testResult.getNetworkString());
        b.putBoolean(DatabaseTables.passiveModeKey, isPassive);
        // Start and end are scaled by 1000 in long arithmetic, so a value of 1,700,000,000 becomes
        // 1,700,000,000,000 with no int overflow.
        b.putLong(TTQoSSDK.getQoSTestExtraStartTime(), testResult.getStartTime() * 1000L);
        b.putLong(TTQoSSDK.getQosTestExtraEndTime(), testResult.getEndTime() * 1000L);
        // These extras repeat Q4 and Q5 as booleans: isEnabled feeds the has-throughput extra and
        // isCompleted feeds the passed extra.
        b.putBoolean(TTQoSSDK.getQosTestExtraHasThroughput(), testResult.isEnabled());
        b.putBoolean(TTQoSSDK.getQoSTestExtraPassed(), testResult.isCompleted());
        TUUtilityFunctions.executeConcurrentAsync(new DataInsertionTask("QoSData"), new Bundle[]{b});
    }

    static void queueApplicationDataUsage(long tsSeconds, int connectionId, boolean shouldResume, boolean isPassive,
                                          int trigger) {
        Bundle b = new Bundle();
        b.putString("Function", "ApplicationDataUsage");
        b.putLong("CD", tsSeconds);
        b.putInt("CID", connectionId);
        b.putBoolean(DatabaseTables.passiveModeKey, isPassive);
        // The trigger travels under the TQ27 key, the same code QoS rows use for their error code.
        b.putInt("TQ27", trigger);
        TUUtilityFunctions.executeConcurrentAsync(new DataInsertionTask("ApplicationDataUsage"), new Bundle[]{b});
    }

    static Bundle insertWifiData(Bundle msg, String location, long tsSeconds) {
        // Each element is cast to ScanResult. One row is written per scan, all with the same
        // timestamp and location.
        ArrayList results = msg.getParcelableArrayList("ScanResults");
        long failed = 0;
        for (Object o : results) {
            ScanResult scan = (ScanResult) o;
            ContentValues cv = WifiVisibilityDbTable.createWifiValues(tsSeconds, scan.BSSID, scan.SSID, scan.level,
                    scan.frequency, location, scan.capabilities);
            // A row id of zero or below counts as a failure, and the loop keeps going. For
            // example, 5 scans with one failure give the message 4/5 and Success false.
            if (TNAT_DB_Helper.insertRow(cv, WifiVisibilityDbTable.tableName, WifiVisibilityDbTable.TAG) <= 0) {
                failed++;
            }
        }
        return result(failed == 0, "WiFi scan results inserted: " + (results.size() - failed) + "/" + results.size());
    }

    static Bundle insertDeviceRecord(String UID, String D0, String D1, String D3, String T7, int T8, long T9, long CD,
                                     String TD10, long TD11, long TD12, String TD13, String TD14, String TD16,
                                     String TD17, String TD18, int TD19, int TD20) {
        ContentValues cv = DeviceDbTable.buildDeviceValues(UID, D0, D1, D3, T7, T8, T9, CD, TD10, TD11, TD12, TD13,
                TD14, TD16, TD17, TD18, TD19, TD20);
        // insertRow returns a row id, and any value above zero is taken as success.
        long rowId = TNAT_DB_Helper.insertRow(cv, DeviceDbTable.deviceTableName, DeviceDbTable.TAG);
        return result(rowId > 0, "Device row: " + rowId);
    }

    static Bundle insertConnectionRecord(int C0, int C1, String C3, long C4, long C5, int C6, int C7, String C8,
                                         String C9, long T11, long T12, int TC15, int TC16, int TC17, int TC18,
                                         int TC19, int TC20, int TC21) {
        // The ContentValues are built and inserted while lock is held, so the insert and the new
        // row id never interleave with a connection being closed.
        synchronized (lock) {
            ContentValues cv = ConnectionDbTable.buildConnectionValues(C0, C1, C3, C4, C5, C6, C7, C8, C9, T11, T12,
                    TC15, TC16, TC17, TC18, TC19, TC20, TC21);
            long rowId = TNAT_DB_Helper.insertRow(cv, ConnectionDbTable.connectionTableName, ConnectionDbTable.TAG);
            Bundle bundle = result(rowId > 0, "Connection row: " + rowId);
            // CONN_ID is the new row id as an int, or -1 when the insert failed.
            bundle.putInt("CONN_ID", rowId > 0 ? (int) rowId : -1);
            return bundle;
        }
    }

    static Bundle insertQoSData(int CID, long Q0, double Q1, double Q2, String Q3, int Q4, int Q5, String Q6,
                                String T1, String T2, long T3, long T4, long T5, long T6, String T10, long CD,
                                String TQ11, long TQ13, double TQ14, double TQ15, int TQ16, long TQ17, long TQ18,
                                long TQ19, int TQ20, int TQ21, int TQ22, int TQ23, int TQ24, long TQ25, long TQ26,
                                int TQ27, long TQ28, String TQ29, String TQ30, String TQ31, boolean isPassive) {
        // isPassive is not part of the row; it appears only in the result message.
        ContentValues cv = QosDbTable.createQosValues(CID, Q0, Q1, Q2, Q3, Q4, Q5, Q6, T1, T2, T3, T4, T5, T6, T10, CD,
                TQ11, TQ13, TQ14, TQ15, TQ16, TQ17, TQ18, TQ19, TQ20, TQ21, TQ22, TQ23, TQ24, TQ25, TQ26, TQ27, TQ28,
                TQ29, TQ30, TQ31);
        long rowId = TNAT_DB_Helper.insertRow(cv, QosDbTable.tableName, QosDbTable.TAG);
        return result(rowId > 0, "QoS row (passive " + isPassive + "): " + rowId);
    }

    /**
     * Writes one row per tracked application for the connection, or updates the application's row
     * when the connection already has one.
     */
    static Bundle insertApplicationDataUsage(long cdSeconds, int connectionId, boolean isPassive, int trigger) {
        NatConfigurationContainer state = SdkState.getState();
        // The settings come from the in-memory NatConfigurationContainer, not from the stored keys
        // of AutomationConfiguration.
        List apps = TUApplicationDataUsage.getProcessedApplicationDataUsageList(SdkState.getContext(),
                state.includeSystemApps, state.systemAppsToInclude, state.numberOfApplicationsToTrack);
        // Loaded once before the loop, the bundle maps a package name to the row id that this
        // connection already has for it.
        Bundle rowIds = AppDataUsageTable.loadUsageBundle(connectionId);
        for (Object o : apps) {
            TUApplicationObject app = (TUApplicationObject) o;
            ContentValues cv = AppDataUsageTable.buildValues(cdSeconds, connectionId, app.getName(),
                    app.getPackageName(), app.getUID(), app.getFirstInstallTime(), app.getLastUpdateTime(),
                    app.getTotalAppUptime(), app.getDeltaAppUptime(), app.getDownloadBytesDelta(),
                    app.getUploadBytesDelta(), trigger);
            // An existing row for the package is updated by its id; otherwise a new row is
            // inserted.
            if (rowIds.containsKey(app.getPackageName())) {
                AppDataUsageTable.updateRecord(cv, rowIds.getInt(app.getPackageName()));
            } else {
                TNAT_DB_Helper.insertRow(cv, AppDataUsageTable.tableName, AppDataUsageTable.TAG);
            }
        }
        // Success is set to true without looking at the update or insert outcomes, and the count
        // is the number of apps processed.
        return result(true, "Application data usage rows: " + apps.size());
    }

    /**
     * Every record method reports back through this shape: a Success boolean and a MESSAGE string.
     */
    private static Bundle result(boolean success, String message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("Success", success);
        bundle.putString("MESSAGE", message);
        return bundle;
    }
}
