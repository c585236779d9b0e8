/*
 * Checks that a location fix from Android's LocationManager comes out as one local "TU:
 * LOCATION_CHANGE" broadcast. Fine location permission is granted and the network provider is
 * enabled. Location services are started with balanced priority, a network fix is simulated, and
 * the main looper is idled after each step. The broadcast's double array extra must start with the
 * fix's latitude and longitude.
 */
package com.pritavex.utilities.googleplayservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices.TULocationRequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TUGooglePlayLocationServicesTest {

    /** Job 9: a fix from Android's LocationManager reaches the "TU: LOCATION_CHANGE" broadcast. */
    @Test
    public void locationFromLocationManagerIsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission the location request needs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The balanced priority maps to the network provider alone in the FusedLocationProviderApi
        // stub, so this is the provider that must be enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(EventNames.getLocationChange()));

        // as nat's LocationTracker.startLocationUpdates does with the default configuration
        new TUGooglePlayLocationServices().connectToLocationServicesAndStart(app, true, 30, 20 * 1000, TULocationRequestType.PRIORITY_BALANCED_POWER_ACCURACY);
        // Runs the connect task that the GoogleApiClient stub posted, so updates are requested
        // before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.42);
        fix.setLongitude(-75.69);
        shadowOf(lm).simulateLocation(fix);
        // Delivers the simulated fix and the broadcast it leads to.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        double[] location = received.get(0).getDoubleArrayExtra(EventNames.getLocationChangeExtra1());
        // Only the first two elements are compared, with a tolerance of 1e-9.
        assertArrayEquals(new double[]{45.42, -75.69}, new double[]{location[0], location[1]}, 1e-9);
    }
}
