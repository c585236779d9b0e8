package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services class
 * com.google.android.gms.location.LocationAvailability.
 */
public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
