/*
 * Collects a snapshot of connection, cellular, device, Wi-Fi and location values for the requested
 * field groups, all inside the constructor on the calling thread, and then passes itself to the
 * callback before the constructor returns. Each group is filled in its own try, so one failing
 * group is logged and leaves the others intact. The filled object is read through its getters or
 * flattened by getJsonEncoding, which writes defaults as JSON null.
 */
package com.pritavex.utilities.tuobject;

import android.content.Context;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the requested groups from the utilities, then hands itself to the callback. Fields of
 * groups not requested, or that failed, keep null or the default error code. City, region,
 * country and mail code are never filled.
 */
public class TUObject implements TUObjectInterface {
    private static final String TAG = "TUObject";
    /**
     * Strings stay null until their group fills them, which is how getJsonEncoding recognises them
     * as unset.
     */
    private String connection = null, ip = null, bssid = null, ssid = null, provider = null, technology = null;
    private String manufacturer = null, model = null, os = null, language = null;
    private String city = null, region = null, country = null, mailCode = null;
    /**
     * Numbers start at the default error code, the marker getJsonEncoding compares against to emit
     * null.
     */
    private int cid = TUException.getDefaultErrorCode(), lac = TUException.getDefaultErrorCode(), mcc = TUException.getDefaultErrorCode(), mnc = TUException.getDefaultErrorCode();
    private double altitude = TUException.getDefaultErrorCode(), verticalAccuracy = TUException.getDefaultErrorCode(), latitude = TUException.getDefaultErrorCode(), longitude = TUException.getDefaultErrorCode(), horizontalAccuracy = TUException.getDefaultErrorCode();

    public TUObject(Context context, TUObjectCallback callback, TUObjectFieldFlags... fieldFlags) {
        // Flags are handled in the given order; a repeated flag fills its group again and an empty
        // list leaves every field at its default.
        for (TUObjectFieldFlags flag : fieldFlags) {
            try {
                switch (flag) {
                    // A throw part way leaves earlier assignments in place: if getCurrentMCCandMNC
                    // fails, cid and lac are set while mcc, mnc, provider and technology keep
                    // their defaults.
                    case TUObjectCellular:
                        cid = TUConnectionInformation.getDeviceCellId(context);
                        lac = TUConnectionInformation.getDeviceLac(context);
                        // Index 0 is read as the MCC and 1 as the MNC; an array shorter than two
                        // throws and is caught below.
                        int[] mccMnc = TUConnectionInformation.getCurrentMCCandMNC(context);
                        mcc = mccMnc[0];
                        mnc = mccMnc[1];
                        provider = TUConnectionInformation.getCurrentServiceProvider(context);
                        // The technology's NETWORK_TYPE value is reduced to a generation label, so
                        // IWLAN or UNKNOWN gives null.
                        technology = getGeneration(TUConnectionInformation.getMobileTechnology(context).getRepNumber());
                        break;
                    case TUObjectConnection:
                        // Stores the enum constant's name, such as Wifi or MobileRoaming.
                        connection = TUConnectionInformation.getConnectivityState(context).name();
                        ip = TUConnectionInformation.getPublicIpAddress();
                        break;
                    case TUObjectDevice:
                        manufacturer = TUDeviceInfo.getDeviceManufacturer();
                        model = TUDeviceInfo.getDeviceModel();
                        os = TUDeviceInfo.getDeviceOperatingSystem();
                        language = TUDeviceInfo.getDeviceLanguage();
                        break;
                    case TUObjectLocation:
                        latitude = TUGooglePlayLocationServices.getLastKnownLatitude();
                        longitude = TUGooglePlayLocationServices.getLastKnownLongitude();
                        altitude = TUGooglePlayLocationServices.getLastKnownAltitude();
                        horizontalAccuracy = TUGooglePlayLocationServices.getLastKnownHorizontalAccuracy();
                        verticalAccuracy = TUGooglePlayLocationServices.getLastKnownVerticalAccuracy();
                        break;
                    case TUObjectWiFi:
                        ssid = TUConnectionInformation.getDeviceSsid(context);
                        bssid = TUConnectionInformation.getDeviceBssid(context);
                        break;
                }
            } catch (Exception e) {
                // A null flag also ends here, since switching on null throws, and is logged as
                // Failed to fill null.
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Failed to fill " + flag, e);
            }
        }
        // Runs before the constructor returns, so the callback gets a fully filled object while
        // the caller's new expression has not yet produced it.
        callback.preparedTutelaObject(this);
    }

    /**
     * "2G", "3G" or "4G" for a TelephonyManager network type; null when it is none of these.
     */
    private static String getGeneration(int networkType) {
        // LTE maps to 4G, HSPAP to 3G and GSM to 2G; any value not listed, including IWLAN and
        // UNKNOWN, falls to default.
        switch (networkType) {
            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
            case android.telephony.TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
            case android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return null;
        }
    }

    @Override
    public String getMailCode() {
        return mailCode;
    }

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public String getTechnology() {
        return technology;
    }

    @Override
    public int getMnc() {
        return mnc;
    }

    @Override
    public int getMcc() {
        return mcc;
    }

    @Override
    public int getLac() {
        return lac;
    }

    @Override
    public int getCid() {
        return cid;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getOs() {
        return os;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public double getLatitude() {
        // The default error code when TUObjectLocation was not requested or its lookup failed.
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    @Override
    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getIp() {
        return ip;
    }

    /**
     * One flat object; unset values are JSON null.
     */
    @Override
    public JSONObject getJsonEncoding() {
        JSONObject obj = new JSONObject();
        // Keys and values alternate, each key directly before its value, and int and double fields
        // are boxed here. A new field needs both entries, as an odd length would make pairs[i + 1]
        // throw outside the try.
        Object[] pairs = {"connection", connection, "ip", ip, "bssid", bssid, "ssid", ssid, "cid", cid, "lac", lac, "mcc", mcc, "mnc", mnc,
                "provider", provider, "technology", technology, "manufacturer", manufacturer, "model", model, "os", os, "language", language,
                "latitude", latitude, "longitude", longitude, "altitude", altitude, "horizontalAccuracy", horizontalAccuracy, "verticalAccuracy", verticalAccuracy,
                "city", city, "region", region, "country", country, "mailCode", mailCode};
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // Numbers are compared as doubles so int and double fields share the check; any value
            // equal to the default error code, even one truly measured, is written as null.
            boolean unset = value == null || (value instanceof Number && ((Number) value).doubleValue() == TUException.getDefaultErrorCode());
            try {
                // JSONObject.put rejects NaN and infinite doubles with a JSONException, so such a
                // value leaves its key out of the result instead of setting it to null.
                obj.put((String) pairs[i], unset ? JSONObject.NULL : value);
            } catch (JSONException e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Failed to encode " + pairs[i], e);
            }
        }
        return obj;
    }
}
