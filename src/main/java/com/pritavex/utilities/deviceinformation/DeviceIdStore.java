package com.pritavex.utilities.deviceinformation;

import android.content.Context;

import com.pritavex.utilities.EncryptionUtils;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.security.SecureRandom;

/**
 * Reads and writes the device ID, its creation time and refresh settings through TUConfiguration
 * preferences.
 */
public class DeviceIdStore {

    private static final String TAG = "TUDeviceID";

    /**
     * Generate a device ID for the device.
     * @return the new device ID
     */

    static String generateDeviceId() {
        SecureRandom sr = new SecureRandom();
        return EncryptionUtils.generateHexToken(64, sr);
    }

    /**
     * Get the creation date of the device ID from preferences
     * @return Creation date of the device ID from preferences, or 0 if none is stored
     */
    static long getDeviceCreationDate(Context context) {
        // Stays 0 when the key is missing or the value is not a number; getDeviceId treats 0 as no
        // ID yet.
        long time = 0;
        try {
            String strTime = TUConfiguration.getValueFromPreferenceKey(context, "DeviceCreationDate");
            if (strTime != null) {
                time = Long.parseLong(strTime);
            }
        } catch (Exception e) {
        }
        return time;
    }

    /**
     * Get the time interval to refresh the Device.
     * @return The time interval to refresh the Device
     */
    static long getRefreshInterval(Context context) {
        // The interval is in minutes, as getDeviceId converts it. Any failure reaching the updater
        // falls back to the configured default.
        long timeInterval;
        try {
            timeInterval = TUUpdaterFactory.getATuUpdater(context).getLatestDeviceIDRefreshInterval();
        } catch (Exception e) {
            timeInterval = TUConfiguration.getDefaultDeviceIDRefreshFrequency();
        }
        return timeInterval;
    }

    /**
     * @return the Stored Device ID from preferences
     */
    public static String getStoredDeviceId(Context context) {
        String deviceId = null;
        try {
            deviceId = TUConfiguration.getValueFromPreferenceKey(context, "DeviceID");
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Could not retrieve device ID from pref: " + e.getMessage(), e);
        }
        return deviceId;
    }

    /**
     * Saves the Device ID in preferences
     * @return returns true if no exception occurs and false if an exception occurs.
     */

    public static boolean storeDeviceId(Context context, String deviceId) {
        // Store methods report failure only through their return value; nothing is logged.
        try {
            TUConfiguration.setValueFromPreferenceKey(context, "DeviceID", deviceId);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Saves the creation date of the DeviceID preferences
     *
     * @return returns true if no exception occurs and false if an exception occurs.
     */
    public static boolean storeCreationDate(Context context, long creationDate){
        try {
            // Stored as decimal text of epoch milliseconds, which getDeviceCreationDate parses
            // back with Long.parseLong.
            TUConfiguration.setValueFromPreferenceKey(context, "DeviceCreationDate", String.valueOf(creationDate));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Saves the Device ID Refresh Frequency  in preferences.
     * @return returns true if no exception occurs and false if an exception occurs.
     */

    public static boolean storeRefreshFrequency(Context context, long refreshInterval){
        try {
            TUConfiguration.setValueFromPreferenceKey(context, "DeviceIDRefreshFreq", String.valueOf(refreshInterval));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
