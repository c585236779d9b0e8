package com.pritavex.utilities.tuobject;

import org.json.JSONObject;

/**
 * This interface represents a TUObject. Used to encapsulate methods for retrieving this data.
 */
public interface TUObjectInterface {

    /**
     * Mail code value.
     * 
     * @return String value of the mail code
     */
    String getMailCode();

    /**
     * A type of connection - WiFi, Mobile, Ethernet
     * 
     * @return String that represents the connection type.
     */
    String getConnection();

    /**
     * Basic identifier for the network generation. "2G","3G", "4G" are valid values when connection
     * is Mobile.
     * 
     * @return String value of the network generation
     */
    String getTechnology();

    /**
     * Compound identifier for the network type.
     * 
     * @return int value of the mobile network code.
     */
    int getMnc();

    /**
     * Compound identifier for the network type.
     * 
     * @return int value of the mobile country code.
     */
    int getMcc();

    /**
     * Number that represents the network location.
     * 
     * @return int value of the network location code.
     */
    int getLac();

    /**
     * Number that represents a unique cell identification number.
     * 
     * @return int value of the cell id
     */
    int getCid();

    /**
     * Manufacturer of the phone (i.e. Samsung, Apple, HTC)
     * 
     * @return String representing the phone's manufacturer.
     */
    String getManufacturer();

    /**
     * Phone model (i.e. Sgs1000, iPhone3, N95).
     * 
     * @return String value of the phone's model.
     */
    String getModel();

    /**
     * Phone OS (i.e. Android 2.3.3, iOS 6.0).
     * 
     * @return String value of the phone OS (i.e. Android 2.3.3).
     */
    String getOs();

    /**
     * Geographical or administrative region that represents which area the participant is located
     * in.
     * 
     * @return String value of the administrative region.
     */
    String getRegion();

    /**
     * City or locality that represents which city the participant is located in.
     * 
     * @return String value of the locality's name.
     */
    String getCity();

    /**
     * Country that represents which country the participant is located in.
     * 
     * @return String value of the country's name.
     */
    String getCountry();

    /**
     * Language of the phone.
     * 
     * @return String value of the phone's language.
     */
    String getLanguage();

    /**
     * Name of the SSID, WiFi's network identifier.
     * 
     * @return String value of the SSID name.
     */
    String getSsid();

    /**
     * BSSID value of the WiFi connection.
     * 
     * @return String value of the BSSID value.
     */
    String getBssid();

    /**
     * Latitude value when participants position is taken.
     * 
     * @return double value of the participants latitude.
     */
    double getLatitude();

    /**
     * Longitude value when participants position is taken.
     * 
     * @return double value of the participants longitude.
     */
    double getLongitude();

    /**
     * Altitude value when participants position is taken.
     * 
     * @return double value of the participants altitude.
     */
    double getAltitude();

    /**
     * Horizontal accuracy value when participants horizontal accuracy is taken.
     * 
     * @return double value of the participants horizontal accuracy.
     */
    double getHorizontalAccuracy();

    /**
     * Vertical accuracy value when participants vertical accuracy is taken.
     * 
     * @return double value of the participants vertical accuracy.
     */
    double getVerticalAccuracy();

    /**
     * Location provider (gps, network, fused, passive).
     * 
     * @return String value of the location provider.
     */
    String getProvider();

    /**
     * IP address for the phone.
     * 
     * @return String value of the IP address.
     */
    String getIp();

    /**
     * Retrieves the JSON representation of the TUObject
     * 
     * @return JSONObject representation of the object.
     */
    JSONObject getJsonEncoding();

    /**
     * Callback that allows for the fetching of a valid TUObject
     */
    public interface TUObjectCallback {
        /**
         * Receives the concrete TUObject type, not TUObjectInterface.
         */
        public void preparedTutelaObject(TUObject tuObject);
    }
}
