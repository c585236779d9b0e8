/*
 * Checks the daily error limit: with collection running and no active network, errors are logged
 * until logErrorMessage returns true. After that the kill switch must be on, the SDK stopped, and
 * a new initialize must report failure through its completion broadcast.
 */
package com.pritavex.nat.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Job 14: the error that reaches the daily limit turns the kill switch on and stops the SDK;
     * a following initialize is refused before any key check.
     */
    @Test
    public void dailyErrorLimitStopsTheSdkAndRefusesInitialize() throws Exception {
        shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sdk.start();
        assertTrue(TNAT_SDK.isRunning());

        boolean tripped = false;
        // At most ten errors are logged, stopping at the first call that returns true; if none
        // does, tripped stays false and the assertion fails.
        for (int i = 0; i < 10 && !tripped; i++) {
            tripped = ErrorReporter.logErrorMessage("ErrorReporterTest", "error", "error " + i);
        }

        assertTrue(tripped);
        assertTrue(PreferenceStore.isKillSwitchActivated(sdk.app));
        assertFalse(TNAT_SDK.isRunning());

        // A one-element array lets the anonymous receiver hand the intent back to the test.
        final Intent[] complete = new Intent[1];
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                complete[0] = intent;
            }
        }, new IntentFilter(TNAT_SDK.getInitializationCompleteAction()));
        AutomatedCollection.initialize("token-hash-salt", sdk.app);
        // Idling delivers the completion broadcast that initialize posts, before it is checked.
        ShadowLooper.idleMainLooper();

        // The success extra defaults to true, so an intent without it fails; no broadcast at all
        // leaves complete[0] null and also fails the test.
        assertFalse(complete[0].getBooleanExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), true));
    }
}
