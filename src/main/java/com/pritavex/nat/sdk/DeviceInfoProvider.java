/*
 * Declares the read-only view of a device snapshot: one getter for each connection, cellular,
 * WiFi, device and location value, plus getJsonEncoding for the nested JSON form. DeviceInfo
 * implements it, while its setters stay outside this interface.
 */
package com.pritavex.nat.sdk;

import org.json.JSONObject;

public interface DeviceInfoProvider
{

    public abstract double getAltitude();

    public abstract String getBssid();

    public abstract int getCid();

    public abstract String getCity();

    public abstract String getConnection();

    public abstract String getCountry();

    public abstract double getHorizontalAccuracy();

    public abstract String getIp();

    public abstract JSONObject getJsonEncoding();

    public abstract int getLac();

    public abstract String getLanguage();

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract String getMailCode();

    public abstract String getManufacturer();

    public abstract int getMcc();

    public abstract int getMnc();

    public abstract String getModel();

    public abstract String getOs();

    public abstract String getProvider();

    public abstract String getRegion();

    public abstract String getSsid();

    public abstract String getTechnology();

    public abstract double getVerticalAccuracy();

}
