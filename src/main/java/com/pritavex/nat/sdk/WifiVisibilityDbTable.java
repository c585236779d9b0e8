package com.pritavex.nat.sdk;

import android.content.ContentValues;

/**
 * Column names and the value builder for the wifiVisibility table. The column constants are
 * private, so rows are only built through createWifiValues.
 */
class WifiVisibilityDbTable {
	final static String TAG = "TNAT_DBTABLE_WifiVisibility";
	
	/**
	 * Name of the wifiVisibility table in the database<br>
	 */
	final static String tableName = DatabaseTables.wifiVisibilityTable;
	
	/**
	 * <i>Time of the scan results</i><br>
	 * Limit - long
	 */
	private final static String timestampColumn = "TIMESTAMP";
	
	/**
	 * <i>The address of the access point.</i><br>
	 * Limit - String
	 */
	private final static String bssidColumn = "BSSID";
	
	/**
	 * <i>The network name.</i><br>
	 * Limit - String
	 */
	private final static String ssidColumn = "SSID";
	
	/**
	 * <i>The detected signal level</i><br>
	 * Limit - integer
	 */
	private final static String rssiColumn = "RSSI";
	
	/**
	 * <i>The frequency of the channel over which the client is communicating with the access point.</i><br>
	 * Limit - integer
	 */
	private final static String frequencyColumn = "FREQUENCY";
	
	/**
	 * <i>Location of the device</i><br>
	 * Limit - String
	 */
	private final static String locationColumn = "LOCATION";
	
	/**
	 * <i>Describes the authentication, key management, and encryption schemes supported by the access point.</i><br>
	 * Limit - String
	 */
	private final static String capabilitiesColumn = "CAPABILITIES";
	
	/**
	 * Generates the column values
	 */
	static ContentValues  createWifiValues(long timestamp, String bssid, String ssid, int RSSI, int frequency, String location, String capabilities)
	{
		// Builds one row per scan result. RSSI and frequency are primitive ints and are always
		// written. Any string argument may be null.
		ContentValues initialValues = new ContentValues();

		initialValues.put(timestampColumn, timestamp);
		initialValues.put(bssidColumn, bssid);
		initialValues.put(ssidColumn, ssid);
		initialValues.put(rssiColumn, RSSI);
		initialValues.put(frequencyColumn, frequency);
		initialValues.put(locationColumn, location);
		initialValues.put(capabilitiesColumn, capabilities);
		    
		return initialValues;
	}
}
