/*
 * Keeps the device's last known latitude, longitude, altitude, horizontal accuracy and vertical
 * accuracy in static fields, which the rest of the SDK reads through package-level getters.
 * startLocationUpdates registers a local broadcast receiver, asks the services object held in
 * SdkState to start updates, and then seeds the fields from TUGooglePlayLocationServices. After
 * that, each location-change broadcast overwrites all five fields from a five-element array. Each
 * registration opens a ten-second window in which broadcasts still update the fields but do not
 * restart automated collection. startLocationUpdates dereferences SdkState.getLocationServices()
 * without a null check, so ensureLocationServices must run first.
 */
package com.pritavex.nat.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices.TULocationRequestType;

/**
 * Class Name: LocationTracker
 * <p>
 * 
 * Purpose: This class serves as an internal interface for getting and updating Location Data on which
 * the SDK relies. 
 *
 **/
class LocationTracker{
	/**
	 * Every location field starts at TUException's default error code; WifiScanReceiver compares
	 * against that code to tell that no fix has been stored yet.
	 */
	private static double lastKnownLatitude = TUException.getDefaultErrorCode();
	private static double lastKnownLongitude = TUException.getDefaultErrorCode();
	private static double lastKnownAltitude = TUException.getDefaultErrorCode();
	private static double lastKnownHorizontalAccuracy = TUException.getDefaultErrorCode();
	private static double lastKnownVerticalAccuracy = TUException.getDefaultErrorCode();
 	private static final String TAG = "TNAT_LISTENER_Location";
 	private static final long RECEIVER_DELAY_MS = 10000;
 	/**
 	 * Wall-clock millisecond deadline set by each receiver registration; it stays 0 until the
 	 * first registration, so isLocationDelayElapsed returns true before then.
 	 */
 	private static long locationIgnoreUntil = 0;
	/**
	 * A single static receiver instance is used by both register and unregister, so the object
	 * that gets removed is the same one that was registered.
	 */
	private static BroadcastReceiver locationReceiver = new BroadcastReceiver(){
	
/**
* Handles incoming broadcasts. 
**/
	@Override
	public void onReceive(Context context, Intent intent) {
		ErrorReporter.logInfo(TAG, "new Location Received");
		Bundle extras = intent.getExtras();
		// The extra is read as at least five doubles in the order latitude, longitude, altitude,
		// horizontal accuracy, vertical accuracy; if the array is absent, the stored location is
		// left untouched.
		double[] locationArray = extras.getDoubleArray(EventNames.getLocationChangeExtra1());
		if (locationArray != null) {
			setLastKnownLatitude(locationArray[0]);
			setLastKnownLongitude(locationArray[1]);
			setLastKnownAltitude(locationArray[2]);
			setLastKnownHorizontalAccuracy(locationArray[3]);
			setLastKnownVerticalAccuracy(locationArray[4]);
			// The fields are updated even inside the post-registration window; only the collection
			// restart is suppressed there.
			if (isLocationDelayElapsed()) {
				// The restart happens only when the configuration flag
				// qosTestOnLocationChangeEnabled is set, and it is tagged with the LocationChange
				// trigger.
				if (SdkState.getState().qosTestOnLocationChangeEnabled) {
					AutomatedCollection.
					resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange, 0);
				}
			}
		}
	}
  };
  
  /**
   * Maps the public SDK priority onto the utility library's request type;
   * PRIORITY_BALANCED_POWER_ACCURACY and any value not listed both fall through to balanced power
   * accuracy.
   */
  private static TULocationRequestType toLocationRequestType(TNAT_SDK.TTNATLocationRequestType priority) {
    TULocationRequestType reqType;
    switch(priority) {
      case PRIORITY_LOW_POWER:
        reqType = TULocationRequestType.PRIORITY_LOW_POWER;
        break;
      case PRIORITY_HIGH_ACCURACY:
        reqType = TULocationRequestType.PRIORITY_HIGH_ACCURACY;
        break;
      case PRIORITY_BALANCED_POWER_ACCURACY:
      default:
        reqType = TULocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;
        break;
    }
    return reqType;
  }

/**
* Ensures Location Services are configured in the SDK state.
**/
	static void ensureLocationServices() {
		// Creates the services object only when none is set; later calls keep the existing
		// instance and any state it holds.
		if (SdkState.getLocationServices() == null) {
			SdkState.setLocationServices(new TUGooglePlayLocationServices());
		}
	}

/**
* Starts the listening for location data and throws it to the reciever.
**/
	static void startLocationUpdates(){
		ErrorReporter.logInfo(TAG, "connect To Location Services ");
		// Registering before the connect call lets broadcasts sent during startup reach the
		// receiver, and it also restarts the ten-second window.
		registerLocationReceiver();
		// The configured update time is multiplied by 1000 before it is passed, so a setting of 30
		// becomes 30000.
		SdkState.getLocationServices().
		connectToLocationServicesAndStart(SdkState.getContext(), 
				true, SdkState.getState().locationUpdateDistance, 
				SdkState.getState().locationUpdateTime * 1000, 
				toLocationRequestType(SdkState.getState().locationRequestType));
		// Seeds the fields from the library's cached last location, so the getters have values
		// before the first broadcast arrives.
		setLastKnownLatitude(TUGooglePlayLocationServices.getLastKnownLatitude());
		setLastKnownLongitude(TUGooglePlayLocationServices.getLastKnownLongitude());
		setLastKnownAltitude(TUGooglePlayLocationServices.getLastKnownAltitude());
		setLastKnownHorizontalAccuracy(TUGooglePlayLocationServices.getLastKnownHorizontalAccuracy());
		setLastKnownVerticalAccuracy(TUGooglePlayLocationServices.getLastKnownVerticalAccuracy());
	}
	
/**
* Register location broadcast reciever.
**/
	private static void registerLocationReceiver() {
		// Example: registering at 1,000,000 ms sets the deadline to 1,010,000 ms; a broadcast at
		// exactly 1,010,000 ms is still inside the window because the check uses a strict
		// greater-than.
		locationIgnoreUntil = System.currentTimeMillis() + RECEIVER_DELAY_MS;
		IntentFilter locationIntFilter = new IntentFilter(EventNames.getLocationChange());
		// Uses LocalBroadcastManager, so only broadcasts sent in-process through the same manager
		// reach this receiver.
		LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(locationReceiver, locationIntFilter);
	}

/**
* Removes location services from the SDK state.
**/
	static void removeLocationServices(){
		ErrorReporter.logInfo(TAG, "Removing location services");
		// Unregisters the receiver first, then stops updates only when a services object has been
		// set.
		unregisterLocationReceiver();
		if (SdkState.getLocationServices() != null) {
			SdkState.getLocationServices().stopLocationUpdates();
		}
	}

/**
* Unregister location broadcast reciever.
**/
	private static void unregisterLocationReceiver() {
		if (locationReceiver != null) {
			LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(locationReceiver);
		}
	}

/**
* Whether the short delay after registering the location receiver has passed.
**/
	static boolean isLocationDelayElapsed() {
		return System.currentTimeMillis() > locationIgnoreUntil;
	}
	
/**
* Returns a double array for last know location where:
* {Latitude,Longitude, Altitude, Horizontal Accuracy, Vertical Accuracy}
**/	
	static double[] getLastKnownLocationArray() {
		// The index order matches the five-element layout that the receiver reads from broadcasts.
		double[] locationArray = new double[] {0,0,0,0,0};
		locationArray[0] = getLastKnownLatitude();
		locationArray[1] = getLastKnownLongitude();
		locationArray[2] = getLastKnownAltitude();
		locationArray[3] = getLastKnownHorizontalAccuracy();
		locationArray[4] = getLastKnownVerticalAccuracy();
		return locationArray;
	}

/**
* Returns String for last known Location
**/
	static String getLastKnownLocationString() {
		// Produces "[lat,lon,alt,hacc,vacc]" using Java's default double formatting, for example
		// "[45.5,-73.6,30.0,8.0,4.0]"; WifiScanReceiver attaches this string to each scan record.
		StringBuilder lastLocStr = new StringBuilder();
		lastLocStr.append("[");
		lastLocStr.append(getLastKnownLatitude());
		lastLocStr.append(",");
		lastLocStr.append(getLastKnownLongitude());
		lastLocStr.append(",");
		lastLocStr.append(getLastKnownAltitude());
		lastLocStr.append(",");
		lastLocStr.append(getLastKnownHorizontalAccuracy());
		lastLocStr.append(",");
		lastLocStr.append(getLastKnownVerticalAccuracy());
		lastLocStr.append("]");

		return lastLocStr.toString();
	}

/**
* Gets Location
**/
	static Location getLastKnownLocation() {
		// Only latitude and longitude are copied; altitude, the accuracies and the time are left
		// at the Location defaults.
		Location location = new Location("");
		location.setLatitude(getLastKnownLatitude());
		location.setLongitude(getLastKnownLongitude());
		return location;
	}
	
	static void setLastKnownLatitude(double lastKnownLatitude) {
		LocationTracker.lastKnownLatitude = lastKnownLatitude;
	}

	static void setLastKnownLongitude(double lastKnownLongitude) {
		LocationTracker.lastKnownLongitude = lastKnownLongitude;
	}

	static void setLastKnownAltitude(double lastKnownAltitude) {
		LocationTracker.lastKnownAltitude = lastKnownAltitude;
	}

	static void setLastKnownHorizontalAccuracy(double lastKnownHorizontalAccuracy) {
		LocationTracker.lastKnownHorizontalAccuracy = lastKnownHorizontalAccuracy;
	}

	static void setLastKnownVerticalAccuracy(double lastKnownVerticalAccuracy) {
		LocationTracker.lastKnownVerticalAccuracy = lastKnownVerticalAccuracy;
	}

	private static double getLastKnownAltitude() {
		return lastKnownAltitude;
	}

	private static double getLastKnownHorizontalAccuracy() {
		return lastKnownHorizontalAccuracy;
	}

	static double getLastKnownLatitude() {
		return lastKnownLatitude;
	}

	static double getLastKnownLongitude() {
		return lastKnownLongitude;
	}

	private static double getLastKnownVerticalAccuracy() {
		return lastKnownVerticalAccuracy;
	}
}
