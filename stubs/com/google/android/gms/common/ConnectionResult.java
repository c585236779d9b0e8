package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult:
 * the outcome of a failed GoogleApiClient connection.
 */
public final class ConnectionResult {
    /**
     * The device offers no location service.
     */
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /**
     * A missing LocationManager is nothing the user can resolve, so this stand-in never has a
     * resolution.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Does nothing without a resolution, as the real class does.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
