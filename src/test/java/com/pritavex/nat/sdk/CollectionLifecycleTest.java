/*
 * Robolectric tests that bring collection up through the harness and check what start and stop
 * leave behind: the Device row, the start export broadcast, the connectivity receiver and the
 * closing of the open Connection row. JUnit builds a new instance, and so a new harness, for each
 * test, and tearDown stops collection so that a test's receivers and upload server are gone before
 * the next one starts.
 */
package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pritavex.utilities.EventNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: starting and stopping collection. */
@RunWith(RobolectricTestRunner.class)
public class CollectionLifecycleTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Job 3: start writes the Device row, attempts the start export and then registers the receivers. */
    @Test
    public void startWritesDeviceRowExportsAndRegistersReceivers() throws Exception {
        // With no active network, start can only attempt its export, so the test checks the
        // attempt time and the broadcast rather than an upload.
        sdk.offline();
        sdk.start();

        assertTrue(TNAT_SDK.isRunning());
        assertTrue(await(() -> sdk.rows(DatabaseTables.deviceTable) == 1));
        assertTrue(PreferenceStore.getLastExportAttempt(sdk.app) > 0);
        // The from-start extra defaults to false here, so a broadcast without it does not count.
        assertTrue(sdk.local.stream().anyMatch(i -> EventNames.getExportComplete_Action().equals(i.getAction())
                && i.getBooleanExtra(EventNames.getExportFromStart(), false)));
        assertTrue(sdk.connectivityReceiverRegistered());
    }

    /** Job 4: stop takes the receivers down and closes the open connection row. */
    @Test
    public void stopUnregistersAndClosesOpenConnection() throws Exception {
        sdk.wifi("00:11:22:33:44:55");
        sdk.start();
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1));
        // A C5 of "0" marks the row as still open; after stop the same row must hold some other
        // value.
        assertEquals("0", sdk.value(DatabaseTables.connectionTable, "C5", 1));

        TNAT_SDK.stop();

        assertFalse(TNAT_SDK.isRunning());
        assertFalse(sdk.connectivityReceiverRegistered());
        assertNotEquals("0", sdk.value(DatabaseTables.connectionTable, "C5", 1));
    }
}
