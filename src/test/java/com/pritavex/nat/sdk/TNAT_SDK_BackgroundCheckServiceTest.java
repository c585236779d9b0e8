/*
 * Checks that, in service mode, collection keeps running while the app is in the background and
 * that the key check made on return stops it when refused. The test records the success extra of
 * every init-complete broadcast and points the deployment check at a local LicenceServer. It then
 * initializes in service mode and waits for the first result. Finally it starts collection,
 * backgrounds and restores an activity, and waits for the second result.
 */
package com.pritavex.nat.sdk;

import static com.pritavex.nat.sdk.CollectionHarness.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.standin.LicenceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 13 in a service (its own JVM: the service mode stays in the SDK's statics). */
@RunWith(RobolectricTestRunner.class)
public class TNAT_SDK_BackgroundCheckServiceTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Collection goes on in the background; on return the key is checked again, and the licence
     * stand-in's refusal stops it.
     */
    @Test
    public void aRefusedCheckOnReturnStopsCollection() throws Exception {
        LicenceServer licence = new LicenceServer(0);
        // One entry per init-complete broadcast: index 0 comes from initialization, index 1 from
        // the check on return.
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaulting to true means a broadcast without the extra counts as a pass, so the
                // assertFalse below needs an explicit false.
                results.add(intent.getBooleanExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), true));
            }
        }, new IntentFilter(TNAT_SDK.getInitializationCompleteAction()));
        try {
            sdk.configure("\"tutDeploymentCheckUrl\":\"" + licence.getDeploymentCheckUrl() + "\",");
            sdk.offline();
            TNAT_SDK.initializeRunningInService("token-hash-salt", sdk.app);
            assertTrue(await(() -> results.size() == 1));
            SdkState.setReady(false);
            sdk.start();
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            // Pausing and stopping the only activity puts the app in the background; in service
            // mode collection must still be running.
            activity.pause().stop();
            assertTrue(TNAT_SDK.isRunning());

            activity.start();

            assertTrue(await(() -> results.size() == 2));
            assertFalse(results.get(1));
            assertFalse(TNAT_SDK.isRunning());
            assertFalse(sdk.connectivityReceiverRegistered());
        } finally {
            licence.stop();
        }
    }
}
