package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pritavex.utilities.EventNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 3 and 4: starting and stopping collection. */
@RunWith(RobolectricTestRunner.class)
public class CollectionLifecycleTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @Before
    public void offline() {
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private boolean connectivityReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(sdk.app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    /** Job 3: start writes the Device row, attempts the start export and then registers the receivers. */
    @Test
    public void startWritesDeviceRowExportsAndRegistersReceivers() throws Exception {
        sdk.start();

        assertTrue(TNAT_SDK.isRunning());
        assertTrue(await(() -> sdk.rows(DatabaseTables.deviceTable) == 1));
        assertTrue(PreferenceStore.getLastExportAttempt(sdk.app) > 0);
        assertTrue(sdk.localSent(EventNames.getExportComplete_Action()));
        assertTrue(connectivityReceiverRegistered());
    }

    /** Job 4: stop takes the receivers down and closes the open connection row. */
    @Test
    public void stopUnregistersAndClosesOpenConnection() throws Exception {
        sdk.start();
        sdk.connectivityChange();
        assertTrue(await(() -> sdk.rows(DatabaseTables.connectionTable) == 1));
        assertEquals("0", sdk.value(DatabaseTables.connectionTable, "C5", 1));

        TNAT_SDK.stop();

        assertFalse(TNAT_SDK.isRunning());
        assertFalse(connectivityReceiverRegistered());
        assertNotEquals("0", sdk.value(DatabaseTables.connectionTable, "C5", 1));
    }
}
