package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.SdkSettings;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TURegistration;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.TU_PhoneStateListener;
import com.pritavex.utilities.connection.ConnectionInfo;
import com.pritavex.utilities.connection.ConnectivityReceiver;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.connection.TUConnectivityState;
import com.pritavex.utilities.deviceinformation.BatteryReceiver;
import com.pritavex.utilities.deviceinformation.DeviceMetrics;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.export.ExportDb;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULogger;
import com.pritavex.utilities.logger.TULoggerConfig;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives automated data collection: QoS tests, connection records and database exports.
 */
class AutomatedCollection {
    private static final String TAG = "AutomatedCollection";

    /**
     * The last Intent instance each receiver handled. They are compared by reference, so an
     * identical Intent object delivered a second time is handled only once.
     */
    static Intent lastQosResultIntent;
    static Intent lastExportIntent;
    static Intent lastConnectivityChangeIntent;
    /**
     * Set by pauseQosTests and cleared by resumeQosTests. While it is true, the QoS result
     * receiver drops every incoming result.
     */
    static boolean qosTestsPaused = false;
    /**
     * Seconds counted by the collection timer. It starts at the initial delay in seconds, so a
     * 60000 ms delay starts it at 60, and with a 60 s frequency the first tick runs a test because
     * 60 % 60 == 0.
     */
    static int timerTicks = 0;
    /**
     * Set when key validation fails. The next validation result then takes the offline or pending
     * branch of the update receiver instead of the online branch.
     */
    static boolean dscUpdatePending = false;
    /**
     * Deployment key read from preferences when initialization starts. The update receiver
     * compares it with the validated key to detect a key change.
     */
    static String deploymentKeyValue = null;

    /**
     * Registration flags keep each receiver from being registered twice or unregistered when it is
     * not registered.
     */
    private static boolean receiversRegistered = false;
    private static boolean updateReceiverRegistered = false;
    private static boolean dscRefreshRegistered = false;
    private static boolean exportCompleteRegistered = false;
    /**
     * Passed as the fromStart argument of the first export timer run only, then cleared. When it
     * is true, isTimeToExport uses the shorter randomized delay.
     */
    static boolean exportTimerFirstRun = true;
    private static boolean qosReceiverRegistered = false;
    private static boolean connectivityReceiverRegistered = false;

    /**
     * Timestamp in ms of the last accepted passive test. A later passive test that carries an
     * earlier timestamp is dropped.
     */
    private static long lastPassiveTestTime = 0;
    private static int unusedCounter = 0;
    /**
     * Copied into the SdkState enabled flag by initializeSdkState. Service initialization sets it
     * to true and plain initialization sets it to false.
     */
    private static boolean runningInService = false;

    /**
     * Cleared by stop. The next connectivity broadcast then takes the first-run branch, which
     * records the connection as a foreground re-entry and restarts the export timer.
     */
    static boolean isInitialized = false;
    /**
     * Keys of the bundle built by getInitBundle.
     */
    static String shouldCheckKey = "TNAT: SHOULD_CHECK";
    private static String shouldShutdownKey = "TNAT: SHOULD_SHUTDOWN";

    /**
     * Blocks start while it is true. It is set while a configuration update runs during
     * validation, and cleared at the top of each validation result and by stop.
     */
    static boolean stopped = false;

    /**
     * Receives QoS SDK results. It is registered only between resumeQosTests and pauseQosTests,
     * and each result is stored against the connection it belongs to.
     */
    private static BroadcastReceiver qosResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!qosTestsPaused) {
                // The same Intent object delivered again is ignored.
                if (lastQosResultIntent != intent) {
                    lastQosResultIntent = intent;
                    // A result with no connection row to attach to is dropped.
                    if (DatabaseUtils.isConnectionTableEmpty()) {
                        // Ignore QoS Updates when we do not have any connection entries.
                    } else {
                        try {
                            ErrorReporter.logInfo(TAG, "QoS results in, attempting to insert.");

                            Bundle extras = intent.getExtras();

                            boolean hasThroughput = extras.getBoolean(TTQoSSDK.getQosTestExtraHasThroughput());
                            ErrorReporter.logInfo("NATSDK", "ReceivedData hasThroughput=" + hasThroughput + ", at Time: "
                                    + System.currentTimeMillis());
                            long startTimeMilliseconds = extras.getLong(TTQoSSDK.getQoSTestExtraStartTime());
                            long endTimeMilliseconds = extras.getLong(TTQoSSDK.getQosTestExtraEndTime());
                            boolean overallPassed = extras.getBoolean(TTQoSSDK.getQoSTestExtraPassed());
                            long endTxByteCount = extras.getLong(TTQoSSDK.getQosTestEndTxByteCount());
                            long endRxByteCount = extras.getLong(TTQoSSDK.getQosTestEndRxByteCount());
                            long endTxPacketCount = extras.getLong(TTQoSSDK.getQosTestEndTxPacketCount());
                            long endRxPacketCount = extras.getLong(TTQoSSDK.getQosTestEndRxPacketCount());
                            // The start and end times are rounded to seconds. They are stored in
                            // seconds and compared in seconds by shouldRunTest.
                            long startTimeSeconds = TUUtilityFunctions
                                    .getCurrentTimeSecondsRounded(startTimeMilliseconds);
                            long endTimeSeconds = TUUtilityFunctions.getCurrentTimeSecondsRounded(endTimeMilliseconds);
                            double averageJitter = extras.getDouble(TTQoSSDK.getQosTestAvgJitt());
                            double maxJitter = extras.getDouble(TTQoSSDK.getQosTestMaxJitt());
                            double minJitter = extras.getDouble(TTQoSSDK.getQosTestMinJitt());
                            double averageLatency = extras.getDouble(TTQoSSDK.getQosTestAvgLat());
                            double maxLatency = extras.getDouble(TTQoSSDK.getQosTestMaxLat());
                            double minLatency = extras.getDouble(TTQoSSDK.getQosTestMinLat());
                            int packetsSent = extras.getInt(TTQoSSDK.getQosTestPacketsSent());
                            // Packet and size counts arrive as double extras and are cut down to
                            // long, so 3.9 becomes 3.
                            long packetsLost = (long) extras.getDouble(TTQoSSDK.getQosTestPacketsLost());
                            double percentPacketsLost = extras.getDouble(TTQoSSDK.getQosTestPacketLostPercent());
                            long packetsOutOfSequence = (long) extras.getDouble(TTQoSSDK.getQosTestPacketsOutOfSeq());
                            long packetsDiscarded = (long) extras.getDouble(TTQoSSDK.getQosTestPacketsDiscarded());
                            double percentPacketsDiscarded = extras.getDouble(TTQoSSDK.getQosTestPacketsDiscardPercent());
                            double downloadThroughput = extras.getDouble(TTQoSSDK.getQosTestDlTp());
                            double uploadThroughput = extras.getDouble(TTQoSSDK.getQosTestUlTp());
                            long downloadFileSize = (long) extras.getDouble(TTQoSSDK.getQosTestDltpTestSize());
                            long uploadFileSize = (long) extras.getDouble(TTQoSSDK.getQosTestUltpTestSize());
                            int trigger = extras.getInt(TTQoSSDK.getQosTestTrigger());

                            String downloadServerAddress = extras.getString(TTQoSSDK.getQoSTestDownloadThroughputDNS());

                            String downloadServerIp = extras.getString(TTQoSSDK.getQoSTestDownloadThroughputIP());

                            String uploadThroughputDns = extras.getString(TTQoSSDK.getQoSTestUploadThroughputDNS());

                            String uploadThroughputIp = extras.getString(TTQoSSDK.getQoSTestUploadThroughputIP());

                            String serverResponseDns = extras.getString(TTQoSSDK.getQoSTestServerResponseDNS());

                            String serverResponseIp = extras.getString(TTQoSSDK.getQoSTestServerResponseIP());

                            // Server details are stored as "[dns,ip]". A missing extra appears as
                            // the text null inside the brackets.
                            String downloadServerInfo = "[" + downloadServerAddress + "," + downloadServerIp + "]";
                            String uploadServerInfo = "[" + uploadThroughputDns + "," + uploadThroughputIp + "]";
                            String serverResponseInfo = "[" + serverResponseDns + "," + serverResponseIp + "]";

                            // Returns true only when a connection row was inserted. Application
                            // data usage is queued below only when this is false.
                            boolean insertedConnection = checkConnectionInfo(startTimeMilliseconds, false, false);
                            // Drops results that predate the current connection or the last test,
                            // and results that come too soon after a test with the same trigger.
                            if (shouldRunTest(startTimeSeconds, trigger)) {

                                int connectionId = extras.getInt(TTQoSSDK.getQosConnectionID());
                                QoSTestResult qosTestResults = new QoSTestResult(connectionId, hasThroughput,
                                        startTimeSeconds, endTimeSeconds, overallPassed, endTxByteCount, endRxByteCount,
                                        endTxPacketCount, endRxPacketCount, downloadFileSize, uploadFileSize, trigger,
                                        averageJitter, maxJitter, minJitter, averageLatency, maxLatency, minLatency,
                                        packetsSent, packetsLost, percentPacketsLost, packetsOutOfSequence,
                                        packetsDiscarded, percentPacketsDiscarded, downloadThroughput, uploadThroughput,
                                        downloadServerInfo, uploadServerInfo, serverResponseInfo,
                                        extras.getInt(EventNames.getLinkSpeed()), extras.getInt(EventNames.getRssi()),
                                        extras.getInt(EventNames.getRsrp()), extras.getInt(EventNames.getRsrq()),
                                        extras.getInt(EventNames.getRssnr()), extras.getInt(EventNames.getCqi()),
                                        extras.getInt(EventNames.getTa()));
                                boolean passiveTest = SdkState.getState().passiveModeEnabled;
                                InsertDataHelper.insertQoSResults(qosTestResults, passiveTest, true);
                                if (SdkState.getState().collectingAppDataUsage) {
                                    // Application data usage is queued with timestamp 0 for the
                                    // connection id carried by the result.
                                    if (!insertedConnection) {
                                        InsertDataHelper.queueApplicationDataUsage(0, connectionId, true, passiveTest,
                                                trigger);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading the extras or inserting is logged with
                            // code 190, and that result is lost.
                            ErrorReporter.logCodedError(190, TAG, "Error in QoS Update Receiver", e);

                        }
                    }
                }
            }
        }
    };
    /**
     * Handles the end of a database export. On success it clears the pending export flag and
     * concludes or exports the log files. A start-triggered export then refreshes configuration
     * and registers the receivers.
     */
    private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != lastExportIntent) {
                lastExportIntent = intent;
                ErrorReporter.logInfo(TAG, "Export Complete broadcast received");
                boolean exportResult = intent.getBooleanExtra(EventNames.getExportCompleteSuccess_Extra(), false);
                boolean fromStart = intent.getBooleanExtra(EventNames.getExportFromStart(), false);
                if (exportResult) {
                    ErrorReporter.logInfo(TAG, "receiver: Export successful");
                    if (SdkState.getState().exportErrorLogsWithData) {
                        // Both log sets are concluded while the SDK runs. Otherwise they are
                        // exported and cleared.
                        TULogger tutelaLogger = TULog.getLogger("TNATAppLogs");
                        if (tutelaLogger != null) {
                            if (TNAT_SDK.isRunning()) {
                                tutelaLogger.concludeLogs(true);
                            } else {
                                tutelaLogger.exportAndClearLogs(true);
                            }
                        }
                        tutelaLogger = TULog.getLogger("TNATLogs");
                        if (tutelaLogger != null) {
                            if (TNAT_SDK.isRunning()) {
                                tutelaLogger.concludeLogs(true);
                            } else {
                                tutelaLogger.exportAndClearLogs(true);
                            }

                        }
                    }
                    // Once this flag is cleared, a WiFi connectivity change no longer restarts the
                    // export timer early.
                    PreferenceStore.setPendingExport(SdkState.getContext(), false);
                    // After a start-triggered export the configuration is refreshed and the
                    // receivers are registered before tests resume. A failure in those steps is
                    // logged and does not stop the resume.
                    if (fromStart) {
                        try {
                            NatConfigurationContainer.getRefreshedUpdateManager(SdkState.getContext());
                            registerReceivers();
                        } catch (Exception e) {
                            ErrorReporter.logDebug(TAG, "Exception: " + e.toString());
                        }
                        resumeQosTests();
                    } else {
                        // Outside a start-triggered export, a connection row is written at the
                        // current time in place of the resume.
                        checkIfShouldInsertConnectionInfo(System.currentTimeMillis(), true, null, false, true);
                    }

                } else {
                    ErrorReporter.logInfo(TAG, "receiver: Export failed");
                    if (fromStart) {
                        try {
                            NatConfigurationContainer.getRefreshedUpdateManager(SdkState.getContext());
                            registerReceivers();
                        } catch (Exception e) {
                            ErrorReporter.logDebug(TAG, "Exception: " + e.toString());
                        }
                    }
                    resumeQosTests();

                }

            }
        }
    };
    /**
     * Handles connectivity change broadcasts. If the clock is unstable, checkTimeStability stops
     * the SDK and nothing is recorded.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (checkTimeStability()) {
                Bundle extras = intent.getExtras();
                ConnectionInfo connectionMonitor = buildConnectionInfo(extras);
                TUConnectivityState connectivityState = connectionMonitor.getConnectivityState();
                long now = connectionMonitor.getTimestamp();
                // Passive tests triggered by a connection change or by start must later carry
                // exactly this timestamp, or insertPassiveTest drops them.
                SdkState.setLastTime(now);

                try {
                    // Tests are paused while the new connection is recorded.
                    pauseQosTests();
                    // First broadcast since start or stop: the connection is recorded as a
                    // foreground re-entry, and the export timer restarts with its delay taken from
                    // the last export attempt.
                    if (!isInitialized) {
                        isInitialized = true;
                        checkIfShouldInsertConnectionInfo(now, true, connectionMonitor, true, false);
                        cancelExportTimer();
                        startExportTimer(false, false);
                        resumeQosTests();
                    } else {
                        // The same Intent object was already handled, so tests only resume.
                        if (lastConnectivityChangeIntent == intent) {
                            lastConnectivityChangeIntent = intent;
                            resumeQosTests();
                        } else {
                            lastConnectivityChangeIntent = intent;
                            long currentTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(now);

                            // A broadcast older than the start of the last recorded connection is
                            // ignored.
                            if (!isTimeValid(currentTime)) {
                                resumeQosTests();
                            } else if (connectivityState == TUConnectivityState.None) {
                                checkIfShouldInsertConnectionInfo(now, true, connectionMonitor, false, false);
                            } else {
                                // Connection handling needs a known latitude and longitude.
                                // Without them, a fix is fetched first and handling runs from its
                                // callback.
                                if (isLocationAvailable()) {
                                    if (LocationTracker.getLastKnownLatitude() == TUException.getDefaultErrorCode()
                                            || LocationTracker.getLastKnownLongitude() == TUException
                                                    .getDefaultErrorCode()) {
                                        fetchLocationThenHandle(intent, false);
                                    } else {
                                        handleConnectivityIntent(intent, connectionMonitor, false);
                                    }

                                } else {
                                    fetchLocationThenHandle(intent, false);

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.logCodedError(190, TAG, "Error in Connectivity Receiver onReceive", e);

                }
            }
        }
    };
    /**
     * Applies a downloaded configuration, but only while dynamic configuration is enabled. A
     * failed download resets the deployment flags only while the SDK is not running.
     */
    private static BroadcastReceiver dscRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ErrorReporter.logInfo(TAG, "New DSC received, sync to new prefs and restart functionality");

                Bundle extras = intent.getExtras();
                boolean successfulDownload = extras.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
                boolean unchangedConfiguration = extras.getBoolean("TU: UNCHANGED_CONFIGURATION");

                if (SdkState.getState().dynamicConfigurationEnabled) {
                    if (!successfulDownload) {
                        if (!TNAT_SDK.isRunning()) {
                            NatConfigurationContainer.resetDeploymentFlags();
                        }
                    } else {
                        NatConfigurationContainer.reloadConfiguration(SdkState.getContext(), unchangedConfiguration);
                    }
                }

            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG, "Error receiving DSC", e);
            }
        }
    };
    /**
     * Receives the deployment key validation result, then starts, stops or reconfigures the SDK
     * from it.
     */
    private static BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Context appContext = context.getApplicationContext();

            AutomatedCollection.setStopped(false); // Release automatic stop safety lock if it was engaged.

            // Falls back to the receiver's application context when no Application has been
            // stored.
            if (SdkState.getApplication() == null) {
                SdkState.setContext(context.getApplicationContext());
            }
            try {
                Bundle initializationBundle = intent.getExtras();
                SdkSettings sdkSettings = (SdkSettings) initializationBundle.getSerializable(EventNames
                        .getDkValidationSuccessful());
                if (sdkSettings != null) {
                    // A failed validation that still needs a key check is retried while the stored
                    // attempt count is below the number of retry delays. Returning keeps this
                    // receiver registered so the retry result arrives here again. Once the
                    // attempts are used up, the count is reset and the failure is handled below.
                    if (!sdkSettings.getValidationResult()
                            && getInitBundle(SdkState.getApplication(), sdkSettings.getDeploymentKey()).getBoolean(
                                    shouldCheckKey)) {
                        if (TokenCheck.getRetryAttempts(sdkSettings.getApplication().getApplicationContext()) < TokenCheck
                                .getRetryDelays().length) {
                            TokenCheck.runTokenCheck(sdkSettings);
                            return;
                        } else {
                            TokenCheck.resetRetryAttempts(sdkSettings.getApplication().getApplicationContext());
                        }

                    }
                    // The result is final from here on, so the receiver is unregistered.
                    unregisterUpdateReceiver();
                    String deploymentKey = sdkSettings.getDeploymentKey();
                    SdkState.setEnabled(sdkSettings.isDebugMode());

                    // Online path with no configuration update pending.
                    if (!sdkSettings.isOfflineMode() && !dscUpdatePending) {
                        if (sdkSettings.getValidationResult()) {
                            if (!SdkState.isEnabled()) {
                                initializeSdkState(SdkState.getApplication());
                                start(true);
                            }
                        } else {
                            // Failure: the next result is marked to take the pending branch. The
                            // SDK stops without a final passive test, then the QoS SDK is shut down.
                            dscUpdatePending = true;
                            stop(false);
                            shutdownQosSdk();
                            sendInitializationBroadcast(appContext, sdkSettings.getValidationResult(), false);
                        }
                    } else if (sdkSettings.isOfflineMode() || dscUpdatePending) {
                        // Offline or DSC update pending
                        if (sdkSettings.getValidationResult()) {
                            // Success after an offline or pending state clears the pending mark.
                            dscUpdatePending = false;
                            // Already initialized: only a changed or missing stored key drops the
                            // update manager. When dynamic configuration is on and refresh is due,
                            // the configuration is updated and stopped is set, which blocks
                            // start.
                            if (TNAT_SDK.isInitialized()) {
                                if (deploymentKeyValue == null || !deploymentKeyValue.equals(deploymentKey)) {
                                    SdkState.setUpdateManager(null);
                                    if (SdkState.getState().dynamicConfigurationEnabled) {
                                        if (isRefreshDue()) {
                                            NatConfigurationContainer.updateConfiguration(SdkState.getContext(), true,
                                                    false, false);
                                            AutomatedCollection.setStopped(true);
                                        }
                                    }
                                }
                                // The stopped flag goes out as the incoming configuration extra of
                                // the broadcast.
                                sendInitializationBroadcast(appContext, sdkSettings.getValidationResult(), AutomatedCollection.stopped);
                                return;
                            }
                            // First initialization: a fresh update manager and SDK state. With
                            // dynamic configuration, the refresh receiver is registered and
                            // stopped follows the result of the configuration update.
                            SdkState.setUpdateManager(UpdateManagerFactory.getAnUpdateManager(SdkState.getContext()));
                            initializeSdkState(appContext);

                            if (SdkState.getState().dynamicConfigurationEnabled) {
                                registerDscRefreshReceiver();
                                if (isRefreshDue()) {
                                    AutomatedCollection.setStopped(NatConfigurationContainer.updateConfiguration(
                                            SdkState.getContext(), true, true, false));
                                }
                            }
                            sendInitializationBroadcast(appContext, sdkSettings.getValidationResult(), AutomatedCollection.stopped);
                            // A last export time of 0 is seeded with now. Left at 0, the time
                            // since the last run would be the whole epoch in ms, and the first
                            // periodic export would start at once.
                            if (PreferenceStore.getLastExportTime(SdkState.getContext()) == 0) {
                                PreferenceStore.setLastExportTime(SdkState.getContext(), System.currentTimeMillis());
                            }
                        } else {
                            dscUpdatePending = true;
                            stop(false);
                            shutdownQosSdk();
                            sendInitializationBroadcast(appContext, sdkSettings.getValidationResult(), false);
                        }
                        // The background check is registered after both success and failure on
                        // this branch.
                        TNAT_SDK_BackgroundCheck.register(sdkSettings.getApplication(),
                                SdkState.getBackgroundCheck());
                    }
                }
            } catch (Exception e) {
                // Errors here are only printed.
                e.printStackTrace();
            }
        }
    };
    private static DeviceInfo locationFixHelper = null;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Walks back through the connection records to find the one that covers the given timestamp.
     * 
     * @param timeStampSeconds
     *            timestamp (in seconds) to look up
     * @param lastConnectionId
     *            lowest connection ID to check
     * @param locatingCurrent
     *            value of true starts the search at lastConnectionId instead of the newest record
     * @return the matching connection ID, or -1 if none matches
     */
    static int findConnectionId(long timeStampSeconds, int lastConnectionId, boolean locatingCurrent) {
        int currentConnectionId;
        long currentConnectionStartTime = -1;
        long currentConnectionEndTime = -1;

        // Connection ids 0 and -1 are treated as a lower bound of 1.
        if (lastConnectionId == -1 || lastConnectionId == 0) {
            lastConnectionId = 1;
        }

        // Without locatingCurrent the search starts at the newest row and walks down to the lower
        // bound.
        if (!locatingCurrent) {
            currentConnectionId = ConnectionDbTable.getConnectionId();

        } else {
            // With locatingCurrent the start equals the lower bound, so only that single row is
            // checked.
            currentConnectionId = lastConnectionId;
        }

        while (currentConnectionId >= lastConnectionId) {
            currentConnectionStartTime = ConnectionDbTable.readTimestamp(currentConnectionId, "C4");
            currentConnectionEndTime = ConnectionDbTable.readTimestamp(currentConnectionId, "C5");
            // One missing row ends the whole search with -1 rather than skipping to the next id.
            if (currentConnectionStartTime == TUException.getDefaultErrorCode()
                    || currentConnectionEndTime == TUException.getDefaultErrorCode()) {
                ErrorReporter.logInfo(TAG, "QOS or ADU - no record in DB for connID: " + lastConnectionId);
                currentConnectionId = -1;
                return currentConnectionId;
            }

            if (currentConnectionStartTime <= timeStampSeconds) {

                // An end time of 0 marks the connection as still open, so it covers every
                // timestamp from its start. Start 100 with end 0 matches timestamp 150.
                if (currentConnectionEndTime >= timeStampSeconds || currentConnectionEndTime == 0) {
                    // Found matching connection.
                    break;
                }

            }
            currentConnectionId--;
        }
        // No row covered the timestamp, so the result is dropped and -1 is returned.
        if (currentConnectionId < lastConnectionId) {
            ErrorReporter.logInfo(TAG, "QOS or ADU DROPPED - qosStartTime: "
                    + new Date(timeStampSeconds * 1000).toString() + " SCTS:"
                    + new Date(currentConnectionStartTime * 1000).toString() + " ECTS:"
                    + new Date(currentConnectionEndTime * 1000).toString());

            currentConnectionId = -1;
        }

        return currentConnectionId;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void handleConnectivityChange(long timestamp, TUConnectivityState connectivityState,
            ConnectionInfo connectionInfo, boolean isStatusRunning) {
        try {

            // On WiFi, with an export pending and the last export not failed, the export timer
            // restarts with fromStart set. computeExportDelay then returns 0, so the export is
            // tried at once.
            if ((connectivityState == TUConnectivityState.Wifi || connectivityState == TUConnectivityState.WifiRoaming)
                    && PreferenceStore.isPendingExport(SdkState.getContext())
                    && !PreferenceStore.isLastExportFailed(SdkState.getContext())) {
                cancelExportTimer();
                startExportTimer(false, true);
            }

            ErrorReporter.logInfo(TAG, "Connectivity Change broadcast received");

            // Device info is ensured before the connection row that refers to it.
            insertDeviceInfoIfNeeded(timestamp, false);
            checkIfShouldInsertConnectionInfo(timestamp, true, connectionInfo, isStatusRunning, true);

        } catch (Exception e) {
            ErrorReporter.logErrorException(TAG, "Error in handleConnectivityChangeEvent", e);
        }
    }

    /**
     * Inserts device information into the device info table if the table is empty or the insert is forced. Otherwise
     * makes sure the stored device ID is up to date.
     * 
     * @param sctsSeconds
     */
    synchronized static void insertDeviceInfoIfNeeded(long sctsSeconds, boolean forceInsert) {
        ErrorReporter.logInfo(TAG, "check if should insert device info   ");
        // The device row is inserted when the table is empty or the insert is forced. Otherwise
        // only the stored device ID is repaired.
        if (DatabaseUtils.isTableEmpty(DeviceDbTable.deviceTableName) || forceInsert) {
            InsertDataHelper.insertDeviceData(getDeviceId(SdkState.getContext(), sctsSeconds), sctsSeconds);
        } else {
            if (!prepareDeviceIdForExport()) {
                ErrorReporter.logInfo(TAG + "exportDb()", "Device Id Could not be updated properly.");
            }

        }

    }

    // ////////////////////////////////////////////////////////////////////////////////////////

    private static synchronized void runPassiveTest(long sctsMilliseconds, boolean successful, boolean timeout,
            TNAT_SDK_TEST_TRIGGER_ENUM trigger, int connectionId) {
        // Passive tests from the QoS decision path always pause and then resume the tests around
        // the insert.
        insertPassiveTest(sctsMilliseconds, successful, timeout, trigger, true, connectionId);
    }

    /**
     * Performs a Passive QoS test using the triggering reason provided. The test is then stored in the corresponding
     * table of the database.
     * 
     * @param sctsMilliseconds
     *            Timestamp of the QoS Test
     * @param successful
     *            first test state flag stored with the result
     * @param timeout
     *            second test state flag stored with the result
     * @param trigger
     *            Represents the reason why the test was performed
     */
    synchronized static void insertPassiveTest(long sctsMilliseconds, boolean successful, boolean timeout,
            TNAT_SDK_TEST_TRIGGER_ENUM trigger, final boolean shouldResume, int connectionId) {

        // Without a usable location, nothing happens at all, including the pause and the resume.
        if (isLocationAvailable()) {

            if (shouldResume) {
                pauseQosTests();
            }

            if (DatabaseUtils.isConnectionTableEmpty()) {
                ErrorReporter
                        .logInfo(TAG,
                                "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
            } else if (!TNAT_SDK_NetworkFilter.shouldRunTest(SdkState.getContext(),
                    TNAT_SDK_NetworkFilter.NetworkTestTypeTag.PassiveTAG)) {
                ErrorReporter.logInfo(TAG,
                        "PassiveTest NOT passed network test and is therefore abandoned.");

            } else if (sctsMilliseconds < lastPassiveTestTime) {
                ErrorReporter
                        .logInfo(TAG,
                                "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is abandoned");
            } else {
                // Updated before the trigger checks below, so a test dropped there still moves the
                // ordering mark forward.
                lastPassiveTestTime = sctsMilliseconds;

                // TrafficStats totals are device-wide counters since boot, not deltas.
                long txDataLength = TrafficStats.getTotalTxBytes();
                long rxDataLength = TrafficStats.getTotalRxBytes();
                long txPacketCount = TrafficStats.getTotalTxPackets();
                long rxPacketCount = TrafficStats.getTotalRxPackets();

                // The same queue time in seconds is stored as both the start and the end of the
                // passive test.
                long queueTimeInSeconds = TUUtilityFunctions.getCurrentTimeSecondsRounded(sctsMilliseconds);

                Bundle bundle = TUConnectionInformation.getSignalInfoAsBundle(SdkState.getContext(),
                        SdkState.getWifiManager());

                final QoSTestResult qosTestResults = new QoSTestResult(connectionId, successful, queueTimeInSeconds,
                        queueTimeInSeconds, timeout, txDataLength, rxDataLength, txPacketCount, rxPacketCount,
                        trigger.getValue(), bundle.getInt(EventNames.getLinkSpeed()),
                        bundle.getInt(EventNames.getRssi()), bundle.getInt(EventNames.getRsrp()),
                        bundle.getInt(EventNames.getRsrq()), bundle.getInt(EventNames.getRssnr()),
                        bundle.getInt(EventNames.getCqi()), bundle.getInt(EventNames.getTa()));

                // A connection-change or start test must match the last connection broadcast time
                // exactly. A location-change test must not predate it.
                if ((trigger == TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange || trigger == TNAT_SDK_TEST_TRIGGER_ENUM.OnStart)
                        && SdkState.getLastTime() != sctsMilliseconds) {
                    ErrorReporter.logWarning(
                            TAG,
                            "Dropping passsive test - QOS ts: " + String.valueOf(sctsMilliseconds) + " Conn SCTS: "
                                    + String.valueOf(SdkState.getLastTime()));
                } else if (trigger == TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange
                        && SdkState.getLastTime() > sctsMilliseconds) {
                    ErrorReporter.logWarning(
                            TAG,
                            "Dropping passsive QOS location test - QOS ts: " + String.valueOf(sctsMilliseconds)
                                    + " Conn SCTS: " + String.valueOf(SdkState.getLastTime()));
                } else {

                    ErrorReporter.logInfo(TAG, "About to insert a passive QOS test triggered by: " + trigger.name());

                    // SdkState.cpuUsage holds the CPU usage sample from startTestThread. A
                    // negative value means no reading yet, so the CPU is sampled on a new thread
                    // before that insert.
                    if (SdkState.getCpuUsage() >= 0.0) {
                        InsertDataHelper.insertQoSResults(qosTestResults, true, shouldResume);
                        startTestThread();

                    } else {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                SdkState.setCpuUsage(DeviceMetrics.getCpuUsage());
                                InsertDataHelper.insertQoSResults(qosTestResults, true, shouldResume);
                            }

                        }).start();
                    }

                    // Application data usage is queued with the same queue time and connection id
                    // as the passive test.
                    if (SdkState.getState().collectingAppDataUsage) {
                        ErrorReporter.logInfo(TAG, "About to insert ADU triggered by: " + trigger.name());
                        InsertDataHelper.queueApplicationDataUsage(queueTimeInSeconds, connectionId, shouldResume,
                                true, trigger.getValue());
                    }

                    TNAT_SDK_NetworkFilter.openTestWindow(SdkState.getContext(), queueTimeInSeconds);
                }

            }
            // Tests paused above resume whether the passive test was inserted or dropped.
            if (shouldResume) {
                resumeQosTests();
            }
        }
    }

    /**
     * Broadcast handler for connectivity change events from TU SDK.
     * 
     * @param intent
     *            Contains data pertinent to the connectivity change. This currently includes the timestamp and
     *            connectivity state.
     * 
     */
    private static void handleConnectivityIntent(Intent intent, ConnectionInfo connectionInfo, boolean isStatusRunning) {

        try {
            Bundle bundle = intent.getExtras();
            // Missing extras fall back to timestamp 0 and connectivity type 0.
            long timestamp = bundle.getLong(EventNames.getConnectivityChangedTime_Extra(), 0);
            int connectivityType = bundle.getInt(EventNames.getConnectivityChangedType_Extra(), 0);
            TUConnectivityState connectivityState = TUConnectivityState.fromRepNumber(connectivityType);

            handleConnectivityChange(timestamp, connectivityState, connectionInfo, isStatusRunning);

        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in Connectivity Receiver", e);

        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static synchronized void fetchLocationThenHandle(final Intent intent, final boolean pingsAvailable) {

        // The fix is copied into LocationTracker before the intent is handled, so the location
        // check sees it.
        DeviceInfoCallback listener = new DeviceInfoCallback() {
            @Override
            public void onPrepared(DeviceInfo deviceInfo) {
                LocationTracker.setLastKnownAltitude(deviceInfo.getAltitude());
                LocationTracker.setLastKnownLatitude(deviceInfo.getLatitude());
                LocationTracker.setLastKnownLongitude(deviceInfo.getLongitude());
                LocationTracker.setLastKnownHorizontalAccuracy(deviceInfo.getHorizontalAccuracy());
                LocationTracker.setLastKnownVerticalAccuracy(deviceInfo.getVerticalAccuracy());

                // With pingsAvailable true, the fix is only stored and the intent is not handled.
                if (!pingsAvailable) {
                    handleConnectivityIntent(intent, null, false);
                }

            }

        };

        // The object is not kept. Its callback delivers the fix.
        new DeviceInfo(SdkState.getContext(), listener, TTObjectFieldFlags.TTObjectConnection,
                TTObjectFieldFlags.TTObjectWiFi, TTObjectFieldFlags.TTObjectCellular,
                TTObjectFieldFlags.TTObjectLocation);

    }

    /**
     * Throws for a null listener. The first call creates and caches the helper, then calls itself
     * once so the listener receives onPrepared with the cached helper. Later calls reuse the
     * cache.
     */
    static synchronized void registerLocationListener(DeviceInfoCallback listener, TTObjectFieldFlags... flags)
            throws TUException {

        if (listener == null) {
            throw new TUException("Null Listener Exception. Please provide a listener.");
        }

        if (locationFixHelper != null) {
            listener.onPrepared(locationFixHelper);
        } else {
            locationFixHelper = new DeviceInfo(SdkState.getContext(), listener, flags);
            registerLocationListener(listener, flags);
        }

    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * If running, resets the collection loop and reschedules it based on the given trigger.
     */
    static void resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM trigger, long snapTs) {
        // Runs only while the SDK runs. The tick count is reset and the timer replaced before the
        // trigger is rescheduled.
        try {
            if (SdkState.isRunning()) {
                ErrorReporter.logInfo(TAG, "Resetting timers and execution loop. Likely from connection change.");
                resetCollectionTimer();
                scheduleTimers(trigger, snapTs);
            }
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in resetandRestart()", e);
        }
    }

    // //////////////////////////////////////////////////////////
    /**
     * Uses the given InsertDataHelper to run the actual QoS tests on the current connection.
     * 
     * @param doTp
     *            determines whether to do a throughput test or server response test. If true, do throughput test
     */
    private static synchronized void runQosTests(InsertDataHelper insertDataHelper, boolean doTp,
            TNAT_SDK_TEST_TRIGGER_ENUM trigger, long snapshotTimeMs) {

        // Tests need a usable location and a stable clock. An unstable clock also stops the SDK.
        if (isLocationAvailable() && checkTimeStability()) {

            boolean isPassiveTest = SdkState.getState().passiveModeEnabled;
            ErrorReporter.logInfo(TAG, "run actual QOS tests:  inPassiveMode " + isPassiveTest + "Trigger: "
                    + trigger.toString() + " Do TP: " + doTp);

            // Location-change tests count against a limit. When the count is refused, no test of
            // any kind runs.
            if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange)) {
                if (!TNAT_SDK_NetworkFilter.incrementTestCount(SdkState.getContext(), doTp)) {
                    return;
                }
            }

            // Read before the test type is chosen. Every passive fallback below uses this id.
            int connectionId = getCurrentConnectionId();
            // Order of choice: off WiFi portals, throughput when allowed, else server response,
            // else passive. A captive portal always gets passive. Mobile goes through
            // runMobileTest, gated per trigger. Any other state, or passive mode, gets passive.
            if (!isPassiveTest) {
                if (TUConnectionInformation.isOnWifi(SdkState.getContext())) {
                    // On WiFi
                    if (!TUUtilityFunctions.checkIfOnCaptivePortal(SdkState.getContext(), false)) {
                        // Not on captive portal
                        if (doTp) {
                            // Check to see if throughput tests over WiFi are allowed.
                            if (SdkState.getState().throughputTestOverWifiEnabled) {
                                insertDataHelper.queueQosTest(true, trigger.getValue(), snapshotTimeMs);
                            } else if (SdkState.getState().serverResponseTestOverWifiEnabled) {
                                // Run Server Response Test
                                insertDataHelper.queueQosTest(false, trigger.getValue(), snapshotTimeMs);

                            } else {
                                runPassiveTest(snapshotTimeMs, false, false, trigger, connectionId);

                            }
                        } else {
                            // Run Server Response Test
                            if (SdkState.getState().serverResponseTestOverWifiEnabled) {
                                insertDataHelper.queueQosTest(false, trigger.getValue(), snapshotTimeMs);
                            } else {
                                runPassiveTest(snapshotTimeMs, false, false, trigger, connectionId);
                            }

                        }
                    } else {
                        // On captive portal
                        runPassiveTest(snapshotTimeMs, false, false, trigger, connectionId);
                    }
                } else if (TUConnectionInformation.isOnMobile(SdkState.getContext())) {
                    // On Cellular
                    if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange)) {
                        // On mobile, a connection-change trigger with this flag off runs nothing,
                        // not even a passive test.
                        if (SdkState.getState().qosTestOnConnectivityChangeEnabled) {
                            runMobileTest(insertDataHelper, doTp, trigger, snapshotTimeMs);
                        }
                    } else if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange)) {
                        if (SdkState.getState().qosTestOnLocationChangeEnabled) {
                            runMobileTest(insertDataHelper, doTp, trigger, snapshotTimeMs);
                        }
                    } else {
                        runMobileTest(insertDataHelper, doTp, trigger, snapshotTimeMs);
                    }

                } else {
                    runPassiveTest(snapshotTimeMs, false, false, trigger, connectionId);
                }
            } else {
                runPassiveTest(snapshotTimeMs, false, false, trigger, connectionId);
            }
        }
    }

    static void initialize(String key, Application application) throws TUException {
        // Plain initialization: not in a service, debugging off.
        AutomatedCollection.runningInService = false;

        AutomatedCollection.initializeInternal(key, application, false, true);

    }

    /**
     * Main entry point for the SDK. Checks the kill switch and permissions, then either validates the deployment key
     * or sets up the SDK components directly.
     * 
     * @param key
     *            SDK activation key used for authorization/identification
     * @param application
     *            Application context
     * @param enableDebugging
     *            passed on to the deployment key validation
     * @throws TUException
     */
    private static void initializeInternal(String key, Application application, boolean enableDebugging,
            boolean includeFirstInsert) throws TUException {
        SdkState.setApplication(application);
        ErrorReporter.rolloverIfDue(System.currentTimeMillis());
        // While the kill switch is on, only a failure broadcast is sent.
        if (PreferenceStore.isKillSwitchActivated(SdkState.getApplication().getApplicationContext())) {
            sendInitializationBroadcast(application.getApplicationContext(), false, false);
        } else {
            TUUtilityFunctions.checkAllPermissionStrings(SdkState.getApplication().getApplicationContext(),
                    TNAT_SDK_SystemConfiguration.getRequiredPermissions());
            TNAT_SDK_BackgroundCheck.setInBackground(false);
            // The result receiver is registered before validation starts, so an asynchronous
            // result cannot arrive unheard.
            registerUpdateReceiver(SdkState.getApplication().getApplicationContext());

            // The stored key is read before validation can replace it. The update receiver
            // compares against this copy.
            deploymentKeyValue = TUConfiguration.getValueFromPreferenceKey(application.getApplicationContext(),
                    "DeploymentKey");

            Bundle initBundle = getInitBundle(SdkState.getApplication(), key);

            // A needed check runs asynchronously, and its result goes to the update receiver.
            // Otherwise the SDK is set up here, and success is broadcast without starting
            // collection.
            if (initBundle.getBoolean(shouldCheckKey)) {
                TURegistration.isTokenValidNonBlocking(application, key, enableDebugging, includeFirstInsert, true);
            } else {
                unregisterUpdateReceiver();
                initializeSdkState(SdkState.getApplication());
                sendInitializationBroadcast(application.getApplicationContext(), true, false);
            }
        }
    }

    /*
     * **********************************************************************
     * **************************** END INIT *******************************
     * **********************************************************************
     */
    private static synchronized void runTestNow(boolean doTp, long snapshotTimeMs, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
        // The CPU sample is reset first. The test then runs synchronously on the calling thread,
        // which is the timer thread for periodic tests.
        startTestThread();
        PassiveTestTask test = new PassiveTestTask(doTp, snapshotTimeMs, trigger);
        test.run();
    }

    /**
     * Schedules data collection. This timer runs every 1000ms (one second) and determines what type of QoS test to
     * perform.
     * 
     * @param collectThroughputData
     *            if true, then perform a throughput test
     * @param collectServerResponseData
     *            if true, then perform a server response test
     * @param initialRun
     *            the delay before the timer executes for the first time
     */
    private static void scheduleDataCollection(final boolean collectThroughputData,
            final boolean collectServerResponseData, long initialRun) {
        // Ticks start at the delay in seconds, so a delay equal to the frequency makes the first
        // tick a multiple of it.
        timerTicks = (int) (initialRun / 1000);

        // java.util.Timer with a period runs with fixed delay, on the single thread of that Timer.
        SdkState.getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {

                    // Wraps before int overflow. A tick of 0 is a multiple of every frequency, so
                    // that tick runs a test.
                    if (timerTicks == Integer.MAX_VALUE - 1) {
                        timerTicks = 0;
                    }

                    int ticks = timerTicks;
                    // Throughput takes priority. A server response test runs only on ticks where
                    // throughput is not due. With frequencies of 60 and 30, tick 60 runs
                    // throughput only and tick 90 runs server response.
                    if (collectThroughputData) {

                        // Counter to measure the number of seconds passed.
                        // Divide by the periodic throughput test
                        // frequency, which is in seconds, and run
                        // periodic tests.
                        if (ticks % SdkState.getState().periodicThroughputTestFrequency == 0) {

                            runTestNow(true, 0, TNAT_SDK_TEST_TRIGGER_ENUM.OnThroughputTimer);
                        }

                        else if (collectServerResponseData) {
                            if (ticks % SdkState.getState().serverResponseTestFrequency == 0) {
                                runTestNow(false, 0, TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer);
                            }
                        }

                    } else if (collectServerResponseData) {
                        if (timerTicks % SdkState.getState().serverResponseTestFrequency == 0) {
                            runTestNow(false, 0, TNAT_SDK_TEST_TRIGGER_ENUM.OnServerResponseTimer);
                        }
                    }

                    // Incremented after the checks, so the starting value itself is tested.
                    timerTicks++;

                } catch (Exception e) {
                    ErrorReporter.logErrorException(TAG, "Error inside data collection loop", e);
                }

            }
        }, initialRun, 1000);

    }

    /**
     * Decides whether a result at the given second should be kept, given any trigger code. It
     * needs a known connection start, and a snapshot not before it and not before the last test. A
     * repeat of a timer or location trigger must be at least one frequency later and more than 0 s
     * later: with server response frequency 30 and the last test at 1000, 1020 is refused and 1030
     * is kept. A different trigger, or a stored trigger of -1, is always kept.
     */
    static boolean shouldRunTest(long snapshotEpochSeconds, int triggerCode) {

        boolean shouldRunTest = false;

        long connectionStartSeconds = ConnectionDbTable.getStartTimestamp();
        if (connectionStartSeconds != TUException.getDefaultErrorCode()) { // We have a valid connection
            if (snapshotEpochSeconds >= connectionStartSeconds) { // Test is not from previous connection
                long lastTestSeconds = QosDbTable.getLastQosTestStart();

                if (lastTestSeconds != TUException.getDefaultErrorCode()) { // We ran a previous test
                    if (snapshotEpochSeconds >= lastTestSeconds) { // Test is not a previous test
                        int lastTrigger = QosDbTable.getLastQosTestTrigger();

                        if (lastTrigger == -1) {
                            shouldRunTest = true;
                        } else {
                            // Previous test's trigger needs to be compared to the trigger of the proposed test in
                            // order to proceed based on that trigger's rules.
                            TNAT_SDK_TEST_TRIGGER_ENUM lastTriggerType = TNAT_SDK_TEST_TRIGGER_ENUM
                                    .getTriggerFromInt(lastTrigger);
                            TNAT_SDK_TEST_TRIGGER_ENUM triggerType = TNAT_SDK_TEST_TRIGGER_ENUM
                                    .getTriggerFromInt(triggerCode);
                            if (lastTriggerType.equals(triggerType)) {
                                long timeBetweenTests = 0;
                                long delta = 0;
                                switch (triggerType) {
                                case OnServerResponseTimer:
                                    timeBetweenTests = SdkState.getState().serverResponseTestFrequency;
                                    delta = snapshotEpochSeconds - lastTestSeconds;
                                    if ((delta < timeBetweenTests) || (delta == 0)) {
                                        shouldRunTest = false;
                                    } else {
                                        shouldRunTest = true;
                                    }
                                    break;
                                case OnThroughputTimer:
                                    timeBetweenTests = SdkState.getState().periodicThroughputTestFrequency;
                                    delta = snapshotEpochSeconds - lastTestSeconds;
                                    if ((delta < timeBetweenTests) || (delta == 0)) {
                                        shouldRunTest = false;
                                    } else {
                                        shouldRunTest = true;
                                    }
                                    break;
                                case LocationChange:
                                    timeBetweenTests = SdkState.getState().locationUpdateTime;
                                    delta = snapshotEpochSeconds - lastTestSeconds;
                                    if ((delta < timeBetweenTests) || (delta == 0)) {
                                        shouldRunTest = false;
                                    } else {
                                        shouldRunTest = true;
                                    }
                                    break;
                                case ConnectionChange:
                                    shouldRunTest = true;
                                    break;
                                case ConnectionEnd:
                                    shouldRunTest = true;
                                    break;
                                default:
                                    shouldRunTest = true;
                                    break;
                                }

                            } else {
                                shouldRunTest = true;
                            }
                        }
                    }
                } else {
                    // We haven't run previous test
                    shouldRunTest = true;
                }

            } else {
                // Test from previous connection. Do not proceed.
                shouldRunTest = false;

            }
        } else {
            // No known connections.
            shouldRunTest = false;
        }

        return shouldRunTest;

    }

    /**
     * Writes a connection row only for a connectivity change or an empty table, and only while the
     * background flag is clear. The empty-table case sets that flag, so later calls skip insertion
     * while it stays set. Returns true when a row was inserted.
     */
    private static synchronized boolean checkIfShouldInsertConnectionInfo(long epochTimeMilliseconds,
            boolean fromConnectivityChange, ConnectionInfo connectionMonitor, boolean isForegroundReentry,
            boolean queueLocationUpdate) {
        boolean monitored = false;

        ErrorReporter.logInfo(TAG, "In checkIfShouldInsertConnectionInfo(): FromConnectionChange - "
                + fromConnectivityChange);

        if ((fromConnectivityChange || DatabaseUtils.isConnectionTableEmpty()) && !SdkState.isBackgroundActive()) {

            if (DatabaseUtils.isConnectionTableEmpty()) {
                SdkState.setBackgroundActive(true);
            }
            // The last connection time only moves forward.
            if (SdkState.getLastTime() <= epochTimeMilliseconds) {
                SdkState.setLastTime(epochTimeMilliseconds);
            }

            // With no monitor given, connection details are read from the device at the given
            // time.
            if (connectionMonitor == null) {
                // obtain and update SDK state with most current Connection
                // Monitor data:

                TUConnectivityState connectionState = TUConnectionInformation.getConnectivityState(SdkState
                        .getContext());
                SdkState.setConnectionMonitor(ConnectivityReceiver.createConnectionInfo(SdkState.getContext(),
                        epochTimeMilliseconds, connectionState));
            } else {
                // use provided Connection to update SDK State:
                SdkState.setConnectionMonitor(connectionMonitor);

            }
            if (fromConnectivityChange || DatabaseUtils.isConnectionTableEmpty() || SdkState.isBackgroundActive()) {

                resetApplicationDataDeltas();
                // Called for getDeviceId, which stores the current ID and archives or clears data
                // when it changed. The boolean result is not used.
                deviceIdChanged(SdkState.getContext(),
                        TUUtilityFunctions.getCurrentTimeSecondsRounded(epochTimeMilliseconds));
                // The receiver's state takes only newer timestamps.
                if (ConnectivityReceiver.getLastChangeTime() < epochTimeMilliseconds) {
                    ConnectivityReceiver.updateState(epochTimeMilliseconds,
                            SdkState.getConnectionMonitor().getCellId(), SdkState.getConnectionMonitor().getLac(),
                            SdkState.getConnectionMonitor().getTechnology(),
                            SdkState.getConnectionMonitor().getPci(), SdkState.getConnectionMonitor().getBssid(),
                            SdkState.getConnectionMonitor().getConnectivityState());
                }
                InsertDataHelper.insertConnectionData(SdkState.getConnectionMonitor(), epochTimeMilliseconds,
                        isForegroundReentry, queueLocationUpdate);
                monitored = true;

            }
        }

        return monitored;
    }

    // //////////////////////////////////////////////////////////

    static synchronized boolean checkConnectionInfo(long epochTimeMilliseconds, boolean fromConnectivityChange,
            boolean isFirstTimeRunning) {

        // No monitor is passed and no location update is queued.
        return checkIfShouldInsertConnectionInfo(epochTimeMilliseconds, fromConnectivityChange, null,
                isFirstTimeRunning, false);
    }

    /**
     * The stored record matches only a cellular record, one with an empty BSSID, whose cell id,
     * LAC, technology and PCI equal the current values when all are compared as decimal strings.
     */
    private static boolean matchesCurrentCell(String cellid, String lac, String tech, String pci, String bssid) {
        boolean matches = false;
        String currentCellID = String.valueOf(TUConnectionInformation.getDeviceCellId(SdkState.getContext()));
        String currentCellLac = String.valueOf(TUConnectionInformation.getDeviceLac(SdkState.getContext()));
        String currentCellPci = String.valueOf(TUConnectionInformation.getPCI(SdkState.getContext()));
        String currentTech = String.valueOf(TUConnectionInformation.getMobileTechnology(SdkState.getContext())
                .getRepNumber());

        if (cellid.equals(currentCellID) && tech.equals(currentTech) && bssid.equals("")
                && pci.equals(currentCellPci) && lac.equals(currentCellLac)) {
            matches = true;
        }
        return matches;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Decides whether or not to start the export process.
     * 
     * @param forceExport
     *            value of true will cause export to occur regardless of timing and network conditions.
     * @param manualExport
     *            value of true uses the shorter export delay.
     * @param fromRegistration
     *            value of true uses the shorter export delay.
     * @return true if the database should be exported
     */
    synchronized static boolean shouldExportDb(boolean forceExport, boolean manualExport,
            boolean fromRegistration) {
        boolean performExport = false;

        // A forced export skips only the timing check. The table, device and connection checks
        // below still apply.
        boolean timeToExport = isTimeToExport(manualExport, fromRegistration);

        if (timeToExport || forceExport) {
            // -1 is a failed check, 0 means there is data to export, and 1 means the database is
            // empty.
            int isTableEmpty = SqliteUtilities.isDatabaseEmpty(SdkState.getDatabase());
            boolean isConnectionTableEmpty = DatabaseUtils.isConnectionTableEmpty();
            boolean isDeviceEmpty = DatabaseUtils.isTableEmpty(DeviceDbTable.deviceTableName);

            ErrorReporter.logInfo(TAG, "TriggerDBExport Started");
            boolean onWifi = TUConnectionInformation.isOnWifi(SdkState.getContext());
            boolean onCellular = TUConnectionInformation.isOnMobile(SdkState.getContext());

            ErrorReporter.logInfo(TAG + "exportDb()",
                    "isEmpty" + String.valueOf(isTableEmpty) + ", Wifi:" + String.valueOf(onWifi) + ", Mobile: "
                            + String.valueOf(onCellular));
            switch (isTableEmpty) {
            case -1:
                ErrorReporter.logInfo(TAG + " exportDb() case 2", "Export has failed.");
                break;
            case 0:
                // Export needs both a device row and a connection row.
                if ((!isDeviceEmpty && !isConnectionTableEmpty)) {

                    // Marked pending even when the network rule below refuses the export, so a
                    // later WiFi connectivity change retries it.
                    PreferenceStore.setPendingExport(SdkState.getContext(), true);

                    // WiFi exports depend on exportingOnWifi and cellular exports on
                    // exportingOnCellular. A forced export ignores both.
                    if (forceExport
                            || ((onWifi && SdkState.getState().exportingOnWifi) || (onCellular && SdkState
                                    .getState().exportingOnCellular))) {
                        performExport = true;
                    } else {
                        ErrorReporter.logInfo(TAG + " exportDb() case 0",
                                "Export failed. Wifi/Export:" + onWifi + "/"
                                        + SdkState.getState().exportingOnWifi + " Cell/Export:"
                                        + onCellular + "/" + SdkState.getState().exportingOnCellular);
                    }
                } else {
                    ErrorReporter.logInfo(
                            TAG + " shouldExport(): ",
                            "Export canceled: Device Table empty: " + isDeviceEmpty + " Conn Table empty: "
                                    + isConnectionTableEmpty);
                    return false;
                }
                break;
            case 1:
                ErrorReporter.logInfo(TAG + " exportDb() case 1", "No need to export DB is empty");
                break;
            default:
                break;
            }

        }
        return performExport;
    }

    /**
     * Determines whether no time remains until the next configuration refresh.
     * 
     * @return true if no time remains or the refresh time could not be read. Otherwise, false.
     */
    static boolean isRefreshDue() {
        boolean isUnknown = false;
        try {
            // Any failure to reach the update manager leaves the result false.
            if (getSecondsUntilNextRefresh(SdkState.getContext()) == 0) {
                isUnknown = true;
            }
        } catch (Exception e) {
            // Unable to retrieve update manager object
        }
        return isUnknown;
    }

    /**
     * Makes sure the internal QoS SDK is initialized when the SDK is.
     * 
     * @throws TUException
     *             if neither the SDK nor the QoS SDK is initialized
     */
    static void checkInitialized() throws TUException {
        String message = "Initialization Check: ";
        // The QoS SDK is brought up when only the SDK is initialized. If the QoS SDK is already
        // initialized, the check passes whatever the SDK state.
        if (SdkState.isInitialized() && !TTQoSSDK.isInitialized()) {
            TTQoSSDK.initialize(SdkState.getContext());
            message += "passed";

        } else if (!SdkState.isInitialized() && !TTQoSSDK.isInitialized()) {

            TUException exception = new TUException("Initialization Exception. Please initialize the SDK.");
            exception.getException();

            throw new TUException("Initialization Exception");
        }
        ErrorReporter.logInfo(TAG, message);
    }

    /**
     * Unregisters the deployment key validation receiver.
     */
    static void unregisterUpdateReceiver() {
        try {

            // Unregistration errors are swallowed, and the flag then stays set.
            if (updateReceiverRegistered) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(updateReceiver);
                updateReceiverRegistered = false;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Registers a broadcast receiver for configuration refresh alerts.
     */
    static void registerDscRefreshReceiver() {
        if (!dscRefreshRegistered) {

            IntentFilter filter = new IntentFilter("TU: Configuration_Refreshed");

            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(dscRefreshReceiver, filter);
            dscRefreshRegistered = true;
        }
    }

    private static void unregisterDscRefreshReceiver() {
        if (dscRefreshRegistered && dscRefreshReceiver != null) {

            LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(dscRefreshReceiver);
            dscRefreshRegistered = false;
        }
    }

    private static void setupNatManagers() {
        ErrorReporter.logInfo(TAG, "Setting NAT Managers");
        enableTelephonyManager();

    }

    private static void sendInitializationBroadcast(Context context, boolean result, boolean paused) {
        Intent refreshIntent = new Intent(TNAT_SDK.getInitializationCompleteAction());
        refreshIntent.putExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), result);
        // The paused value travels in the incoming configuration extra.
        refreshIntent.putExtra(TNAT_SDK.getIncomingDSC_Extra(), paused);
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Runs a test for start, export, connection and location triggers, then schedules the periodic data collection
     * timer.
     * 
     * @param trigger
     * @param snapshotTimeMs
     */
    static void scheduleTimers(TNAT_SDK_TEST_TRIGGER_ENUM trigger, long snapshotTimeMs) {
        // With an unstable clock the SDK has already been stopped, and nothing is scheduled.
        if (checkTimeStability()) {
            final boolean collectThroughputData;
            final boolean collectServerResponseData;
            boolean scheduleDataCollection = false;

            // These triggers run a test now. The timer then waits one period, so it does not
            // repeat that test at once. Other triggers start the timer with no delay.
            if (trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.OnStart)
                    || trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.OnExport)
                    || trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange)
                    || trigger.equals(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange)) {
                // collect data and schedule
                runTestNow(true, snapshotTimeMs, trigger);
                scheduleDataCollection = true;
            }

            long initialSchedule;
            collectThroughputData = SdkState.getState().periodicThroughputTestEnabled;
            collectServerResponseData = SdkState.getState().periodicServerResponseTestEnabled;

            if (collectThroughputData || collectServerResponseData) {

                if (scheduleDataCollection) {
                    // With throughput every 300 s and server response every 60 s, the first tick
                    // comes after 60000 ms. It starts at tick 60 and runs server response, since
                    // 60 % 300 is not 0.
                    if (collectThroughputData && collectServerResponseData) {
                        // if both are present, initial schedule should be shortest of the two times between tests
                        initialSchedule = (SdkState.getState().serverResponseTestFrequency < SdkState.getState().periodicThroughputTestFrequency) ? SdkState
                                .getState().serverResponseTestFrequency : SdkState.getState().periodicThroughputTestFrequency;

                    } else {
                        // only one is present. initial schedule should be based off of that one
                        initialSchedule = collectThroughputData ? SdkState.getState().periodicThroughputTestFrequency
                                : SdkState.getState().serverResponseTestFrequency;
                    }

                    initialSchedule = initialSchedule * 1000;// In Milliseconds, for the Timer Function.

                } else {
                    // schedule immediately, because no data collection
                    initialSchedule = 0;
                }

                scheduleDataCollection(collectThroughputData, collectServerResponseData, initialSchedule);

            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Records the current connection if it changed, otherwise runs the QoS tests on it.
     */
    private static synchronized void processConnection(boolean doTp, long snapshotTimeMs, TNAT_SDK_TEST_TRIGGER_ENUM trigger) {
        ErrorReporter.logInfo("Processing Connection", "Do TP: " + doTp + ", Trigger: " + trigger.toString());

        try {
            ErrorReporter.logInfo(TAG, "Processing the current connection");

            // Nothing is processed while checkFileSizeLimits reports true for the data file.
            if (!SqliteUtilities.checkFileSizeLimits(SdkState.getContext(), DatabaseTables.tnDataName)) {

                long currentTime = System.currentTimeMillis();

                // A snapshot of 0 means now.
                long qosTimeMilliseconds = (snapshotTimeMs == 0) ? currentTime : snapshotTimeMs;

                insertDeviceInfoIfNeeded(TUUtilityFunctions.getCurrentTimeSecondsRounded(qosTimeMilliseconds), false);

                // If the network differs from the last recorded connection, a connectivity
                // broadcast is sent and no test runs. The connectivity receiver records the new
                // connection first.
                if (!AutomatedCollection.isCurrentConnectionSameAsRecord()) {
                    ConnectionInfo connectionInfo = ConnectivityReceiver.createConnectionInfo(SdkState.getContext(),
                            System.currentTimeMillis(),
                            TUConnectionInformation.getConnectivityState(SdkState.getContext()));
                    ConnectivityReceiver.sendBroadcast(SdkState.getContext(), connectionInfo);

                } else {

                    runQosTests(new InsertDataHelper(), doTp, trigger, qosTimeMilliseconds);

                    ErrorReporter.logInfo(TAG, (TUConnectionInformation.isOnWifi(SdkState.getContext()) ? "Wifi AP"
                            : (TUConnectionInformation.isOnMobile(SdkState.getContext()) ? "Mobile AP"
                                    : "Unknown Connection")) + " : connection processed");

                }

            }
        } catch (Exception e) {
            // Error occurred processing connection
            ErrorReporter.logCodedError(190, TAG, "Error in processConnection()" + e.getMessage(), e);
        }
    }

    static void startExportTimer(boolean ignoreTimeDifferential, final boolean fromStart) {
        try {
            if (SdkState.getState().periodicExportEnabled) {
                // Minutes to ms, computed in int: 60 minutes gives 3,600,000.
                int exportFrequencyMS = SdkState.getState().exportFrequency * 60 * 1000;
                long initialDelay = computeExportDelay(ignoreTimeDifferential, fromStart);

                ErrorReporter.logInfo(TAG, "Start export timer in " + String.valueOf(initialDelay) + "ms");
                // A timer started outside the start path gives its first run the shorter
                // randomized export delay.
                exportTimerFirstRun = !fromStart;

                // Fixed-delay repeats. Scheduling on a cancelled Timer throws
                // IllegalStateException, which is caught below.
                SdkState.getPollTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            exportDb(false, false, exportTimerFirstRun);
                            if (exportTimerFirstRun) {
                                exportTimerFirstRun = false;
                            }
                        } catch (Exception e) {
                            ErrorReporter.logErrorException(TAG, "Error starting Export Timer", e);

                        }
                    }
                }, initialDelay, exportFrequencyMS);
            }
        } catch (IllegalStateException e) {
            ErrorReporter.logErrorException(TAG, "Can't schedule Export Timer", e);
        } catch (Exception e) {
            ErrorReporter.logErrorException(TAG, "Can't schedule Export Timer: " + e.getMessage(), e);
        }

    }

    private static boolean runMobileTest(InsertDataHelper insertDataHelper, boolean doTp,
            TNAT_SDK_TEST_TRIGGER_ENUM trigger, long snapshotTimeMs) {

        ErrorReporter.logInfo(TAG, "run mobile test  doTP  " + doTp);
        boolean queued = false;

        // Throughput runs only when it is both requested and allowed on cellular. Otherwise server
        // response is tried, then a passive test. Returns true only when a QoS test was queued.
        if (SdkState.getState().throughputTestOverCellularEnabled && doTp) {

            queued = insertDataHelper.queueQosTest(true, trigger.getValue(), snapshotTimeMs);

        } else if (SdkState.getState().serverResponseTestOverCellularEnabled) {

            queued = insertDataHelper.queueQosTest(false, trigger.getValue(), snapshotTimeMs);

        } else {

            AutomatedCollection.runPassiveTest(snapshotTimeMs, false, false, trigger, AutomatedCollection.getCurrentConnectionId());
        }
        return queued;

    }

    static synchronized boolean exportDb(boolean forceExport, boolean manualExport, boolean fromStart) {
        boolean result = false;
        try {
            long currentTimeMs = System.currentTimeMillis();

            // Recorded before any check, so computeExportDelay counts from attempts, including
            // rejected ones.
            PreferenceStore.setLastExportAttempt(SdkState.getContext(), currentTimeMs);
            if (shouldExportDb(forceExport, manualExport, fromStart)) {
                ErrorReporter.logInfo(TAG + "exportDb()", "performExport: true");
                // The device ID must be present and the device table trimmed to one row before any
                // export.
                boolean ready = prepareDeviceIdForExport();
                if (!ready) {
                    ErrorReporter.logInfo(TAG + "exportDb()", "Export request was rejected");
                    return false;
                }

                ErrorReporter.logInfo(TAG + "exportDb()", "Calling TUExport now");
                // While running, the export goes through the network queue. Otherwise it runs
                // directly here.
                if (SdkState.isRunning()) {
                    ErrorReporter.logInfo(TAG, "Adding to Queue: Export Database at time: " + currentTimeMs);
                    NetworkQueueController.enqueueOperation(new ExportTask(forceExport, manualExport, fromStart),
                            "EXPORT_DATABASE_DATA");
                } else {

                    // Tests are paused, and the in-progress flag is set, for the direct export.
                    PreferenceStore.setExportInProgress(SdkState.getContext(), true);

                    AutomatedCollection.pauseQosTests();
                    long presentNumericTimestamp;

                    if (!manualExport && SdkState.isRunning()) {
                        presentNumericTimestamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTimeMs);
                        int lastConnectionId = ConnectionDbTable.updateEndTimestamp(presentNumericTimestamp);

                        // If closing the connection fails, a failed export broadcast is sent and
                        // the export is abandoned.
                        if (lastConnectionId == TUException.getDefaultErrorCode()) {
                            ExportTask.sendExportBroadcast(result, manualExport);

                            return false;
                        }

                        AutomatedCollection.insertPassiveTest(currentTimeMs, false, true,
                                TNAT_SDK_TEST_TRIGGER_ENUM.OnExport, true, lastConnectionId);

                    }
                    DatabaseUtils.updateUploadTimestamp(TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTimeMs));
                    // An open connection row is closed at the current second before export.
                    if (ConnectionDbTable.hasNoEndTimestamp()) {
                        presentNumericTimestamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTimeMs);

                        if (ConnectionDbTable.updateEndTimestamp(presentNumericTimestamp) == TUException
                                .getDefaultErrorCode()) {
                            ExportTask.sendExportBroadcast(result, manualExport);

                            return false;
                        }

                    }

                    // The export is asynchronous, and its outcome arrives through the export
                    // complete receiver. The in-progress flag is cleared right after it starts.
                    ExportDb.exportDatabaseAsync(SdkState.getContext(), DatabaseTables.tnDataName, SdkState.getDatabase(),
                            SdkState.getDeviceKey(), "", false, manualExport);

                    PreferenceStore.setExportInProgress(SdkState.getContext(), false);
                }

                ErrorReporter.logInfo(TAG + "exportDb()", "Called TUExport");
                result = true;

            } else {
                // A rejected request still broadcasts a failed result to listeners.
                ExportTask.sendExportBroadcast(result, manualExport);
                ErrorReporter.logInfo(TAG + "exportDb()", "Export request was rejected");

            }
        } catch (Exception e) {
            // Errors clear the in-progress flag and report false.
            ErrorReporter.logErrorException(TAG + "exportDb()", "Something happened mid export", e);
            PreferenceStore.setExportInProgress(SdkState.getContext(), false);
            result = false;
        }

        return result;
    }

    static void registerReceivers() {

        ErrorReporter.logInfo(TAG, "Setting up receivers and listeners");
        // Runs only once until stopReceivers. registerSystemReceivers sets the flag.
        if (!receiversRegistered) {
            registerSystemReceivers();
            setupTelephonyManager();
            LocationTracker.startLocationUpdates();
        }

    }

    private static void registerExportCompleteReceiver() {
        if (!exportCompleteRegistered) {
            ErrorReporter.logInfo(TAG, "register Export Complete Receiver");
            IntentFilter filter = new IntentFilter(EventNames.getExportComplete_Action());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(exportCompleteReceiver, filter);
            exportCompleteRegistered = true;
        }
    }

    private static void unregisterExportCompleteReceiver() {
        if (exportCompleteRegistered && exportCompleteReceiver != null) {
            ErrorReporter.logInfo(TAG, "unregister Export Complete Receiver");
            LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(exportCompleteReceiver);
            exportCompleteRegistered = false;
        }
    }

    /**
     * Registers receivers for wifi scans, connectivity changes, battery changes and configuration refreshes.
     */
    private static void registerSystemReceivers() {
        // Each registration has its own try, so one failure does not block the rest. The
        // registered flag is set even when some of them failed.
        try {

            ErrorReporter.logInfo(TAG, "register receivers ");
            // The scan receiver uses the platform context and is registered only while scans are
            // collected. stopReceivers checks the same setting.
            if (SdkState.getState().collectingWifiScans) {
                IntentFilter wifiFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
                SdkState.getContext().registerReceiver(SdkState.getReceiver(), wifiFilter);
            }

        } catch (Exception wifiReceiverException) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering wifi scan receiver", wifiReceiverException);

        }

        try {
            ConnectivityReceiver.register(SdkState.getContext());
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering Utilities connectivity receiver", e);

        }

        try {
            if (!connectivityReceiverRegistered) {
                IntentFilter filter = new IntentFilter(EventNames.getConnectivityChanged_Action());
                LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(connectivityReceiver, filter);
                connectivityReceiverRegistered = true;
            }
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering app level connectivity change receiver", e);

        }
        try {
            BatteryReceiver.register(SdkState.getContext());
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering battery receiver", e);

        }
        try {
            registerDscRefreshReceiver();
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in dsc refresh receiver", e);

        }
        receiversRegistered = true;
    }

    /**
     * Aggregates and sets up system telephony service managers.
     */
    private static void setupTelephonyManager() {
        ErrorReporter.logInfo(TAG, "setup Telephony manager  ");
        enableTelephonyManager();
        SdkState.getPhoneStateListener().startUpTelephoneManager(SdkState.getContext());

    }

    private static void enableTelephonyManager() {
        // The telephony manager is enabled once and then kept.
        if (SdkState.getTelephonyManager() == null) {
            ErrorReporter.logInfo(TAG, "enable  Telephony manager  ");
            TU_PhoneStateListener.enableTelephonyManager(SdkState.getContext());
            SdkState.setTelephonyManager(TU_PhoneStateListener.getTelephonyManager());
        }

    }

    static void enableWifiManager() {
        ErrorReporter.logInfo(TAG, "enable  wifi  manager  ");
        SdkState.setWifiManager((WifiManager) SdkState.getApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Initializes the SDK logger, setting the device key first if it is not known yet.
     */
    static void initializeLogging() {

        try {
            Context context = SdkState.getContext();
            // An empty device key is replaced with the deployment key before the logger uses it.
            if (SdkState.getDeviceKey().equals("")) {
                SdkState.setDeviceKey(TUConfiguration.getDeploymentKey(context));
            }

            String key = SdkState.getDeviceKey();
            String version = String.valueOf(TNAT_SDK_SystemConfiguration.getSdkVersion());
            String dbVersion = String.valueOf(TNAT_SDK_SystemConfiguration.getDatabaseVersion());

            String playServicesVersion = String.valueOf(TUGooglePlayLocationServices
                    .getDeviceGooglePlayServicesVersion(context));

            TULoggerConfig config = new TULoggerConfig(context, key, "TNATLogs", version, dbVersion,
                    playServicesVersion);
            TULogger logger = TULog.init(config);
            ErrorReporter.setLogger(logger);

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike most failures in this class, a logging failure is rethrown to the caller.
            throw new RuntimeException("Logging initialization failure.", e);
        }
    }

    /**
     * Restarts the timer and the counted ticks that represent the time elapsed since tests have been started.
     */
    private static void resetCollectionTimer() {
        // Ticks reset first, so the next schedule starts from its own delay.
        timerTicks = 0;
        cancelCollectionTimer();
    }

    /**
     * Terminates all running collection timers.
     */
    static void cancelCollectionTimer() {
        if (SdkState.getTimer() != null) {
            // A cancelled java.util.Timer cannot schedule again, so a new Timer replaces it.
            SdkState.getTimer().cancel();
            SdkState.getTimer().purge();
            SdkState.setTimer(new Timer());

        }
    }

    /**
     * Terminates all running export timers.
     */
    static void cancelExportTimer() {
        if (SdkState.getPollTimer() != null) {
            // The same rule applies to the export timer: it is cancelled, purged and replaced.
            SdkState.getPollTimer().cancel();
            SdkState.getPollTimer().purge();
            SdkState.setPollTimer(new Timer());
        }
    }

    /**
     * Stops QoS test execution by unregistering receiver and clearing any test queues.
     */
    static void pauseQosTests() {
        // The flag is set first, so results already in flight are dropped. The queue is then
        // disabled before the running tests are stopped.
        qosTestsPaused = true;
        NetworkQueueController.disableExecution();
        TTQoSSDK.stopThroughputAndServerResponseTests();
        NetworkQueueController.removeDuplicates("THROUGHPUT_TEST");
        NetworkQueueController.removeDuplicates("SERVER_RESPONSE_TEST");

        if (qosReceiverRegistered && qosResultReceiver != null) {
            LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(qosResultReceiver);
            qosReceiverRegistered = false;

        }

    }

    /**
     * Resumes QoS test execution by restarting the tests and queue and re-registering receiver.
     */
    static void resumeQosTests() {
        // Tests and the queue restart before the result receiver is registered again, if it is not
        // already registered.
        qosTestsPaused = false;
        TTQoSSDK.startThroughputAndServerResponseTests();
        NetworkQueueController.startQueueExecutions();
        if (!qosReceiverRegistered) {

            IntentFilter filter = new IntentFilter(TTQoSSDK.getQoSTestAction());

            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(qosResultReceiver, filter);
            qosReceiverRegistered = true;
        }

    }

    /**
     * The older of the state id and the newest database id wins, and -1 means unknown. State 5 and
     * database 7 give 5. State 7 and database 5 give 5. State 3 and database -1 give -1. State -1
     * gives the database id.
     */
    static synchronized int getCurrentConnectionId() {
        int connId = -1;

        int stateId = SdkState.getConnectionId();
        int dbNextId = ConnectionDbTable.getConnectionId();

        if (stateId == -1) {
            if (dbNextId != -1) {
                connId = dbNextId;
            }
        } else if (stateId < dbNextId) {
            // state has older id than the next one in db
            connId = stateId;
        } else if (dbNextId != -1) {
            // db has older id than or equal to one in the state
            connId = dbNextId;
        }

        return connId;
    }

    /**
     * Checks the app version and updates it if needed.
     * 
     * @return true if the app version was updated false if there was no update
     */
    private static boolean updateAppVersionIfNeeded() {
        ErrorReporter.logInfo(TAG, "Checking to see if app version has updated.");

        boolean versionUpdated = false;
        // After an SDK version increase, the database is reset before the new version is stored.
        if (isAppVersionIncreased(SdkState.getContext())) {
            DatabaseUtils.resetDatabase();
            ErrorReporter.logDebug(TAG, "Updating app version.");
            PreferenceStore.setSdkVersion(SdkState.getContext(), TNAT_SDK_SystemConfiguration.getSdkVersion());
            versionUpdated = true;
        }

        return versionUpdated;
    }

    static void fullStop() throws TUException {
        // A final passive test is inserted only if the SDK was running.
        TNAT_SDK_BackgroundCheck.unregister(SdkState.getApplication(), SdkState.getBackgroundCheck());
        stop(SdkState.isRunning());
    }

    private static void stopListeners() {
        try {
            ErrorReporter.logInfo(TAG, "stop listener ");

            if (SdkState.getTelephonyManager() != null) {
                // Passing 0 to listen stops all phone state updates.
                SdkState.getTelephonyManager().listen(SdkState.getPhoneStateListener(), 0);
            }

        } catch (Exception e) {
            ErrorReporter.logErrorException(TAG, "Error stopping listeners", e);
        }
    }

    private static void stopReceivers() {
        // The flag is cleared even if an unregister call threw partway through.
        if (receiversRegistered) {
            try {
                ErrorReporter.logInfo(TAG, "stop receivers  ");

                unregisterUpdateReceiver();
                unregisterExportCompleteReceiver();

                if (SdkState.getState().collectingWifiScans && SdkState.getReceiver() != null) {
                    SdkState.getContext().unregisterReceiver(SdkState.getReceiver());
                }

                ConnectivityReceiver.unregister(SdkState.getContext());

                if (connectivityReceiverRegistered && connectivityReceiver != null) {
                    LocalBroadcastManager.getInstance(SdkState.getContext())
                            .unregisterReceiver(connectivityReceiver);
                    connectivityReceiverRegistered = false;
                }

                unregisterDscRefreshReceiver();
            } catch (Exception e) {
                ErrorReporter.logWarning(TAG, "Error stopping receivers");
            }

            stopListeners();

            receiversRegistered = false;
        }
    }

    /**
     * Makes sure the device table holds a valid ID in a single row. Returns false only when the
     * repair update fails.
     */
    static boolean prepareDeviceIdForExport() {
        String deviceIdUpdated = DeviceDbTable.getDeviceUid();

        boolean ready;

        // An error code stored as the ID wipes the device table and inserts a fresh row.
        if (deviceIdUpdated.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
            long currentTimestamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis());
            SqliteUtilities.deleteAllRows(SdkState.getDatabase(), DatabaseTables.deviceTable);
            InsertDataHelper.insertDeviceData(getDeviceId(SdkState.getContext(), currentTimestamp), currentTimestamp);
            deviceIdUpdated = DeviceDbTable.getDeviceUid();
        }

        // A still missing, empty or error ID is replaced with the current device ID.
        if (deviceIdUpdated == null || deviceIdUpdated.equals("")
                || deviceIdUpdated.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
            deviceIdUpdated = getDeviceId(SdkState.getContext(),
                    TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()));
            ready = DeviceDbTable.updateDeviceUid(deviceIdUpdated);

            trimDbRows();
        } else {
            trimDbRows();
            ready = true;
        }
        return ready;
    }

    private static void trimDbRows() {
        SQLiteDatabase dbHandle = DatabaseUtils.getDatabase();
        // Repeats until at most one device row remains.
        while (SqliteUtilities.getRowCount(dbHandle, DatabaseTables.deviceTable) > 1) {
            DatabaseUtils.deleteLastRow(DeviceDbTable.deviceTableName, "_id");
        }
    }

    /**
     * With no readable record, the connection counts as unchanged.
     */
    private static boolean isCurrentConnectionSameAsRecord() {
        boolean same = true;
        Bundle connectionInfo = ConnectionDbTable.getLastConnectionInfo();
        boolean success = connectionInfo.getBoolean("SUCCESS");
        if (success) {
            String bssid = connectionInfo.getString("BSSID");
            String cellID = connectionInfo.getString("CID");
            String tech = connectionInfo.getString("TECH");
            String cellLac = connectionInfo.getString("LAC");
            String cellPci = connectionInfo.getString("PCI");

            if (TUConnectionInformation.isOnWifi(SdkState.getContext())) {

                // WiFi connections compare only the BSSID.
                same = TUConnectionInformation.getDeviceBssid(SdkState.getContext()).equals(bssid);

            } else if (TUConnectionInformation.isOnMobile(SdkState.getContext())) {

                same = matchesCurrentCell(cellID, cellLac, tech, cellPci, bssid);

            } else {
                // With no WiFi or mobile connection, a cell mismatch counts as a change only when
                // the stored cell id is not the test-not-performed code.
                if (!matchesCurrentCell(cellID, cellLac, tech, cellPci, bssid)) {
                    if (!cellID.equals(String.valueOf(TUException.getDefaultTestNotPerformedCode()))) {
                        same = false;
                    }
                }
            }

        }

        return same;
    }

    private synchronized static void resetApplicationDataDeltas() {

        // Runs only while app data usage is collected. The reset runs serially on a background
        // task.
        if (SdkState.getState().collectingAppDataUsage) {
            ErrorReporter.logInfo(TAG, "  reset Application Based Deltas  ");
            try {

                TUUtilityFunctions.executeSerialAsync(new ActivityUsageTask());

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Shutdown the internal TUQoS SDK instance and also sets isInitialized for the SDK to false
     */
    static void shutdownQosSdk() {

        TTQoSSDK.unInitializeSDK();
        SdkState.setInitialized(false);
    }

    /**
     * Closes a connection record that has no end timestamp, using the last QoS test time or the connection's start.
     */
    static void restoreConnectionRecord() {
        int lastConnection = ConnectionDbTable.getConnectionId();

        // An end time of 0 means the last connection was left open.
        if (ConnectionDbTable.readTimestamp(lastConnection, "C5") == 0) {

            Bundle lastQosInfo = QosDbTable.getLastConnectionInfo();
            int qosConnId = lastQosInfo.getInt("CID", -1);
            // Missing values read as -1.
            long qosTs = lastQosInfo.getLong("CD", -1);

            if (qosConnId != lastConnection) {
                // Latest QoS test was lost in queue
                ConnectionDbTable.updateEndTimestamp(ConnectionDbTable.readTimestamp(lastConnection, "C4"));

            } else {
                // The open connection is closed at the time stored with the last QoS test.
                ConnectionDbTable.updateEndTimestamp(qosTs);
            }
        }

    }

    private static void startTestThread() {
        // The placeholder marks the CPU usage as not yet read until the background thread stores a
        // sample.
        SdkState.setCpuUsage(TUException.getDefaultTestNotPerformedCode());
        new Thread(new Runnable() {

            @Override
            public void run() {
                SdkState.setCpuUsage(DeviceMetrics.getCpuUsage());
            }

        }).start();
    }

    static boolean checkTimeStability() {
        boolean stable = true;
        // An unstable clock triggers a full stop. Callers must abandon their work when this
        // returns false.
        if (!TUUtilityFunctions.checkSystemTimeStability()) {
            try {
                AutomatedCollection.fullStop();
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG, "Couldnt stop SDK after failed time validation "
                        + e.getMessage(), e);
            }
            ErrorReporter.logErrorMessage(TAG, "Could not get valid system time: " + System.currentTimeMillis(), "");
            stable = false;
        }
        return stable;
    }

    /**
     * Callers pass their flags in the order (manualExport, fromRegistration). The randomized delay
     * applies after a failed export, on the first success after a failure, or when either flag is
     * set. Otherwise the normal export frequency applies. With exportFrequency 60 the delay is
     * 3,600,000 ms, scaled by the decay factor. A delay of 0 always allows the export.
     */
    static boolean isTimeToExport(boolean manualExport, boolean fromRegistration) {
        boolean timeToExport = true;
        // Measured from the last successful export, not from the last attempt.
        long timeSinceLastRun = getTimeSinceLastRun(true);
        boolean lastExportFailed = PreferenceStore.isLastExportFailed(SdkState.getContext());

        boolean firstSuccessExport = PreferenceStore.isFirstSuccessExportAfterFail(SdkState.getContext());

        long delayNeeded = (lastExportFailed || manualExport || firstSuccessExport || fromRegistration) ? (SdkState.getState().randomizedExportFrequency * 60 * 1000L)
                : (SdkState.getState().exportFrequency * 60 * 1000L);

        if (delayNeeded != 0) {
            if (timeSinceLastRun < delayNeeded * NatSdkConstants.getDecayFactor()) {
                timeToExport = false;
            }
        }
        return timeToExport;

    }

    static void clearLogs() {
        ErrorReporter.logInfo(TAG, "   clear logs   ");

        boolean databaseExpired = true;
        // All tables are cleared. Tests stay paused afterwards, and the device row is written
        // again.
        SqliteUtilities.clearAllTables(SdkState.getDatabase(), databaseExpired, false);
        long currentTime = System.currentTimeMillis();
        long presentNumericTimestamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTime);
        AutomatedCollection.pauseQosTests();
        AutomatedCollection.insertDeviceInfoIfNeeded(presentNumericTimestamp, false);
        resetApplicationDataDeltas();
    }

    private static long getTimeSinceLastRun(boolean realRun) {
        return System.currentTimeMillis()
                - ((realRun) ? PreferenceStore.getLastExportTime(SdkState.getContext()) : PreferenceStore
                        .getLastExportAttempt(SdkState.getContext()));
    }

    /**
     * A start-triggered timer fires at once. Otherwise the delay is the remainder of the
     * randomized interval since the last attempt: with 30 minutes (1,800,000 ms) and an attempt 10
     * minutes ago, the delay is 1,200,000 ms. Once the interval has passed, the delay is 0.
     */
    private static long computeExportDelay(boolean ignoreTimeDifferential, boolean fromStart) {
        long initialDelay = 0;
        if (!fromStart) {
            long timeSinceLastRun = getTimeSinceLastRun(false);

            long turnaroundDelay = (SdkState.getState().randomizedExportFrequency * 60 * 1000L);

            if (ignoreTimeDifferential) {
                initialDelay = turnaroundDelay;
            } else if (timeSinceLastRun < turnaroundDelay) {
                initialDelay = turnaroundDelay - timeSinceLastRun;
            }

        }
        return initialDelay;
    }

    static void initializeSdkState(Context context) {
        if (!TTQoSSDK.isInitialized()) {
            TTQoSSDK.initialize(context);
        }
        SdkState.setInitialized(true);
        SdkState.setEnabled(runningInService);
        // The device key must be set before logging starts, because initializeLogging reads it.
        SdkState.setDeviceKey(TUConfiguration.getDeploymentKey(context));
        initializeLogging();
        setupNatManagers();
        LocationTracker.ensureLocationServices();
        // The databases must exist before the open connection record is restored.
        DatabaseUtils.initDatabases();
        // Any earlier export cannot still be running, so the in-progress flag is cleared.
        PreferenceStore.setExportInProgress(SdkState.getContext(), false);
        NetworkQueueController.startQueueExecutions();
        AutomatedCollection.restoreConnectionRecord();
        TUUtilityFunctions.resetPackageInfoPrefs(context);

    }

    /**
     * Obtain number of seconds until next configuration refresh.
     * 
     * @param context
     * @return number of seconds to next refresh, never negative.
     */
    static long getSecondsUntilNextRefresh(Context context) {
        long lastUpdate = NatConfigurationContainer.getUpdateManager(context, false, false).getLastRefreshTime().getTime();
        long currentTime = System.currentTimeMillis();
        // Elapsed ms are rounded to seconds first. With a frequency of 86400 and a last refresh
        // 3,600,000 ms ago, 82800 remains. Negative results are clamped to 0.
        long secondsToNextRefresh = NatConfigurationContainer.getUpdateFrequency()
                - TUUtilityFunctions.getCurrentTimeSecondsRounded((currentTime - lastUpdate));
        if (secondsToNextRefresh >= 0L) {
            return secondsToNextRefresh;
        } else {
            return 0L;
        }
    }

    /**
     * Get initialization bundle from non-null API call to SDK initialization. Encodes booleans for behavior based on
     * deployment key validation results and time constraints set.
     * 
     * @param context
     *            application context
     * @param aFleetKey
     *            SDK deployment key
     * @return bundle telling whether the deployment key should be validated and whether the SDK should shut down
     */
    static Bundle getInitBundle(Context context, String aFleetKey) {
        // Booleans for holding initialization events:
        boolean shouldCheck = true;
        boolean shouldShutdown;

        // With a matching key that is neither expired nor last failed, no check is needed. Expired
        // alone, or failed alone, needs a check. Both together, with no retry due, cause a full
        // stop and no check. A different key, or a retry that is due, needs a check.
        if (!isAppVersionIncreased(context)) {
            boolean lastDkFailedVerification = TURegistration.getTokenFailedLastAttemptPreference(context);
            boolean isDkExpired = isDeploymentKeyExpired(context, System.currentTimeMillis());

            String fleet = TUConfiguration.getDeploymentKey(context);
            // A missing stored key is replaced, so equals cannot fail on null.
            if (fleet == null) {
                fleet = "First Insert";
            }

            if (fleet.equals(aFleetKey) && !isDkExpired && !lastDkFailedVerification) {
                shouldShutdown = false;
                shouldCheck = false;
            } else if (fleet.equals(aFleetKey) && isDkExpired && !lastDkFailedVerification) {
                shouldShutdown = false;
            } else if (fleet.equals(aFleetKey) && !isDkExpired && lastDkFailedVerification) {
                shouldShutdown = false;
            } else if (fleet.equals(aFleetKey) && isDkExpired && lastDkFailedVerification
                    && !isTokenRetryDue(context)) {
                // Last check failed, the key has expired and no retry is due yet: shut down.
                try {
                    AutomatedCollection.fullStop();
                } catch (TUException e) {
                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
                            "Performing fullStop() failed: " + e.getMessage(), e);
                }
                shouldShutdown = true;
                shouldCheck = false;
            } else {
                shouldShutdown = false;
            }

        } else {
            // After an SDK version increase, the key is always checked and the expired flag is
            // reset.
            try {
                TUConfiguration.setValueFromPreferenceKey(context, "GetDKExpired", String.valueOf(false));
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
                        "Failed to reset DK expired flag:" + e.getMessage(), e);
            }
            shouldShutdown = false;
        }

        // The check time recorded here feeds isTokenRetryDue.
        if (shouldCheck) {
            PreferenceStore.setLastDkCheckTime(context, System.currentTimeMillis());
        }

        Bundle returnBundle = new Bundle();
        returnBundle.putBoolean(shouldCheckKey, shouldCheck);
        returnBundle.putBoolean(shouldShutdownKey, shouldShutdown);
        return returnBundle;
    }

    /**
     * Builds a new ConnectionInfo object specifically for inserting into ConnectionTable
     * 
     * @param bundle
     *            Bundle containing data to be inserted into the ConnectionTable
     */
    static ConnectionInfo buildConnectionInfo(Bundle bundle) {
        // Missing int and long extras read as 0.
        int connectivityType = bundle.getInt(EventNames.getConnectivityChangedType_Extra(), 0);
        TUConnectivityState connectivityState = TUConnectivityState.fromRepNumber(connectivityType);
        int technology = bundle.getInt(EventNames.getTech());
        String serviceProvider = bundle.getString(EventNames.getServiceProvider());
        long timestamp = bundle.getLong(EventNames.getConnectivityChangedTime_Extra(), 0);
        int cellID = bundle.getInt(EventNames.getCid());
        int cellLac = bundle.getInt(EventNames.getLac());
        String bssid = bundle.getString(EventNames.getBssid());
        String ssid = bundle.getString(EventNames.getSsid());
        long dhcpResponseTime = bundle.getLong(EventNames.getDhcpResponseTime(), 0);
        long authenticationTime = bundle.getLong(EventNames.getAuthenticationTime(), 0);

        int mcc = bundle.getInt(EventNames.getMcc());
        int mnc = bundle.getInt(EventNames.getMnc());
        int timezoneOffset = bundle.getInt(EventNames.getTimeZone());
        int pci = bundle.getInt(EventNames.getPci());

        int uarfcn = bundle.getInt(EventNames.getMobileChannel());
        int channel = bundle.getInt(EventNames.getWifiFreq());
        int bsic = bundle.getInt(EventNames.getBsic());

        return new ConnectionInfo(connectivityState, technology, serviceProvider, timestamp, cellID,
                cellLac, bssid, ssid, dhcpResponseTime, authenticationTime, mcc, mnc, timezoneOffset, pci, uarfcn, channel,
                bsic);
    }

    private static boolean isDeploymentKeyExpired(Context context, long time) {
        // A key expires only strictly after its expiry time.
        return time > getDeploymentKeyExpirationMillis(context);
    }

    /**
     * Used to shutdown or re-initialize SDK functionality when the app returns to the foreground.
     * 
     * @param context
     *            context used for the receiver registration and the initialization broadcast
     * @param aFleetKey
     *            SDK deployment key
     */
    static void resumeOnForeground(Context context, String aFleetKey) throws TUException {
        // Acts only when returning from the background, and clears that state first.
        if (TNAT_SDK_BackgroundCheck.isInBackground()) {
            ErrorReporter.logInfo(TAG, "resuming SDK on foreground re-entry");

            TNAT_SDK_BackgroundCheck.setInBackground(false);
            boolean initialized = false;
            try {
                AutomatedCollection.checkInitialized();
                initialized = true;
            } catch (TUException e) {
                initialized = false;
            }
            // If the SDK is not initialized, it goes through full initialization. Otherwise it
            // revalidates the key, shuts down, or restarts a stopped SDK.
            if (!initialized) {
                AutomatedCollection.initializeInternal(aFleetKey, SdkState.getApplication(), SdkState.isEnabled(), true);
            } else {
                Bundle doesNeedInit = getInitBundle(SdkState.getApplication(), aFleetKey);
                if (doesNeedInit.getBoolean(shouldCheckKey)) {
                    registerUpdateReceiver(context);
                    TURegistration.isTokenValidNonBlocking(SdkState.getApplication(), aFleetKey, SdkState.isEnabled(),
                            false, true);

                } else if (doesNeedInit.getBoolean(shouldShutdownKey)) {
                    AutomatedCollection.stop(false);
                    shutdownQosSdk();
                    sendInitializationBroadcast(context, false, false);
                } else if (!SdkState.isEnabled() && !SdkState.isRunning()) {
                    AutomatedCollection.initializeSdkState(SdkState.getContext());
                    AutomatedCollection.start(true);
                }
            }
        }
    }

    /**
     * Determine whether SDK device ID has changed
     */
    static boolean deviceIdChanged(Context context, long currentTimeSeconds) {
        String oldId = PreferenceStore.getDeviceId(context);
        // The boolean only reports a change. getDeviceId stores the new ID and handles the stored
        // data.
        String newId = AutomatedCollection.getDeviceId(context, currentTimeSeconds);
        return !newId.equals(oldId);
    }

    /**
     * Store copy of device ID in shared preferences and if ID has changed, called to archive old DB logs.
     * 
     * @param context
     *            instance of application context
     * @return the current device ID
     */
    static String getDeviceId(Context context, long currentTimeSeconds) {
        String targetId = PreferenceStore.getDeviceId(context);

        // The platform ID is read when no ID is stored, or when checkFileSizeLimits reports false.
        // Otherwise the stored ID is returned.
        if ((targetId == null) || !(SqliteUtilities.checkFileSizeLimits(SdkState.getContext(), DatabaseTables.tnDataName))) {
            String aDeviceId = TUDeviceInfo.getDeviceId(context);

            if (targetId == null) {
                PreferenceStore.setDeviceId(context, aDeviceId);
            } else if (!targetId.equals(aDeviceId)) {
                // A changed ID replaces the stored one and clears the log files before the data is
                // handled.
                PreferenceStore.setDeviceId(context, aDeviceId);

                TULog.getLogger("TNATLogs").clearLogs(true);

                // Nothing to archive when the database or the device table is empty.
                if (SqliteUtilities.isDatabaseEmpty(SdkState.getDatabase()) == 1
                        || DatabaseUtils.isTableEmpty(DeviceDbTable.deviceTableName)) {
                    return aDeviceId;
                }
                // Data is archived only when the ID is repaired and connections exist. On success
                // the tables are cleared. On failure the file is kept and the error is logged.
                if (prepareDeviceIdForExport() && !DatabaseUtils.isConnectionTableEmpty()) {

                    DatabaseUtils.updateUploadTimestamp(currentTimeSeconds);
                    DatabaseUtils.endOpenConnection(currentTimeSeconds);

                    ErrorReporter.logInfo(TAG, "About to archive db file");

                    // This flag brackets the archive step.
                    PreferenceStore.setArchivingInProgress(SdkState.getContext(), true);

                    Bundle result = TUUtilityFunctions.archiveExistingDBFile(context, DatabaseTables.tnDataName);

                    if (!result.getBoolean("ARCHIVE_SUCCESSFUL")) {
                        ErrorReporter.logErrorMessage(TAG, "Could not archive existing DB file with message: "
                                + result.getString("ARCHIVE_ERROR"), "");
                    } else {
                        clearLogs();
                    }

                    PreferenceStore.setArchivingInProgress(SdkState.getContext(), false);
                } else {
                    // Otherwise the tables are cleared, and a fresh connection row is written if
                    // none is left.
                    clearLogs();
                    checkConnectionInfo(System.currentTimeMillis(), false, false);
                }
            }
            targetId = aDeviceId;

        }

        return targetId;

    }

    static void initializeRunningInService(String aFleetkey, Application aContext) throws TUException {
        // In a service the SDK state is marked enabled, and validation runs with debugging on.
        runningInService = true;
        initializeInternal(aFleetkey, aContext, true, true);
    }

    /**
     * Returns true if a QOS accepted location is available
     * 
     * @return boolean. true if location is available or false if not available
     */
    static boolean isLocationAvailable() {
        // Needs platform location availability and a known latitude and longitude.
        boolean available = TUUtilityFunctions.checkLocationAvailability(SdkState.getContext());

        if (available) {
            if (LocationTracker.getLastKnownLatitude() == TUException.getDefaultErrorCode()
                    || LocationTracker.getLastKnownLongitude() == TUException.getDefaultErrorCode()) {
                available = false;

            }
        }
        if (!available) {
            ErrorReporter.logInfo(
                    TAG,
                    "Location issue! GPS connected:" + TUGooglePlayLocationServices.isConnected() + "Lat:"
                            + LocationTracker.getLastKnownLatitude() + " Long:"
                            + LocationTracker.getLastKnownLongitude());
        }

        return available;
    }

    /**
     * Used to determine if a test at given timestamp is not before the last connection.
     * 
     * @param passiveSeconds
     * @return boolean value true if test is not before a connection, false if it is
     */
    static boolean isTimeValid(long passiveSeconds) {
        boolean isTimeValid = true;
        Bundle lastRecord = ConnectionDbTable.getLastConnectionTimes();
        boolean success = lastRecord.getBoolean("SUCCESS");
        boolean error = lastRecord.getBoolean("ERROR");

        // Error occurred, ignore the passive QoS test
        if (!success) {
            // A failed read with no error counts as valid. A read error makes the time invalid.
            if (error) {
                isTimeValid = false;
            }

        } else {
            long lastSeconds = lastRecord.getLong("SCTS", -1);

            // A time before the last connection start is invalid. A missing start reads as -1.
            if (passiveSeconds < lastSeconds) {
                isTimeValid = false;
            }

        }
        return isTimeValid;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void setStopped(boolean aStopped) {
        stopped = aStopped;
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Called to start NAT functionality. Restarts the SDK if it is running; does nothing while the kill switch is
     * active.
     * 
     * @param startData
     *            value of true triggers an export instead of registering the receivers
     */
    protected static void start(boolean startData) throws TUException {

        // Does nothing while stopped is set or the clock is unstable. A running SDK is stopped
        // first, without a final passive test.
        if (!stopped && checkTimeStability()) {
            ErrorReporter.logInfo(TAG, "Attempting to start NAT");
            // The SDK is running, stop the SDK
            if (SdkState.isRunning()) {
                stop(false);
            }

            // With the kill switch on, nothing starts after that stop.
            if (!PreferenceStore.isKillSwitchActivated(SdkState.getContext())) {
                if (!SdkState.isReady()) {
                    // Register SDK to stop on background
                    TNAT_SDK_BackgroundCheck.register(SdkState.getApplication(), SdkState.getBackgroundCheck());
                }

                SdkState.setRunning(true);
                // The version is checked first, so a database reset is followed by a fresh device
                // row.
                updateAppVersionIfNeeded();

                insertDeviceInfoIfNeeded(TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()),
                        false);

                getDeviceId(SdkState.getContext(),
                        TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()));

                // The new configuration is in place before tests resume and read it.
                SdkState.setState(new NatConfigurationContainer());
                resumeQosTests();
                registerExportCompleteReceiver();
                // With startData, an export request using the short delay replaces the receiver
                // registration.
                if (startData) {
                    exportDb(false, true, false);
                }

                if (!startData) {
                    NatConfigurationContainer.getRefreshedUpdateManager(SdkState.getContext());

                    registerReceivers();
                    // With no connectivity at start, a connection row is written directly.
                    if (TUConnectionInformation.getConnectivityState(SdkState.getContext()) == TUConnectivityState.None) {

                        checkConnectionInfo(System.currentTimeMillis(), true, false);
                    }
                }

            }
        }
    }

    /**
     * Stop NAT functionality.
     */
    protected static void stop(boolean stopData) {
        // An uninitialized SDK returns silently.
        try {
            checkInitialized();
        } catch (Exception e) {
            return;
        }

        try {
            ErrorReporter.logInfo(TAG, "Attempting to stop NAT");
            // Running and isInitialized are cleared first, so the next connectivity broadcast
            // takes the first-run branch.
            SdkState.setRunning(false);
            isInitialized = false;

            setStopped(false);
            // Unregister system receivers:
            stopReceivers();

            resetCollectionTimer();

            cancelExportTimer();

            long currentTime = System.currentTimeMillis();
            AutomatedCollection.pauseQosTests();

            DatabaseUtils.getDatabase();
            int lastConnectionId = DatabaseUtils.endOpenConnection(TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTime));

            // A final OnStop passive test is inserted only when stopData is set.
            if (stopData) {
                AutomatedCollection.insertPassiveTest(currentTime, false, true, TNAT_SDK_TEST_TRIGGER_ENUM.OnStop,
                        true, lastConnectionId);
            }

            BatteryReceiver.unregister(SdkState.getContext());
            LocationTracker.removeLocationServices();
            PreferenceStore.setExportInProgress(SdkState.getContext(), false);
            NatConfigurationContainer.stopAutomaticRefresh();

        } catch (Exception e) {
            ErrorReporter.logWarning(TAG, "Error in stop(): ");
        }
    }

    /**
     * A failed deployment key check may be retried once a day.
     */
    private static boolean isTokenRetryDue(Context context) {
        long lastCheck = PreferenceStore.getLastDkCheckTime(context);
        // A last check time of 0 means no check was ever recorded. 86,400,000 ms is 24 hours.
        return lastCheck == 0L || System.currentTimeMillis() - lastCheck >= 86400000L;
    }

    static long getDeploymentKeyExpirationMillis(Context context) {
        // The expiry in seconds is converted to ms.
        return TURegistration.getDeploymentKeyExpirationTimeInSeconds(context) * 1000L;
    }

    private static void registerUpdateReceiver(Context context) {
        if (!updateReceiverRegistered) {
            IntentFilter filter = new IntentFilter(EventNames.getDkValidationComplete());
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter);
            updateReceiverRegistered = true;
        }
    }

    private static boolean isAppVersionIncreased(Context context) {
        // Compares the running SDK version with the version stored in preferences.
        return TUUtilityFunctions.versionStringIncreased(TNAT_SDK_SystemConfiguration.getSdkVersion(),
                PreferenceStore.getSdkVersion(context));
    }

    // ////////////////////////////////////////////////////////////////////////////////

    static class PassiveTestTask implements Runnable
    {
        private boolean doTp = false;
        private long timestamp = 0;
        private TNAT_SDK_TEST_TRIGGER_ENUM trigger;

        PassiveTestTask(boolean doTp, long timestamp, TNAT_SDK_TEST_TRIGGER_ENUM trigger)
        {
            this.doTp = doTp;
            this.timestamp = timestamp;
            this.trigger = trigger;
        }

        @Override
        public void run()
        {
            processConnection(doTp, timestamp, trigger);
        }

    }

}
