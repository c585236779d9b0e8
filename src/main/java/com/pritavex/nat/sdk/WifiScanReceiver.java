/*
 * Reacts to Wi-Fi scan broadcasts, handling at most one every SCAN_DELAY_MS, counted from the scan
 * request or the last handled broadcast. A handled broadcast goes further only when location is
 * available and LocationTracker holds a real fix. That fix must also differ from the last one
 * sent, or SCAN_RESEND_INTERVAL_MS must have passed since the last send. The scan results are then
 * sorted strongest signal first. While the tnDataName database is within its size limits, they are
 * bundled with a rounded timestamp and the location string and passed to executeConcurrentAsync
 * with a DataInsertionTask.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Name: WifiScanReceiver
 * <p>
 * 
 * Purpose: Listen for Wifi Scan Broadcasts.
 *
 **/
class WifiScanReceiver extends BroadcastReceiver {
	long lastScanTime;
	/**
	 * These start at the error-code sentinel, so on the first broadcast any real fix differs from
	 * them and counts as a change.
	 */
	double lastSentLatitude = TUException.getDefaultErrorCode();
	double lastSentLongitude = TUException.getDefaultErrorCode();
	double currentLatitude = TUException.getDefaultErrorCode();
	double currentLongitude = TUException.getDefaultErrorCode();
	List scanResults;
	List sortedScanResults;
	/**
	 * -1 means nothing has been sent yet; the resend-interval clause is skipped until a first send
	 * has happened.
	 */
	private long lastSentTime = -1;
	static String TAG = "TNAT_LISTENER_Wifi";
	static final int SCAN_DELAY_MS = 10000; // Check for new wifi scan results every SCAN_DELAY_MS 
	static final long SCAN_RESEND_INTERVAL_MS = 600000; // Resend wifi scan results every 
	// SCAN_RESEND_INTERVAL_MS in case location hasn't changed
	
   	protected WifiScanReceiver(long scanRequestTime) {
   		// Seeding with the request time makes broadcasts within 10,000 ms of the request be
   		// ignored. With a request at 0, a broadcast at 4,000 is skipped and one at 10,000 is
   		// handled.
   		this.lastScanTime = scanRequestTime;
   	}

/**
* Sorts the passed List of ScanResults by signal strength.
**/
   	private List sortByLevel(List scanResults) {
   		//Sort List by signal strength.
   		boolean swapped = true;
   		// Bubble sort in place, descending by level. For example, levels -70, -50, -90 become -50,
   		// -70, -90 after one swap, and a second pass with no swaps ends the loop. The caller's
   		// list itself is reordered and returned.
   		while (swapped) {
   			swapped = false;
   			for (int i=0 ; i < scanResults.size()-1 ; i++) {
   				if (((ScanResult)scanResults.get(i)).level < ((ScanResult)scanResults.get(i+1)).level) {
   					ScanResult temp = (ScanResult)scanResults.get(i);
   					scanResults.set(i, scanResults.get(i+1));
   					scanResults.set(i+1, temp);
   					swapped = true;
   				}
   			}
   		}
   		return scanResults;
   	}

/**
* Sends the passed list of ScanResults.
**/
   	private void sendScanResults(List scanResults) {
   		// Data is queued only when checkFileSizeLimits returns false for tnDataName; otherwise the
   		// results are dropped without logging.
   		if (!(SqliteUtilities.checkFileSizeLimits(SdkState.getContext(), 
				DatabaseTables.tnDataName))) {
		long roundedSysTime =TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis());
			Bundle msg = new Bundle();
			msg.putParcelableArrayList("ScanResults", (ArrayList) scanResults);
			msg.putLong("TimeStamp", roundedSysTime);
			msg.putString("Function", "ScanResultReceiver");
			msg.putString("Location", LocationTracker.getLastKnownLocationString());
			TUUtilityFunctions.
				executeConcurrentAsync(new DataInsertionTask("Wifi results in"), new Bundle[] {msg});
		}
   	}
   	
/**
* Handles recieved broadcast intents. Checks if location is new before proceeding, and if so
* invokes methods to send them.
**/
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager;
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastScanTime) >= SCAN_DELAY_MS) {
			// Updated before any other check, so a broadcast rejected below still restarts the
			// 10,000 ms wait.
			lastScanTime = currentTime;
			if (TUUtilityFunctions.checkLocationAvailability(SdkState.getContext())) {
				currentLatitude = LocationTracker.getLastKnownLatitude();
				currentLongitude = LocationTracker.getLastKnownLongitude();
				// Example: if (45.1,-75.2) was last sent at 0, the same fix at 600,000 ms passes
				// through the resend clause, but at 599,999 ms it does not.
				if ((currentLatitude != TUException.getDefaultErrorCode() && 
					currentLongitude != TUException.getDefaultErrorCode()) && 
					(currentLatitude != lastSentLatitude || currentLongitude != lastSentLongitude 
					|| (lastSentTime != -1 && ((currentTime - lastSentTime) >= SCAN_RESEND_INTERVAL_MS)))) { 
						lastSentLatitude = currentLatitude;
						lastSentLongitude = currentLongitude;
						// Recorded before the results are fetched, so a missing permission or an
						// empty result list still counts as a send for the change and resend
						// checks.
						lastSentTime = lastScanTime;
						ErrorReporter.logInfo(TAG,"New Scan Results in");
						wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						try{
							if (TUUtilityFunctions.
								advancedCheckforPermission(SdkState.
											getContext(),"android.permission.ACCESS_WIFI_STATE")) {
								// The scan is read only when ACCESS_WIFI_STATE is granted; any
								// exception from fetching, sorting or sending is caught and logged
								// below.
								scanResults = wifiManager.getScanResults();
								if (scanResults != null) {
									if (scanResults.size() != 0) {
										sortedScanResults = sortByLevel(scanResults);
										sendScanResults(sortedScanResults);
									}
								}
							}
						} catch (Exception e) {
							ErrorReporter.logErrorException(TAG, "Error Retrieving Scan Results", e);
						}
				}
			}
		}
	}
}
