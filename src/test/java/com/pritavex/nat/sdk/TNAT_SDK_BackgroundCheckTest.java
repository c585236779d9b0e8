package com.pritavex.nat.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.pritavex.utilities.TUConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TNAT_SDK_BackgroundCheckTest {

    private final CollectionHarness sdk = new CollectionHarness();

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Job 13: start registers the lifecycle callbacks; when the last activity stops, collection
     * stops, and the next activity start resumes it.
     */
    @Test
    public void stopsInBackgroundAndResumesInForeground() throws Exception {
        shadowOf((ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A key validated earlier and still valid, as the key check leaves it: no new check on resume.
        TUConfiguration.setValueFromPreferenceKey(sdk.app, TUConfiguration.sharedPreferenceGetDKExpirationTime,
                String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        SdkState.setReady(false); // lifecycle callbacks of an earlier test's application
        sdk.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(TNAT_SDK.isRunning());

        activity.pause().stop();
        assertFalse(TNAT_SDK.isRunning());

        activity.start();
        assertTrue(TNAT_SDK.isRunning());
    }
}
