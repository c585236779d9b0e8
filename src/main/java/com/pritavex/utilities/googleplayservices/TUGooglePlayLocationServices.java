/*
 * Wraps a Google Play services GoogleApiClient for fused location.
 * connectToLocationServicesAndStart checks location permission, builds a client with this object
 * as its callbacks and connects. onConnected then stores the last known location and, if updates
 * were requested, registers for periodic updates. Every fix passes through updateLocation, which
 * writes static values read by the static getters and sends a throttled local broadcast. The
 * client, the fix values and the connection flags are static and shared by all instances, while
 * the context and request settings belong to each instance, so the most recent instance to connect
 * owns the single client.
 */
package com.pritavex.utilities.googleplayservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * One object acts as connection callback, failure listener and location listener, so the whole
 * connect-and-update cycle is handled by that instance.
 */
public class TUGooglePlayLocationServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "TUGoogleLocationService";
    /**
     * A single static client per process. A new connect from any instance disconnects and replaces
     * it.
     */
    private static GoogleApiClient googleApiClient = null;
    /**
     * Every fix value starts at TUException's default error code until the first location arrives.
     * Afterwards, a missing or out-of-range component is stored as the test-not-performed code
     * instead.
     */
    private static double lastKnownLat = TUException.getDefaultErrorCode(), lastKnownLng = TUException.getDefaultErrorCode(), lastKnownAltitude = TUException.getDefaultErrorCode(), lastKnownSpeed = TUException.getDefaultErrorCode(), lastKnownBearing = TUException.getDefaultErrorCode(), lastKnownHorizontalAccuracy = TUException.getDefaultErrorCode(), lastKnownVerticalAccuracy = TUException.getDefaultErrorCode();
    /**
     * These flags are read only when querying the client throws, as a fallback answer.
     */
    private static boolean isConnecting = false;
    private static boolean isConnected = false;
    private Context context = null;
    private LocationRequest locationRequest = new LocationRequest();
    private boolean requestingLocationUpdates = false;
    /**
     * Wall-clock milliseconds of the last location broadcast. Zero means none has been sent yet,
     * so the first fix is broadcast.
     */
    private long lastLocationChange = 0;
    private long updateDistance = 20;   // meters
    private long updateTime = 10 * 1000;  // 10 seconds
    private TULocationRequestType requestType = TULocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Marks the connection as down before replacing the static client, then rebuilds the location
     * request from the current settings. If building fails, the error is only logged, the previous
     * client reference stays, and the request is not rebuilt.
     */
    private synchronized void buildGoogleApiClient() {
        try {
            setIsConnected(false);
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(TUGooglePlayLocationServices.this).addOnConnectionFailedListener(TUGooglePlayLocationServices.this).addApi(LocationServices.API).build();
            createLocationRequest();
        } catch (Exception ex) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Failed to retrieve Google Play Service client", ex);
        }
    }

    /**
     * Interval and fastest interval are both updateTime, so updates arrive no faster than
     * requested. Moves smaller than updateDistance metres, 20 by default, produce no update.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateTime);
        locationRequest.setFastestInterval(updateTime);
        locationRequest.setSmallestDisplacement((float) updateDistance);
        locationRequest.setPriority(requestType.getLocationRequestPriority());
    }

    @SuppressWarnings("deprecation")
    private static boolean getConnected() {
        return isConnected;
    }

    @SuppressWarnings("unused")
    public static int getDeviceGooglePlayServicesVersion(Context c) {
        PackageInfo pInfo = null;
        try {
            pInfo = c.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (Exception e) {
            return -1;
        }

        return pInfo.versionCode;
    }

    /**
     * Formats the values as "[speed,bearing]", for example "[3.5,90.0]". Both stay at the sentinel
     * codes until a fix with speed and bearing arrives.
     */
    public static String getFormattedLastKnownSpeedDirectionInfo() {
        return "[" + getLastKnownSpeed() + "," + getLastKnownBearing() + "]";
    }

    public static double getLastKnownAltitude() {
        return lastKnownAltitude;
    }

    private static double getLastKnownBearing() {
        return lastKnownBearing;
    }

    public static double getLastKnownHorizontalAccuracy() {
        return lastKnownHorizontalAccuracy;
    }

    public static double getLastKnownLatitude() {
        return lastKnownLat;
    }

    public static double getLastKnownLongitude() {
        return lastKnownLng;
    }

    @SuppressWarnings("unused")
    private static double getLastKnownSpeed() {
        return lastKnownSpeed;
    }

    public static double getLastKnownVerticalAccuracy() {
        return lastKnownVerticalAccuracy;
    }

    /**
     * Asks the live client first and uses the stored flag only if that call throws.
     * IncompatibleClassChangeError is an Error, not an Exception, so it needs its own catch. With
     * no client, the answer is false whatever the flag says.
     */
    public static boolean isConnected() {
        if (googleApiClient == null) {
            return false;
        }

        boolean isConnected;
        try {
            isConnected = googleApiClient.isConnected();
        } catch (IncompatibleClassChangeError icce) // fall back to the stored flag
        {
            isConnected = getConnected();
        } catch (Exception e) {
            isConnected = getConnected();
        }

        return isConnected;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnecting() {
        if (googleApiClient == null) {
            return false;
        }

        boolean isConnecting;
        try {
            isConnecting = googleApiClient.isConnecting();
        } catch (IncompatibleClassChangeError icce)  // fall back to the stored flag
        {
            isConnecting = TUGooglePlayLocationServices.isConnecting;
        } catch (Exception e) {

            isConnecting = TUGooglePlayLocationServices.isConnecting;
        }

        return isConnecting;
    }

    /**
     * Requires the static client to report connected. Returns true only when the fused provider
     * says a location is available; a null availability result gives false.
     */
    public static boolean isLocationAvailable() {
        boolean result = false;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);

            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * All four bounds are inclusive and longitudes do not wrap. A range whose lowerLongitude
     * exceeds its upperLongitude therefore matches no location.
     */
    public static boolean locationInRange(Location location, double lowerLatitude, double lowerLongitude, double upperLatitude, double upperLongitude) {
        return lowerLatitude <= location.getLatitude() && location.getLatitude() <= upperLatitude && lowerLongitude <= location.getLongitude() && location.getLongitude() <= upperLongitude;
    }

    @SuppressWarnings("deprecation")
    private void sendLocationChangeBroadcast() {
        Intent i = new Intent();
        i.setAction(EventNames.getLocationChange());
        i.putExtra(EventNames.getLocationChangeExtra1(), new double[]{getLastKnownLatitude(), getLastKnownLongitude(), getLastKnownAltitude(), getLastKnownHorizontalAccuracy(), getLastKnownVerticalAccuracy()});

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @SuppressWarnings("deprecation")
    public static void setIsConnected(boolean _isConnected) {
        isConnected = _isConnected;
    }

    @SuppressWarnings("deprecation")
    private static void setIsConnecting(boolean _isConnecting) {
        isConnecting = _isConnecting;
    }

    /**
     * When not connected and not connecting, it calls connectToLocationServicesAndStart again with
     * the current settings, which builds a fresh client. When connected, updates are registered
     * only if requestingLocationUpdates is set. A SecurityException is logged rather than thrown.
     */
    private void startLocationUpdates() {
        try {
            if (!isConnected()) {
                if (!isConnecting()) {
                    connectToLocationServicesAndStart(context, requestingLocationUpdates, (int) updateDistance, (int) updateTime, requestType);
                }
            } else {
                if (requestingLocationUpdates) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                }
            }
        } catch (SecurityException consumed) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error start location updates: " + consumed.getMessage(), consumed);
        } catch (Exception ex) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Cant start location updates: " + ex.getMessage(), ex);
        }
    }


    /**
     * Both ranges are inclusive: latitude -90 to 90 and longitude -180 to 180. NaN fails every
     * comparison and is rejected.
     */
    public static boolean validLatitudeAndLongitude(double lat, double lng) {
        return (-90.0 <= lat && lat <= 90.0) && (-180.0 <= lng && lng <= 180.0);
    }

    public static boolean validLocation(Location location) {
        return validLatitudeAndLongitude(location.getLatitude(), location.getLongitude());
    }

    /**
     * Stores the caller's context and settings on this instance, then builds and connects a new
     * client only when fine or coarse location permission is granted; otherwise it just logs a
     * warning. The outcome arrives later through onConnected or onConnectionFailed.
     */
    public void connectToLocationServicesAndStart(Context caller, boolean startUpdatingLocation, int _updateDistance, int _updateTime, TULocationRequestType _locationRequestType) {
        setIsConnecting(true);
        try {
            context = caller;
            // An existing client's listener is removed before the static client is replaced. A
            // client that is still connecting is kept by stopLocationUpdates, so it is
            // disconnected here, or it would connect later and fire stale callbacks.
            if (googleApiClient != null) {
                stopLocationUpdates();
                // stopLocationUpdates sets the client to null when it was connected, which is why
                // the null check is repeated.
                if (googleApiClient != null) {
                    googleApiClient.disconnect();
                }
            }

            requestingLocationUpdates = startUpdatingLocation;
            updateTime = _updateTime;
            updateDistance = _updateDistance;
            requestType = _locationRequestType;

            boolean allowLocationAccess = (TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) || TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION));
            if (allowLocationAccess) {
                buildGoogleApiClient();
                // A client that is not yet connected begins connecting asynchronously, and
                // onConnected carries on from there. An already connected client starts updates
                // immediately if they were requested.
                if (!isConnected()) {
                    googleApiClient.connect();
                } else {
                    if (requestingLocationUpdates) {
                        startLocationUpdates();
                    }
                }
            } else {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "No Location permissions enabled.", null);
            }
        } catch (Exception ex) {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Failed connect to Google Play Services", ex);
        }
    }

    public TULocationRequestType getLocationRequestType() {
        return requestType;
    }

    public long getMinDistance() {
        return updateDistance;
    }

    public long getMinTime() {
        return updateTime;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            setIsConnecting(false);
            setIsConnected(true);

            Intent i = new Intent();
            i.setAction(EventNames.getLocationServiceConnected());

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            updateLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));

            if (requestingLocationUpdates) {
                startLocationUpdates();
            }
        } catch (SecurityException consumed) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error in GooglePlay onConnected: " + consumed.getMessage(), consumed);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode(), null);
        setIsConnecting(false);
        if (result.hasResolution()) {
            try {
                // a resolution can only be started from an Activity
                if (context instanceof Activity) {
                    TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Failed but starting resolution", null);
                    result.startResolutionForResult((Activity) context, 9000);
                }else{
                    TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Failed and not starting resolution", null);
                }
            } catch (IntentSender.SendIntentException consumed) {
                TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Failed and error trying to find resolution", consumed);
            }
        } else {
            TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Failed and no resolution.", null);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /**
     * Clears the request flag first so that a later onConnected will not restart updates. Only a
     * connected client is unregistered, disconnected and dropped; a client that is still
     * connecting is left as it is.
     */
    public void stopLocationUpdates() {
        try {
            requestingLocationUpdates = false;

            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        } catch (Exception ex) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error remove location updates: " + ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized on this instance, so calls from onConnected and from the listener never
     * interleave their writes for the same object. A null location is ignored and leaves every
     * stored value unchanged.
     */
    synchronized void updateLocation(Location location) {
        if (location != null) {
            try {
                long currentTime = System.currentTimeMillis();
                // A latitude outside -90 to 90, or a longitude outside -180 to 180, is stored as
                // the test-not-performed code rather than the raw value.
                if (location.getLatitude() >= -90 && location.getLatitude() <= 90) {
                    TUGooglePlayLocationServices.lastKnownLat = location.getLatitude();
                } else {
                    TUGooglePlayLocationServices.lastKnownLat = TUException.getDefaultTestNotPerformedCode();
                }

                if (location.getLongitude() >= -180 && location.getLongitude() <= 180)
                    TUGooglePlayLocationServices.lastKnownLng = location.getLongitude();
                else {
                    TUGooglePlayLocationServices.lastKnownLng = TUException.getDefaultTestNotPerformedCode();
                }

                if (location.hasAltitude())
                    TUGooglePlayLocationServices.lastKnownAltitude = location.getAltitude();
                else {
                    TUGooglePlayLocationServices.lastKnownAltitude = TUException.getDefaultTestNotPerformedCode();
                }

                if (location.hasSpeed())
                    TUGooglePlayLocationServices.lastKnownSpeed = location.getSpeed();
                else {
                    TUGooglePlayLocationServices.lastKnownSpeed = TUException.getDefaultTestNotPerformedCode();
                }

                if (location.hasBearing())
                    TUGooglePlayLocationServices.lastKnownBearing = location.getBearing();
                else {
                    TUGooglePlayLocationServices.lastKnownBearing = TUException.getDefaultTestNotPerformedCode();
                }

                if (location.hasAccuracy())
                    TUGooglePlayLocationServices.lastKnownHorizontalAccuracy = location.getAccuracy();
                else {
                    TUGooglePlayLocationServices.lastKnownHorizontalAccuracy = TUException.getDefaultTestNotPerformedCode();
                }

                // Broadcasts are throttled to about one per updateTime, with one second of slack.
                // With updateTime at 10000 ms, a fix 9500 ms after the last broadcast is sent,
                // while one at 8000 ms is stored but not broadcast.
                if ((currentTime - lastLocationChange) >= (updateTime - 1000)) {
                    lastLocationChange = currentTime;
                    sendLocationChangeBroadcast();
                }
            } catch (Exception error) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error during updating location: " + error.getMessage(), error);
            }
        }
    }

    /**
     * Each option maps one to one onto the LocationRequest priority constant that
     * createLocationRequest passes to setPriority.
     */
    public enum TULocationRequestType {
        PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
        PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
        PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER);

        private final int requestPriority;

        TULocationRequestType (int _requestPriority)
        {
            requestPriority = _requestPriority;
        }

        public int getLocationRequestPriority() {
            return requestPriority;
        }
    }
}
