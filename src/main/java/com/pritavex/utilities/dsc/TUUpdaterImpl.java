package com.pritavex.utilities.dsc;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updater implementation that manages getting the latest configuration
 * from the latest configuration persistence provider.
 *
 * @hide
 */
public class TUUpdaterImpl implements TUUpdater {
    /**
     * The TAG for Logging identification.
     */
    private static final String TAG = "TUUpdaterImpl";

    /**
     * Default CheckIP Flag.
     */
    private static final boolean DEFAULTCHECKIPFLAG = false;

    /**
     * The default CheckIP URL.
     */
    private static final String DEFAULTCHECKIPURL = "https://reporting-util.vendor.example/checkip.php";

    /**
     *  The default DSC url.
     */
    private static final String DEFAULTCONFIGLOOKUPURL = "https://config-cdn.vendor.example/config/configlookup";

    /**
     * The default Connection Change Reporting url in the case of corruption
     * that can not be determined from a saved configuration.
     */
    private static final String DEFAULTCONNECTIONREPORTINGURL = "https://api-gateway.vendor.example/prod/reportSecure";

    /**
     * The default Deployment Key Check Url in the case of corruption
     * that can not be determined from a saved configuration.
     */
    private static final String DEFAULTDEPLOYMNETKEYCHECKURL = "https://deploy-cdn.vendor.example/tokenCheck.php";

    /**
     * Default dailyErrorCount value.
     */
    private int DEFAULT_DAILY_ERROR_COUNT = 3;

    /**
     * Default DeviceID Refresh Frequency.
     */
    private long DEFAULT_UID_REFRESH_FREQUENCY = TUConfiguration.getDefaultDeviceIDRefreshFrequency();

    /**
     * Default Monthly Quota.
     */
    private long DEFAULTMONTHLYQUOTA = 3000000000L;

    /**
     * The default enable Connection Change Reporting flag in the case of corruption
     * that can not be determined from a saved configuration.
     */
    private static final boolean DEFAULTENABLECONNECTIONREPORTING = true;

    /**
     * Default Enable Populator Configuration value.
     */
    private static final boolean DEFAULTENABLEPOPULATOR = false;

    /**
     * Default Enable Id Reporting Configuration value.
     */
    private static final boolean DEFAULTENABLEIDREPORTING = false;

    /**
     * Export Log Server URL default.
     */
    private static final String DEFAULTEXPORTSERVERURL = "https://reporting2.vendor.example/upload.php";

    /**
     * The default Logging url in the case of corruption that can not be
     * determined from a saved configuration.
     */
    private static final String DEFAULTLOGGINGURL = "https://reporting2.vendor.example/upload.php";

    /**
     * Populator URL default.
     */
    private static final String DEFAULTPOPULATORURL = "https://populator.vendor.example/rest/augment/";

    /**
     * Deployment Key Registration URL.
     */
    private static final String DEFAULTREGISTRATIONURL = "https://deploy-cdn.vendor.example/register.php";

    /**
     * Configuration Persistence Provider reference.
     */
    private final ConfigurationPersistenceProvider configurationPersistenceProvider;

    /**
     * Constructor inaccessible outside of package.
     *
     * @param context application context.
     */
    TUUpdaterImpl(Context context) {
        // Each updater builds its own persistence provider from the given context, and every
        // getter reads through it.
        this.configurationPersistenceProvider = new CPPSharedPreferences(context);
    }

    /**
     * Get Latest Boolean Configuration with specified Key, if an exception
     * occurs or value doesn't exist, null is returned.
     *
     * @param key search key.
     *
     * @return Latest value associated with key or null if not present.
     */
    private Boolean getLatestConfigurationBooleanWithKey(String key) {
        // The whole stored configuration is fetched and parsed again on every call, so each getter
        // sees the latest saved values, but reading several settings costs one full JSON parse per
        // setting.
        String latestRawConfiguration = configurationPersistenceProvider.getLatestConfiguration("tut");
        // Null means no usable value. No stored configuration, an empty one, a missing key, and a
        // parse or type failure all end here, and callers map null to their default.
        Boolean returnValue = null;
        if (latestRawConfiguration != null && !latestRawConfiguration.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(latestRawConfiguration);
                if (jsonConfig.has(key)) {
                    // A value that is neither a boolean nor a "true"/"false" string throws
                    // JSONException, which is logged and leaves null.
                    returnValue = jsonConfig.getBoolean(key);
                }
            } catch (JSONException e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Problem pulling latest configuration boolean out of raw configuration", e);
            }
        }
        return returnValue;
    }

    /**
     * Get Latest Integer Configuration with specified Key, if
     * an exception occurs or value doesn't exist, min integer is returned.
     *
     * @param key search key.
     *
     * @return Latest value associated with key or min value if not present.
     */
    private int getLatestConfigurationIntWithKey(String key) {
        String latestRawConfiguration = configurationPersistenceProvider.getLatestConfiguration("tut");
        // Integer.MIN_VALUE marks "not found", and callers compare against it, so a stored value
        // of exactly -2147483648 is treated as absent and replaced by the default.
        int returnValue = Integer.MIN_VALUE;
        if (latestRawConfiguration != null && !latestRawConfiguration.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(latestRawConfiguration);
                if (jsonConfig.has(key)) {
                    // Fractional numbers are truncated by getInt; a value that cannot be read as a
                    // number throws and keeps the sentinel.
                    returnValue = jsonConfig.getInt(key);
                }
            } catch (JSONException e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Problem pulling latest configuration long out of raw configuration", e);
            }
        }
        return returnValue;
    }

    /**
     * Get Latest Long Configuration with specified Key, if
     * an exception occurs or value doesn't exist, min integer is returned.
     *
     * @param key search key.
     *
     * @return Latest value associated with key or min value if not present.
     */
    private long getLatestConfigurationLongWithKey(String key) {
        String latestRawConfiguration = configurationPersistenceProvider.getLatestConfiguration("tut");
        // The sentinel here is Integer.MIN_VALUE widened to long, matching what the long getters
        // compare against; changing one without the other would let a missing key come back as
        // -2147483648 instead of the default.
        long returnValue = Integer.MIN_VALUE;
        if (latestRawConfiguration != null && !latestRawConfiguration.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(latestRawConfiguration);
                if (jsonConfig.has(key)) {
                    // Same rules as the int reader: a value that cannot be read as a number
                    // throws, is logged, and keeps the sentinel.
                    returnValue = jsonConfig.getLong(key);
                }
            } catch (JSONException e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Problem pulling latest configuration long out of raw configuration", e);
            }
        }
        return returnValue;
    }

    /**
     * Get Latest String Configuration with specified Key, if
     * an exception occurs or value doesn't exist, empty string is returned.
     *
     * @param key search key.
     *
     * @return Latest value associated with key or Empty string if not present.
     */
    private String getLatestConfigurationStringWithKey(String key) {
        String latestRawConfiguration = configurationPersistenceProvider.getLatestConfiguration("tut");
        // An empty string, never null, stands for "not found"; callers also treat a stored empty
        // string as missing and fall back to their default URL.
        String returnValue = "";
        if (latestRawConfiguration != null && !latestRawConfiguration.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(latestRawConfiguration);
                if (jsonConfig.has(key)) {
                    returnValue = jsonConfig.getString(key);
                }
            } catch (JSONException e) {
                TULog.utilitiesLog(
                        TUBaseLogCode.WARNING.high,
                        TAG,
                        "Problem pulling latest configuration string out of raw configuration, likely caused by no input for this field in the DSC.",
                        e);
            }
        }
        return returnValue;
    }

    @Override
    public boolean getLatestCheckIPFlag() {
        Boolean checkIP = getLatestConfigurationBooleanWithKey("tutCheckIP");
        return (checkIP == null) ? DEFAULTCHECKIPFLAG : checkIP;
    }

    @Override
    public String getLatestCheckIPUrl() {
        String checkIPURL = getLatestConfigurationStringWithKey("tutCheckIPUrl");
        return (checkIPURL == null || checkIPURL.isEmpty()) ? DEFAULTCHECKIPURL : checkIPURL;
    }

    @Override
    public String getLatestConnectionChangeReportingUrl() {
        String connectionReportingURL = getLatestConfigurationStringWithKey("tutConnectionChangeReportingUrl");
        return (connectionReportingURL == null || connectionReportingURL.isEmpty()) ? DEFAULTCONNECTIONREPORTINGURL : connectionReportingURL;
    }

    @Override
    public String getLatestDSCUrl() {
        // The lookup URL is fixed and never read from the stored configuration, so a saved
        // configuration cannot change where configuration is looked up.
        return DEFAULTCONFIGLOOKUPURL;
    }

    @Override
    public String getLatestDeploymentCheckUrl() {
        String deploymentKeyCheckUrl = getLatestConfigurationStringWithKey("tutDeploymentCheckUrl");
        return (deploymentKeyCheckUrl == null || deploymentKeyCheckUrl.isEmpty()) ? DEFAULTDEPLOYMNETKEYCHECKURL : deploymentKeyCheckUrl;
    }

    @Override
    public long getLatestDeviceIDRefreshInterval() {
        long latestIdRefreshIntervalConfig = getLatestConfigurationLongWithKey("tutUIDRefreshFrequency");
        // The fallback comes from TUConfiguration, read once when this updater is constructed, not
        // on each call.
        return (latestIdRefreshIntervalConfig == Integer.MIN_VALUE) ? DEFAULT_UID_REFRESH_FREQUENCY : latestIdRefreshIntervalConfig;
    }

    @Override
    public boolean getLatestEnablePopulator() {
        Boolean enablePopulator = getLatestConfigurationBooleanWithKey("tutEnablePopulator");
        return (enablePopulator == null) ? DEFAULTENABLEPOPULATOR : enablePopulator;
    }

    @Override
    public String getLatestExportLogServerUrl() {
        String exportLogServerUrl = getLatestConfigurationStringWithKey("tutExportLogServerUrl");
        return (exportLogServerUrl == null || exportLogServerUrl.isEmpty()) ? DEFAULTEXPORTSERVERURL : exportLogServerUrl;
    }
    @Override
    public boolean getLatestIdReporting() {
        Boolean idReporting = getLatestConfigurationBooleanWithKey("tutIdReporting");
        return (idReporting == null) ? DEFAULTENABLEIDREPORTING : idReporting;
    }

    @Override
    public String getLatestLogDefaultLoggingUrl() {
        String loggingURL = getLatestConfigurationStringWithKey("tutLogDefaultLoggingUrl");
        return (loggingURL == null || loggingURL.isEmpty()) ? DEFAULTLOGGINGURL : loggingURL;
    }

    @Override
    public boolean getLatestOnConnectionChangeReporting() {
        Boolean connectionReportingConfig = getLatestConfigurationBooleanWithKey("tutOnConnectionChangeReporting");
        return (connectionReportingConfig == null) ?  DEFAULTENABLECONNECTIONREPORTING : connectionReportingConfig;
    }

    @Override
    public String getLatestPopulatorUrl() {
        String populatorUrl = getLatestConfigurationStringWithKey("tutPopulatorUrl");
        return (populatorUrl == null || populatorUrl.isEmpty()) ? DEFAULTPOPULATORURL : populatorUrl;
    }

    @Override
    public String getLatestRegistrationUrl() {
        String registerUrl = getLatestConfigurationStringWithKey("tutRegistrationUrl");
        return (registerUrl == null || registerUrl.isEmpty()) ? DEFAULTREGISTRATIONURL : registerUrl;
    }

    @Override
    public int getMaxDailyErrors() {
        int latestDailyErrorCount = getLatestConfigurationIntWithKey("tutMaxDailyErrors");
        // The default of 3 applies only when the key is missing or unreadable; a stored 0 or
        // negative value is returned as is.
        return (latestDailyErrorCount ==  Integer.MIN_VALUE) ? DEFAULT_DAILY_ERROR_COUNT : latestDailyErrorCount;
    }

    @Override
    public long getMobileMonthlyQuota() {
        long monthlyQuota = getLatestConfigurationLongWithKey("tutMonthlyCellularQuota");
        // The default 3000000000 exceeds the int range of 2147483647, so the quota must stay a
        // long end to end; a stored 0 is returned, not replaced.
        return (monthlyQuota == Integer.MIN_VALUE) ? DEFAULTMONTHLYQUOTA : monthlyQuota;
    }
}
