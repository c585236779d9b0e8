/*
 * Static helpers that read, write and remove String values in a single private SharedPreferences
 * file per app, along with the key-name constants stored in that file and a minimum API level
 * check. All three preference methods open the same file, named by
 * getConfigurationPreferenceFileName. Reads return null when there is no context or no entry.
 * Writes and removals commit synchronously and only log a low-level warning when the commit fails,
 * so callers get no failure signal.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

public class TUConfiguration {

    /**
     * Returned unchanged by getDefaultDeviceIDRefreshFrequency; no unit is applied here.
     */
    private static final long defaultDeviceIDRefreshFrequency = 1440L;
    /**
     * The string values, not the field names, are the keys written to disk, so changing a value
     * leaves entries saved under the old key unreachable.
     */
    public static final String sharedPreferenceGetDKFromKeyRetryAttempts = "GetDKFromKeyRetryAttempts", sharedPreferenceDeploymentKey = "DeploymentKey", sharedPreferenceGetDKExpirationTime = "GetDKExpirationTime", sharedPreferenceDeploymentKeyExpired = "GetDKExpired",
            sharedPreferenceDeviceID = "DeviceID", sharedPreferenceDeviceIDCreationDate = "DeviceCreationDate", sharedPreferencesDeviceIDRefreshFreq = "DeviceIDRefreshFreq",
            sharedPreferenceHasErrorInLogs = "GetHasErrorInLogs", sharedPreferenceDKValidationRetryAttempts = "DKRetryAttempts", sharedPreferenceAppSDKTargetVersion = "AppSDKTargetVersion",
            sharedPreferencesErrorBucket = "ErrorBucket_PREFERENCE", sharedPreferenceVersionNameAndCode = "VersionNameAndVersionCode",  sharedPreferenceSignatureKey = "LastSuccessfulDSCSignature";
    /**
     * Package-private, so these keys are used only by classes in com.pritavex.utilities.
     */
    static final String sharedPreferenceCurrentMonthlyCellUsageKey = "CurrentMonthlyCellUsage";
    static final String sharedPreferenceMonthlyCellQuotaStartTimeKey = "MonthlyCellQuotaStartTime";
    private static final String TAG = "TUConfiguration";
    /**
     * checkAPIVersionCompatibility compares this with Build.VERSION.SDK_INT, and level 17 itself
     * passes.
     */
    private static final int minimumAPIVersionSupported = 17; // 17 + 4.2.2
    /**
     * Appended to the package name, e.g. package "com.example.app" gives the file
     * "com.example.app:Configuration".
     */
    private static final String sharedPreferenceKey = ":Configuration";

    public static long getDefaultDeviceIDRefreshFrequency() {
        return defaultDeviceIDRefreshFrequency;
    }

    public static String getDeploymentKey(Context context) {
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeploymentKey);
    }

    public static String getConfigurationPreferenceFileName(Context context) {

        // an empty file name is returned when no context is available
        return context == null ? "" : context.getPackageName() + sharedPreferenceKey;

    }

    private static int getMinimumSupportedAPIVersion() {
        return minimumAPIVersionSupported;
    }

    /**
     * Returns null both for a null context and for an absent key, so callers cannot tell the two
     * apart.
     */
    public static String getValueFromPreferenceKey(Context context, String preferenceKey) {
        if (context != null) {
            return context.getSharedPreferences(TUConfiguration.getConfigurationPreferenceFileName(context), Context.MODE_PRIVATE).getString(preferenceKey, null);
        } else {
            return null;
        }
    }

    /**
     * Unlike the getter, this does not check context, so a null context throws a
     * NullPointerException; a null value, per SharedPreferences, acts as a removal of the key.
     */
    public static void setValueFromPreferenceKey(Context context, String preferenceKey, String value) {
        SharedPreferences preferences = context.getSharedPreferences(TUConfiguration.getConfigurationPreferenceFileName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString(preferenceKey, value);
        // commit() writes synchronously and returns false on failure; the failure is only logged
        // and is not reported to the caller.
        if (!preferenceEditor.commit())
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Could not commit preference: " + preferenceKey, null);
    }

    public static void removeValueFromPreferenceKey(Context context, String preferenceKey) {
        SharedPreferences preferences = context.getSharedPreferences(TUConfiguration.getConfigurationPreferenceFileName(context), Context.MODE_PRIVATE);
        // Checking contains() first avoids an editor and a disk commit when the key is already
        // absent.
        if (preferences.contains(preferenceKey)) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.remove(preferenceKey);
            if (!preferenceEditor.commit())
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Could not remove preference: " + preferenceKey, null);
        }
    }

    /**
     * True on API level 17 and above.
     */
    public static boolean checkAPIVersionCompatibility() {
        return (Build.VERSION.SDK_INT >= TUConfiguration.getMinimumSupportedAPIVersion());
    }
}
