package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Google Play services interface com.google.android.gms.location.LocationListener.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
