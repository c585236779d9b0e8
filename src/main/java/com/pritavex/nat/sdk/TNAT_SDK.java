package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.sdk.framework.TutelaSDKService;
import com.pritavex.sdk.framework.extended.TutelaSDKConfig;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.SdkSettings;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TURegistration;

/**
 * The SDK's public class: a host app calls these static members, each handing on to the class
 * that holds the work.
 */
public class TNAT_SDK {

    /**
     * The location request priorities. The configuration selects one by its 1-based index, so the
     * order stays.
     */
    public enum TTNATLocationRequestType {
        PRIORITY_BALANCED_POWER_ACCURACY, PRIORITY_HIGH_ACCURACY, PRIORITY_LOW_POWER
    }

    public static boolean isRunning() {
        return SdkState.isRunning();
    }

    public static boolean isInitialized() {
        return SdkState.isInitialized();
    }

    public static void stop() throws TUException {
        AutomatedCollection.fullStop();
    }

    public static int getDefaultErrorCode() {
        return TUException.getDefaultErrorCode();
    }

    public static int getDefaultTestNotPerformedCode() {
        return TUException.getDefaultTestNotPerformedCode();
    }

    public static String getInitializationCompleteAction() {
        return NatSdkConstants.getInitCompleteTag();
    }

    public static String getInitializationComplete_SuccessExtra() {
        return NatSdkConstants.getInitSuccessTag();
    }

    public static String getIncomingDSC_Extra() {
        return NatSdkConstants.getInitIncomingDscTag();
    }

    /**
     * Validates the deployment key, then sets the SDK up; the result arrives as the
     * initialization broadcast.
     */
    public static void initialize(String deploymentKey, Application application) throws TUException {
        AutomatedCollection.initialize(deploymentKey, application);
    }

    /**
     * As initialize, for a host running the SDK in a service: it does not stop in the background.
     */
    public static void initializeRunningInService(String deploymentKey, Application application) throws TUException {
        AutomatedCollection.initializeRunningInService(deploymentKey, application);
    }

    /**
     * Initializes the way the config's init mode says: plainly, or in TutelaSDKService.
     */
    public static void initialize(String deploymentKey, Application application, TutelaSDKConfig config)
            throws TUException {
        if (config == null) {
            throw new TUException(TUException.ConfigMissingException);
        }
        if (config.isBackgroundService() || config.isForegroundService()) {
            TutelaSDKService.start(application, deploymentKey, config);
        } else {
            initialize(deploymentKey, application);
        }
    }

    /**
     * Registers the device with an API key and the config's referrer; a received deployment key
     * then initializes as the config says.
     */
    public static void registerWithApiKey(String apiKey, Application application, TutelaSDKConfig config)
            throws TUException {
        listenForDeploymentKey(application, config);
        TURegistration.registerDevicesWithAPIKey(application, apiKey, config.getReferrer(), false);
    }

    public static void registerWithRegistrationId(String registrationId, Application application,
            TutelaSDKConfig config) throws TUException {
        listenForDeploymentKey(application, config);
        TURegistration.registerDevicesWithRegistrationID(application, registrationId, false);
    }

    private static void listenForDeploymentKey(final Application application, final TutelaSDKConfig config)
            throws TUException {
        if (config == null) {
            throw new TUException(TUException.ConfigMissingException);
        }
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(application);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                manager.unregisterReceiver(this);
                SdkSettings settings = (SdkSettings) intent.getSerializableExtra(EventNames.getDeploymentKeySuccess());
                if (settings != null && settings.getValidationResult()) {
                    try {
                        initialize(settings.getDeploymentKey(), application, config);
                    } catch (TUException e) {
                        ErrorReporter.logErrorException("TNAT_SDK", e.getMessage(), e);
                    }
                }
            }
        }, new IntentFilter(EventNames.getDeploymentKeyCallbackReceived()));
    }

    /**
     * Starts collection once the SDK is initialized.
     */
    public static void start() throws TUException {
        AutomatedCollection.checkInitialized();
        AutomatedCollection.start(true);
    }

    /**
     * Exports the database now; true when the export was started or queued.
     */
    public static boolean exportDatabase() {
        return AutomatedCollection.exportDb(true, false, false);
    }

    public static void getDeviceInfo(DeviceInfoCallback callback, TTObjectFieldFlags... flags) throws TUException {
        AutomatedCollection.registerLocationListener(callback, flags);
    }

    public static NetworkQualityResults getNetworkQualityResults() {
        return new NetworkQualityResults();
    }

    public static String[][] getDeviceData() throws TUException {
        return DatabaseRetrieval.getDeviceDataAsStringArray();
    }

    public static String[][] getConnectionData() throws TUException {
        return DatabaseRetrieval.getConnectionDataAsStringArray();
    }

    public static String[][] getQoSData() throws TUException {
        return DatabaseRetrieval.getQoSDataAsStringArray();
    }

    public static String[][] getWifiVisibilityData() throws TUException {
        return DatabaseRetrieval.getWifiVisibilityDataAsStringArray();
    }

    public static String[][] getApplicationDataUsageData() throws TUException {
        return DatabaseRetrieval.getApplicationDataUsageAsStringArray();
    }

    public static String getQoSTestAction() {
        return NatSdkConstants.getQoSTPActionTag();
    }

    public static String getDSCProcessedAction() {
        return NatSdkConstants.getDscProcessedTag();
    }
}
