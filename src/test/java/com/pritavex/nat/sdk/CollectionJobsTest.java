package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.pritavex.utilities.EventNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Jobs 9 and 11, each from running collection through the parts the SDK joins. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Running on WiFi with one Connection row written. */
    private void startWithConnection() throws Exception {
        sdk.wifi("00:11:22:33:44:55");
        sdk.start();
        sdk.location(45.5, -75.7);
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1));
    }

    /** Job 9: a fix from the platform's LocationManager runs a test whose trigger is LocationChange. */
    @Test
    public void locationFixRunsLocationChangeTest() throws Exception {
        AutomationConfiguration.enableQoSTestOnLocationChange(true);
        sdk.wifi("00:11:22:33:44:55");
        sdk.start();
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1));
        // The tracker holds back restarts for 10 s after it registered; that was long ago.
        Field ignoreUntil = LocationTracker.class.getDeclaredField("locationIgnoreUntil");
        ignoreUntil.setAccessible(true);
        ignoreUntil.setLong(null, 0);

        LocationManager lm = (LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.4);
        fix.setLongitude(-75.6);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);

        assertTrue(await(() -> sdk.count(DatabaseTables.qosTable, "TQ27",
                TNAT_SDK_TEST_TRIGGER_ENUM.LocationChange.getValue()) == 1));
        assertEquals(45.4, LocationTracker.getLastKnownLatitude(), 0);
    }

    /** A location-change test dropped for want of a Connection row resumes the QoS tests it paused. */
    @Test
    public void droppedLocationChangeTestResumesQosTests() throws Exception {
        AutomationConfiguration.enableQoSTestOnLocationChange(true);
        sdk.offline();
        sdk.start();
        Field ignoreUntil = LocationTracker.class.getDeclaredField("locationIgnoreUntil");
        ignoreUntil.setAccessible(true);
        ignoreUntil.setLong(null, 0);

        sdk.location(45.4, -75.6);

        assertEquals(0, sdk.rows(DatabaseTables.connectionTable));
        assertFalse(AutomatedCollection.qosTestsPaused);
    }

    /**
     * Job 11: a manual export while running uploads the database and reports success, not as the
     * start export; the cleared tables get a row for the current connection again.
     */
    @Test
    public void manualExportUploadsAndReopensCurrentConnection() throws Exception {
        startWithConnection();
        sdk.local.clear();

        assertTrue(TNAT_SDK.exportDatabase());

        assertTrue(await(() -> sdk.local.stream().anyMatch(i -> EventNames.getExportComplete_Action().equals(i.getAction())
                && i.getBooleanExtra(EventNames.getExportCompleteSuccess_Extra(), false)
                && !i.getBooleanExtra(EventNames.getExportFromStart(), true))));
        assertEquals(1, sdk.upload.getUploads().size());
        assertTrue(await(() -> sdk.count(DatabaseTables.connectionTable, "C5", 0) == 1));
    }
}
