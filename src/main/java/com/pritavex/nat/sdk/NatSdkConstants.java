/*
 * Holds package-wide constants and defaults for the SDK: fixed flags, limits, timings and sizes, a
 * set of mutable static defaults, QoS profile minimums copied from TTQoSSDK, and log tags reached
 * through getters. Fields without final are shared mutable state, so a write to any of them is
 * seen by every reader in the process.
 */
package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.qos.sdk.TTQoSTestSize;

import java.util.ArrayList;

class NatSdkConstants {

    static final boolean FLAG_A = false;

    static final boolean FLAG_B = false;

    static final boolean FLAG_C = true;

    public final static boolean FLAG_D = true;

    /**
     * 24 hours times 60 minutes gives 1440.
     */
    static final int MINUTES_PER_DAY = 1440;

    static final boolean FLAG_F = true;

    static final boolean FLAG_G = false;

    static final boolean FLAG_H = true;

    static final boolean FLAG_I = false;

    static final boolean FLAG_J = true;

    public static boolean defaultQoSTestOnLocationChange = true;

    static boolean defaultExportingOnCellular = true;

    static boolean defaultExportingOnWifi = true;

    static boolean defaultDynamicConfigurationEnabled = true;

    static boolean defaultCollectingAppDataUsage = true;

    static boolean defaultPassiveModeEnabled = false;

    static boolean defaultAutomaticRefreshEnabled = false;

    static long defaultUpdateFrequency = 0;

    /**
     * This is a boxed Boolean, unlike the other flags, so it can hold null, and unboxing a null
     * would throw NullPointerException.
     */
    static Boolean defaultExportingErrorLogsWithData = false;

    static final int SAMPLE_COUNT = 30;

    static final int SMALL_COUNT = 5;

    static final int MEDIUM_COUNT = 10;

    static final int RETRY_LIMIT = 300;

    static final int RETRY_DELAY_SECONDS = 30;

    static final int TIMEOUT_SECONDS = 120;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, computed in int and then widened to long.
     */
    static final long MAX_FILE_BYTES = 5 * 1024 * 1024;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    static final long MAX_CACHE_BYTES = 8 * 1024 * 1024;

    static final int INTERVAL_SECONDS = 60;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, formed in int and within range before it is widened to
     * long.
     */
    static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * WEIGHT_A and WEIGHT_B add up to 1.0.
     */
    static final double WEIGHT_A = 0.5;

    static final double WEIGHT_B = 0.5;

    public static final int MIN_SAMPLES = 20;

    static final int MIN_COUNT = 0;

    static final int LEVEL_A = 1;

    static final int LEVEL_B = 1;

    static final TNAT_SDK.TTNATLocationRequestType LOCATION_REQUEST_TYPE =
            TNAT_SDK.TTNATLocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;

    private static final double DECAY_FACTOR = 0.9;

    /**
     * These raw ArrayList instances are created once and shared, so adding to one changes the
     * default for every user of the field.
     */
    static ArrayList defaultNetworkTestFilter = new ArrayList();

    static ArrayList defaultLocationFilter = new ArrayList();

    static long defaultMinPassiveTestDelta = 0;

    static long defaultMinResponseTestDelta = 0;

    static long defaultMinThroughputTestDelta = 0;

    //For QoS Profiles
    static TTQoSTestSize.TestSize throughputTestSize = TTQoSSDK.getThroughputTestSize();
    /**
     * These values are read from TTQoSSDK once, when this class is initialized, and later changes
     * inside TTQoSSDK are not picked up here.
     */
    static Integer minPackets =  TTQoSSDK.getMinimumNumberOfPackets();
    static Integer minResponsePacketSize = TTQoSSDK.getMinimumServerResponseTestPacketSize();
    static Integer minResponseTimeout = TTQoSSDK.getMinimumServerResponseTimeOut();
    static Integer minDownloadTimeout = TTQoSSDK.getMinimumThroughputTestDownloadTimeout();
    static Integer minUploadTimeout = TTQoSSDK.getMinimumThroughputTestUploadTimeout();
    static Integer defaultPacketDelay = TTQoSSDK.getDefaultServerResponsePacketDelay();

    static int defaultNumberOfApplicationsToTrack = 10;

    static boolean defaultIncludeSystemApps = false;

    static ArrayList defaultSystemAppsToInclude = new ArrayList();

    /**
     * DECAY_FACTOR is private, and this getter is the only way to read it.
     */
    static double getDecayFactor() {
        return DECAY_FACTOR;
    }

    /**
     * The tag strings are private and exposed only through the getters below.
     */
    private static final String INIT_SUCCESS_TAG = "TNAT: INITIALIZATION_SUCCESS";

    private static final String INIT_INCOMING_DSC_TAG = "TNAT: INITIALIZATION_INCOMING_DSC";

    private static final String INIT_COMPLETE_TAG = "TNAT: INITIALIZATION_COMPLETE";

    private static final String QOSTP_ACTION_TAG = "TNAT: QoSTP_Action";

    private static final String DSC_PROCESSED_TAG = "TNAT: DSC_PROCESSED_Action";

    private static final String DSC_NEW_EXTRA_TAG = "TNAT: DSC_IS_NEW_EXTRA";

    static String getInitSuccessTag() {
        return INIT_SUCCESS_TAG;
    }

    static String getInitIncomingDscTag() {
        return INIT_INCOMING_DSC_TAG;
    }

    static String getInitCompleteTag() {
        return INIT_COMPLETE_TAG;
    }

    static String getQoSTPActionTag() {
        return QOSTP_ACTION_TAG;
    }

    static String getDscProcessedTag() {
        return DSC_PROCESSED_TAG;
    }

    static String getDscNewExtraTag() {
        return DSC_NEW_EXTRA_TAG;
    }
}
