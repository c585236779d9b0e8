/*
 * Drives the SDK's public entry points against a local LicenceServer. setUp grants three
 * permissions, starts the server on port 0 and stores "tut" settings pointing the deployment check
 * and registration at it; tearDown stops the server. Each test registers one collecting receiver
 * with listen, makes the call and reads the first collected intent through await, which pumps the
 * main looper. The null-config case needs neither, because it throws synchronously.
 */
package com.pritavex.nat.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.sdk.framework.TutelaSDKService;
import com.pritavex.sdk.framework.extended.TutelaSDKConfig;
import com.pritavex.standin.LicenceServer;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.SdkSettings;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's calls: initialize (plain, from a config, in a service) and registration, all ending
 * at the licence stand-in's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class TNAT_SDKTest {

    private Application app;
    private LicenceServer licence;
    /**
     * Every receiver that listen registers adds to this list; await returns only the first
     * element, so each test listens for a single action.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET");
        licence = new LicenceServer(0);
        new CPPSharedPreferences(app).putLatestConfiguration("tut", "{\"tutDeploymentCheckUrl\":\""
                + licence.getDeploymentCheckUrl() + "\",\"tutRegistrationUrl\":\"" + licence.getRegistrationUrl() + "\"}");
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Runs up to 300 passes of idle plus a 100 ms sleep, about 30 s, stopping as soon as anything
     * arrives; if nothing was received it fails the test.
     */
    private Intent await() throws InterruptedException {
        for (int i = 0; i < 300 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (received.isEmpty()) {
            fail("no broadcast");
        }
        return received.get(0);
    }

    @Test
    public void initializeIsRefusedByTheKeyCheck() throws Exception {
        listen(TNAT_SDK.getInitializationCompleteAction());

        TNAT_SDK.initialize("token-hash-salt", app);

        // The default of true means a missing success extra would fail this assertion rather than
        // pass it.
        assertFalse(await().getBooleanExtra(TNAT_SDK.getInitializationComplete_SuccessExtra(), true));
        assertFalse(TNAT_SDK.isInitialized());
    }

    @Test
    public void aNullConfigThrows() {
        try {
            TNAT_SDK.initialize("token-hash-salt", app, null);
            fail("no exception");
        } catch (TUException e) {
            // The exception's code must be ConfigMissingException, not just any TUException.
            assertEquals(TUException.ConfigMissingException, e.getException());
        }
    }

    @Test
    public void registrationIsRefusedByTheLicenceServer() throws Exception {
        listen(EventNames.getDeploymentKeyCallbackReceived());

        TNAT_SDK.registerWithApiKey("api-key", app, TutelaSDKConfig.builder().build());

        // The reply carries a serialized SdkSettings whose validation result must be false.
        SdkSettings settings = (SdkSettings) await().getSerializableExtra(EventNames.getDeploymentKeySuccess());
        assertFalse(settings.getValidationResult());
    }

    @Test
    public void aServiceConfigInitializesRunningInServiceWithItsNotification() throws Exception {
        listen(TNAT_SDK.getInitializationCompleteAction());
        TutelaSDKConfig config = TutelaSDKConfig.builder()
                .initMode(TutelaSDKConfig.TutelaSDKInitMode.FOREGROUND_SERVICE)
                .smallIcon(android.R.drawable.stat_notify_sync).title("Measuring").build();

        TNAT_SDK.initialize("token-hash-salt", app, config);

        // Robolectric records startService calls without running them, so the test takes the
        // recorded intent and builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TutelaSDKService.class.getName(), started.getComponent().getClassName());
        ServiceController<TutelaSDKService> service = Robolectric.buildService(TutelaSDKService.class, started);
        // The foreground notification is read only after both create and startCommand, with flags
        // 0 and start id 1.
        service.create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The title set on the config builder above must reach the notification.
        assertEquals("Measuring", shadowOf(notification).getContentTitle());
        // The init-complete broadcast is awaited, whatever its success extra, before the enabled
        // state is checked.
        await();
        assertTrue(SdkState.isEnabled());
    }
}
