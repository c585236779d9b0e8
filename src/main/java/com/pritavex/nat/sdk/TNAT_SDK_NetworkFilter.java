package com.pritavex.nat.sdk;

import android.content.Context;
import android.location.Location;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether the passive, response and throughput tests may run. A test runs only if the
 * carrier filter, the location filter and that test's minimum interval all pass. It also picks the
 * QoS servers nearest the device.
 */
public class TNAT_SDK_NetworkFilter
{	
	private static String TAG = "TNAT_SDK_NetworkFilter";

	public static enum NetworkTestTypeTag
	{
		PassiveTAG,
		ResponseTAG,
		ThroughputTAG
	}

	/**
	 * Used to set the current test counter
	 * 
	 * @param context
	 *            The application's context
	 * @param number
	 *            The test number to set the counter to
	 * @param usingThroughputTimer
	 *            true to set the counter for the throughput timer, false to set
	 *            the counter for the response timer
	 */
	private static void setTestCounter(Context context, int number, boolean usingThroughputTimer)
	{
		if (usingThroughputTimer) PreferenceStore.setLocationThroughputTestCounter(context, number);
		else PreferenceStore.setLocationServerResponseTestCounter(context, number);
	}
	
	/**
	 * Opens the next passive test window starting at the given time.
	 * 
	 * @param context
	 *            The application's context
	 * @param startTime
	 *            The start time of the next test window
	 * @return true if the next test window was properly set up, false otherwise
	 */
	static boolean openTestWindow(Context context, long startTime)
	{
		// The passive counter holds a time in seconds rather than a count. getLastTestTime reads
		// it back, so storing startTime here moves the point the passive interval is measured
		// from. The result is whatever the store reports.
		return PreferenceStore.setPassiveTestCounter(context, startTime);
	}

	/**
	 * Only test if the current carrier and location pass the configured
	 * filters and at least the minimum interval for this type of test has
	 * elapsed since the last recorded test.
	 * 
	 * @param tag
	 *            The type of test to check for: passive, response, or
	 *            throughput
	 * @return true if the type of test should be run
	 */
	static boolean shouldRunTest(Context context, NetworkTestTypeTag tag)
	{
		boolean shouldRunTest = false;
		
		ArrayList<String> desiredNetworks = SdkState.getState().networkTestFilter;
		ArrayList<Double[]> desiredLocations = SdkState.getState().locationFilter;
		// A null filter list blocks every test, while an empty list places no restriction. Both
		// filters must pass before any interval is checked.
		if (isCarrierInList(desiredNetworks) && isLocationInRange(desiredLocations))
		{
			// Rounded to seconds so it can be subtracted directly from the last test times, which
			// are also in seconds.
			long currentTime = TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis());
			switch (tag)
			{
				case PassiveTAG:
					shouldRunTest = isPassiveIntervalElapsed(context, currentTime);
					break;
				case ResponseTAG:
					shouldRunTest = isResponseIntervalElapsed(context, currentTime);
					break;
				case ThroughputTAG:
					shouldRunTest = isThroughputIntervalElapsed(context, currentTime);
					break;
				// Any unmatched tag leaves the result false.
				default:
					break;
			}
		}

		return shouldRunTest;
	}

	/**
	 * Get the time of the last test, given the tag
	 * @param tag
	 * @return The time of the last test in seconds since the epoch
	 */
	static long getLastTestTime(Context context, NetworkTestTypeTag tag)
	{
		// Passive times come from the preference store. Response and throughput times come from
		// the QoS SDK.
		long lastTestTime = 0;
		switch (tag)
		{
			case PassiveTAG:
				lastTestTime = PreferenceStore.getPassiveTestCounter(context);
				break;
			case ResponseTAG:
				lastTestTime = TTQoSSDK.getLastServerResponseTestTimeInSeconds(context);
				break;
			case ThroughputTAG:
				lastTestTime = TTQoSSDK.getLastThroughputTestTimeInSeconds(context);
				break;
		}
		return lastTestTime;
	}

	/*
	 * Tries to determine the client's nearest server and sets the QoS throughput and ping servers based on the results
	 */
	static void applyServerPreferences()
	{
		// A found server overwrites only its non-null fields, so the other keys keep their
		// previous values. With no server, all three keys are reset from DownloadURL, UploadURL
		// and ServerResponseURL.
		QtServer nearestServer = findNearestServer();

		if (nearestServer != null)
		{
			if (nearestServer.getDownloadThroughput() != null) TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getDownloadThroughputServer", nearestServer.getDownloadThroughput());
			if (nearestServer.getUploadThroughput() != null) TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getUploadThroughputServer",
					nearestServer.getUploadThroughput());
			if (nearestServer.getServer() != null) TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getServerResponseTestHost", nearestServer.getServer());
		}
		else
		{
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getDownloadThroughputServer", TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "DownloadURL"));
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getUploadThroughputServer", TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "UploadURL"));
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "TTQoSSDK.getServerResponseTestHost", TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "ServerResponseURL"));
		}
	}

	/*
	 * Looks through the stored QT servers and determines the nearest server to the device. Null means the default servers are used
	 */
	private static QtServer findNearestServer()
	{
		QtServer nearestServer = null;
		try
		{
			ArrayList<QtServer> qtServers = loadQtServers();
			// The search runs only while location services are connected or connecting. Otherwise
			// null is returned and the default servers are used.
			if (qtServers != null && (TUGooglePlayLocationServices.isConnected() || TUGooglePlayLocationServices.isConnecting()))
			{
				Location lastKnownLocation = LocationTracker.getLastKnownLocation();
				// A coordinate equal to the default error code marks an unset location, so no
				// distance is computed. A null location throws here, and the catch below returns
				// null.
				if ((lastKnownLocation.getLatitude() != TUException.getDefaultErrorCode())
						&& (lastKnownLocation.getLongitude() != TUException.getDefaultErrorCode()))
				{
					// Starting at MAX_VALUE lets the first valid server win. The strict comparison
					// keeps the earlier server when two are equally distant.
					double lastClosestDistance = Double.MAX_VALUE;
					for (QtServer qtServer : qtServers)
					{
						if ((qtServer.getLatitude() != TUException.getDefaultErrorCode()) && (qtServer.getLongitude() != TUException.getDefaultErrorCode()))
						{
							Location serverLocation = new Location("Server Loc");
							serverLocation.setLatitude(qtServer.getLatitude());
							serverLocation.setLongitude(qtServer.getLongitude());
							if (TUGooglePlayLocationServices.validLocation(serverLocation) && TUGooglePlayLocationServices.validLocation(lastKnownLocation))
							{
								// Distance in meters between the server and the device.
								double distance = serverLocation.distanceTo(lastKnownLocation);
								if (distance < lastClosestDistance)
								{
									lastClosestDistance = distance;
									nearestServer = qtServer;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception returns the nearest server found so far, which is null if none had been
			// picked yet.
			e.printStackTrace();
		}

		return nearestServer;
	}

	/*
	 * Fetches the QtServers that have been previously stored in the configuration
	 */
	private static ArrayList<QtServer> loadQtServers()
	{
		// Stays null if the key is unset, the JSON is malformed, or it has no "qtServers" array.
		ArrayList<QtServer> qtServers = null;

		String jsonQTservers = TUConfiguration.getValueFromPreferenceKey(SdkState.getContext(), "QTServers");

		if (jsonQTservers != null)
		{
			try
			{
				JSONObject serversObject = new JSONObject(jsonQTservers);

				if (serversObject.has("qtServers"))
				{
					JSONArray qtServersJSONArray = serversObject.getJSONArray("qtServers");
					if (qtServersJSONArray != null)
					{
						qtServers = QtServer.parseQtServers(qtServersJSONArray);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return qtServers;
	}
	
	/**
	 * Used to check if the current carrier should be tested. If the carrier is
	 * not in the list of carriers to test, then the test is not performed. If
	 * the list of carriers is empty, then the carrier is considered to be in
	 * the list.
	 * 
	 * @param carrierList
	 *            - A list of lower case carrier values
	 * @return true if the currently active carrier is in the list to be
	 *         tested, false otherwise
	 */
	
	static boolean isCarrierInList(ArrayList<String> carrierList)
	{
		boolean carrierIsInList = false;
		
		try
		{
			// A null list means no carrier is tested. An empty list means every carrier is.
			if (carrierList == null)
			{
				carrierIsInList = false;
			}
			else if (carrierList.isEmpty() == true)
			{
				carrierIsInList = true;
			}
			else
			{
				String currentNetwork = "";

				// Wifi states match on the session id, and mobile or no-connection states match on
				// the session key. Any other state leaves currentNetwork empty.
				int connectionState = SdkState.getLastStatus();
				if (connectionState == TNAT_ConnectionState.Wifi.getRepNumber() ||
					connectionState == TNAT_ConnectionState.WifiRoaming.getRepNumber())
				{
					currentNetwork = SdkState.getSessionId();
				}
				else if(connectionState == TNAT_ConnectionState.Mobile.getRepNumber() ||
						connectionState == TNAT_ConnectionState.MobileRoaming.getRepNumber() || 
						connectionState == TNAT_ConnectionState.None.getRepNumber())
				{
					currentNetwork = SdkState.getSessionKey();
				}
				
				if (currentNetwork != null)
				{
					// The list is expected in lower case, so only the current name is lowered.
					// Matching is otherwise exact.
					carrierIsInList = carrierList.contains(currentNetwork.toLowerCase());
				}
			}
		}
		catch (Exception ex)
		{
			ErrorReporter.logErrorException(TAG, " Check if current SP is in list error.", ex);
		}

		return carrierIsInList;
	}

	/**
	 * Checks to see if the last known location, which should be a recent cached
	 * location, is in the list of locations given.
	 * 
	 * @param locationList
	 *            The list of areas, each given as two latitude and longitude
	 *            pairs
	 * @return true if the last known location was found between the points
	 */
	static boolean isLocationInRange(ArrayList<Double[]> locationList)
	{
		String callingFunctionName = "isCurrentLocationInRange";
		boolean currentLocationFoundInRange = false;
		if (locationList == null)
		{
			currentLocationFoundInRange = false;
		}
		else
		{
			try
			{
				if (locationList.isEmpty() == true)
				{
					// an empty list places no restriction on the location
					currentLocationFoundInRange = true;
				}
				else if (TUGooglePlayLocationServices.isConnected() == false)
				{
					currentLocationFoundInRange = false;
				}
				else
				{
					Location currentLocation = LocationTracker.getLastKnownLocation();
					if (TUGooglePlayLocationServices.validLocation(currentLocation) == false)
					{
						currentLocationFoundInRange = false;
					}
					else
					{
						for (Double[] locationRecord : locationList)
						{
							// Each record must hold top latitude, top longitude, bottom latitude
							// and bottom longitude. A record of the wrong length or with invalid
							// coordinates ends the search with false, even if a later area would
							// match. A null element fails unboxing and is caught as false.
							if (locationRecord.length != 4)
							{
								currentLocationFoundInRange = false;
								break;
							}
							else
							{
								double topLatitude = locationRecord[0];
								double topLongitude = locationRecord[1];
								double bottomLatitude = locationRecord[2];
								double bottomLongitude = locationRecord[3];
								boolean locationsValid = TUGooglePlayLocationServices.validLatitudeAndLongitude(topLatitude, topLongitude) && TUGooglePlayLocationServices.validLatitudeAndLongitude(bottomLatitude, bottomLongitude);
								if (!locationsValid)
								{
									currentLocationFoundInRange = false;
									break;
								}
								else if (TUGooglePlayLocationServices.locationInRange(currentLocation, topLatitude, topLongitude, bottomLatitude, bottomLongitude))
								{
									currentLocationFoundInRange = true;
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ErrorReporter.logErrorException(TAG, callingFunctionName + " error", ex);
			}
		}
		return currentLocationFoundInRange;
	}

	/**
	 * Increments the test count and verifies test is ready
	 * 
	 * @param context
	 *            The application's context
	 * @param isOnThroughput
	 *            true if the increment corresponds to the QoS module
	 * @return true, if the test is ready
	 */
	static boolean incrementTestCount(Context context, boolean isOnThroughput)
	{
		int testCounter;
		int testDelta;
		// Counts calls and reports true on every testDelta-th one. With delta 3, the counter goes
		// 0→1 (false), 1→2 (false), then 2→3 (true) and is reset to 0. A delta of 1 or less is
		// true on every call.
		if (isOnThroughput)
		{
			testCounter = PreferenceStore.getLocationThroughputTestCounter(context);
			testDelta = SdkState.getState().locationThroughputTestDelta;
		}
		else
		{
			testCounter = PreferenceStore.getLocationServerResponseTestCounter(context);
			testDelta = SdkState.getState().locationServerResponseTestDelta;
		}

		// increment the counter
		testCounter++;
		// check to see if it is time for a test
		if (testCounter >= testDelta)
		{
			// reset the test counter
			resetTestCounter(context, isOnThroughput);
			return true;
		}
		// else set testCounter to new value

		setTestCounter(context, testCounter, isOnThroughput);
		return false;
	}

	/**
	 * Resets the test counter
	 * 
	 * @param context
	 *            The application's context
	 * @param isOnThroughput
	 *            true if the reset corresponds to the QoS module
	 */
	private static void resetTestCounter(Context context, boolean isOnThroughput)
	{
		if (isOnThroughput) PreferenceStore.setLocationThroughputTestCounter(context, 0);
		else PreferenceStore.setLocationServerResponseTestCounter(context, 0);
	}
	
	/**
	 * @param context
	 * @return The boolean value of <code>(currentTimeInSeconds - passiveCounterInSeconds >= minTestDelta)</code>
	 */
	private static boolean isPassiveIntervalElapsed(Context context, long currentTimeInSeconds)
	{
		long minTestDelta = SdkState.getState().minPassiveTestDelta;

		// Inclusive bound: with the last test at 1000, now 1300 and a minimum of 300, the test
		// runs.
		return (currentTimeInSeconds - getLastTestTime(context, NetworkTestTypeTag.PassiveTAG) >= minTestDelta);
	}

	/**
	 * @param context
	 * @return The boolean value of <code>(currentTimeInSeconds - qtspCounterInSeconds >= minTestDelta)</code>
	 */
	private static boolean isResponseIntervalElapsed(Context context, long currentTimeInSeconds)
	{
		long minTestDelta = SdkState.getState().minResponseTestDelta;

		return (currentTimeInSeconds - getLastTestTime(context, NetworkTestTypeTag.ResponseTAG) >= minTestDelta);
	}

	/**
	 * @param context
	 * @return The boolean value of <code>(currentTimeInSeconds - qtspCounterInSeconds >= minTestDelta)</code>
	 */
	private static boolean isThroughputIntervalElapsed(Context context, long currentTimeInSeconds)
	{
		long minTestDelta = SdkState.getState().minThroughputTestDelta;

		return (currentTimeInSeconds - getLastTestTime(context, NetworkTestTypeTag.ThroughputTAG) >= minTestDelta);
	}
}
