/*
 * Keeps one fixed snapshot of device identifiers and logger settings and converts it to and from
 * JSON. The package constructor fills it from TUDeviceInfo and a TULoggerConfig. toStringJSON
 * writes the nine fields under fixed keys, and getFromJSON reads those keys back into a new
 * instance. equals and hashCode both work on the toString text, so two instances match exactly
 * when every field matches, nulls included.
 */
package com.pritavex.utilities.logger;

import android.content.Context;

import com.pritavex.utilities.deviceinformation.TUDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInformation {

    private static final String TAG = "DeviceInformation";
    private final String deviceId;
    private final String deviceManufacturer;
    private final String deviceModel;
    private final String deviceOperatingSystem;
    private final String deviceBuildNumber;
    private final String deploymentKey;
    private final String sdkVersion;
    private final String dbVersion;
    private final String gps_version;

    /**
     * All-null instance; within this class only getFromJSON uses it, as its fallback when the JSON
     * text can't be parsed.
     */
    private DeviceInformation() {
        this.deviceId = null;
        this.deviceManufacturer = null;
        this.deviceModel = null;
        this.deviceOperatingSystem = null;
        this.deviceBuildNumber = null;
        this.deploymentKey = null;
        this.sdkVersion = null;
        this.dbVersion = null;
        this.gps_version = null;
    }

    /**
     * Device fields come from TUDeviceInfo, using the config's context for the device id; the
     * deployment key and version fields are copied from the config, so the config must be
     * non-null.
     */
    DeviceInformation(final TULoggerConfig loggerConfig) {
        final Context context = loggerConfig.getContext();
        this.deviceId = TUDeviceInfo.getDeviceId(context);
        this.deviceManufacturer = TUDeviceInfo.getDeviceManufacturer();
        this.deviceModel = TUDeviceInfo
                .getDeviceModel();
        this.deviceOperatingSystem = TUDeviceInfo.getDeviceOperatingSystem();
        this.deviceBuildNumber = TUDeviceInfo.getBuildNumber();
        this.deploymentKey = loggerConfig.getDeploymentKey();
        this.sdkVersion = loggerConfig.getSdkVer();
        this.dbVersion = loggerConfig.getDbVer();
        this.gps_version = loggerConfig.getGPSVersion();
    }

    /**
     * Stores every argument as given, nulls included; getFromJSON is its only caller.
     */
    private DeviceInformation(final String deviceId, final String deviceManufacturer,
                              final String deviceModel, final String deviceOperatingSystem, final String deviceBuildNumber,
                              final String deploymentKey, final String sdkVersion, final String dbVersion,
                              final String gps_version) {
        this.deviceId = deviceId;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceOperatingSystem = deviceOperatingSystem;
        this.deviceBuildNumber = deviceBuildNumber;
        this.deploymentKey = deploymentKey;
        this.sdkVersion = sdkVersion;
        this.dbVersion = dbVersion;
        this.gps_version = gps_version;
    }

    /**
     * Malformed text makes the JSONObject constructor throw JSONException; the warning is logged
     * and the all-null instance is returned in place of null.
     */
    static DeviceInformation getFromJSON(final String jsonDeviceInformation) {
        DeviceInformation di;
        try {
            final JSONObject object = new JSONObject(jsonDeviceInformation);

            // JSONObject.put drops a key whose value is null, so a missing key is read back as
            // null and the other fields are kept.
            final String deviceId = object.optString("deviceId", null);
            final String deviceManufacturer = object.optString("deviceManufacturer", null);
            final String deviceModel = object.optString("deviceModel", null);
            final String deviceOperatingSystem = object
                    .optString("deviceOperatingSystem", null);
            final String deviceBuildNumber = object.optString("deviceBuildNumber", null);
            final String deploymentKey = object.optString("deploymentKey", null);
            final String sdkVersion = object.optString("sdkVersion", null);
            final String dbVersion = object.optString("dbVersion", null);
            // The key is gpsVersion rather than the field name, matching what toStringJSON writes.
            final String gps_version = object.optString("gpsVersion", null);

            di = new DeviceInformation(deviceId, deviceManufacturer, deviceModel,
                    deviceOperatingSystem, deviceBuildNumber, deploymentKey, sdkVersion, dbVersion,
                    gps_version);
        } catch (final JSONException e) {
            final String msg = "Error during converting JSON to Strings: " + e.getMessage();
            // TULog.utilitiesLog records this only when a logger named TNATLogs is registered.
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, msg, e);
            di = new DeviceInformation();
        }
        return di;
    }

    @Override
    public boolean equals(final Object o) {
        boolean retval = false;
        if (null != o && o instanceof DeviceInformation) {
            final DeviceInformation toMatch = (DeviceInformation) o;
            // Comparing the full text means, for example, that two instances differing only in
            // deploymentKey are unequal, while two all-null instances are equal.
            final String jsonToMatch = toMatch.toString();
            final String json = this.toString();
            retval = json.equals(jsonToMatch);
        }
        return retval;
    }

    public final String getDeploymentKey() {
        return deploymentKey;
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so equal instances always share a hash code.
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        // getFromJSON expects the bare text from toStringJSON, not this prefixed form.
        return "DI: [" + toStringJSON() + "]";
    }

    String toStringJSON() {
        // Keys written here must stay in step with those read in getFromJSON, since a key absent
        // from the text reads back as null.
        final JSONObject object = new JSONObject();

        try {
            object.put("deviceId", deviceId);
            object.put("deviceManufacturer", deviceManufacturer);
            object.put("deviceModel", deviceModel);
            object.put("deviceOperatingSystem", deviceOperatingSystem);
            object.put("deviceBuildNumber", deviceBuildNumber);
            object.put("deploymentKey", deploymentKey);
            object.put("sdkVersion", sdkVersion);
            object.put("dbVersion", dbVersion);
            object.put("gpsVersion", gps_version);
        } catch (final JSONException e) {
            final String msg = "Error during converting JSON to Strings: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, msg, e);
        }
        return object.toString();
    }

}
