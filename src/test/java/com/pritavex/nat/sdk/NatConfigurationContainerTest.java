/*
 * Checks that a stored configuration is applied when a refresh is announced. The test cuts the
 * network, clears the update manager, starts collection through CollectionHarness and waits for
 * the first export-complete broadcast. Only then does it listen for the processed broadcast, store
 * new "nat" values and send the refresh, idling the main looper to deliver it before checking the
 * broadcast and the settings.
 */
package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NatConfigurationContainerTest {

    /**
     * JUnit creates a new test instance, and so a new harness, for each test; tearDown stops it.
     */
    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Job 12: a configuration the updater has stored and announced ("TU: Configuration_Refreshed")
     * is applied, "TNAT: DSC_PROCESSED_Action" goes out, and the settings hold the new values.
     */
    @Test
    public void storedConfigurationIsAppliedAndBroadcast() throws Exception {
        shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SdkState.setUpdateManager(null); // an earlier test's manager reads that test's application
        sdk.start();
        assertTrue(await(() -> sdk.localSent(EventNames.getExportComplete_Action())));
        // A one-element array lets the anonymous receiver record the intent it gets.
        final Intent[] processed = new Intent[1];
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                processed[0] = intent;
            }
        }, new IntentFilter("TNAT: DSC_PROCESSED_Action"));

        // The values are JSON strings; the assertions expect "900" back as the int 900 and
        // location type "2" as PRIORITY_HIGH_ACCURACY.
        new CPPSharedPreferences(sdk.app).putLatestConfiguration("nat",
                "{\"default\":{\"periodicThroughputTestFrequency\":\"900\",\"locationRequestType\":\"2\"}}");
        Intent refreshed = new Intent("TU: Configuration_Refreshed");
        // The extras report a successful download of a changed configuration.
        refreshed.putExtra("TU: DOWNLOAD_DSC_SUCCESS", true);
        refreshed.putExtra("TU: UNCHANGED_CONFIGURATION", false);
        LocalBroadcastManager.getInstance(sdk.app).sendBroadcast(refreshed);
        // Idling delivers the local broadcast, and any work it posts, before the assertions.
        ShadowLooper.idleMainLooper();

        assertNotNull("no DSC_PROCESSED broadcast", processed[0]);
        assertTrue(processed[0].getBooleanExtra("TNAT: DSC_IS_NEW_EXTRA", false));
        assertEquals(900, AutomationConfiguration.getPeriodicThroughputFrequency());
        assertEquals(TNAT_SDK.TTNATLocationRequestType.PRIORITY_HIGH_ACCURACY, LocationConfiguration.getLocationType());
    }
}
