/*
 * Runs a whole host application under Robolectric in two halves. HostApp.onCreate is called before
 * the test because of the @Config application class. It starts three local servers, stores their
 * addresses as SDK settings, registers a printing receiver and calls initialize. The test method
 * then pumps the main looper with run and drives collection itself: it stores a key, fakes Wi-Fi,
 * location and connectivity, starts the SDK, prints the collected rows, exports and stops
 * everything. The servers sit in HostApp's fields, so the test can count uploads and stop them.
 */
package com.pritavex.nat.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.sdk.framework.extended.TutelaSDKConfig;
import com.pritavex.standin.LicenceServer;
import com.pritavex.standin.QosTestServer;
import com.pritavex.standin.UploadServer;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;

/**
 * The host's part, as the README's start command runs it under Robolectric: an Application that
 * starts the stubs/ stand-ins on 127.0.0.1, points the SDK's settings at them, builds the config and
 * initializes with a deployment key, then prints what comes back. The licence stand-in refuses the
 * key; the second half begins behind that check, as the key-validation receiver does after a pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostAppExample.HostApp.class)
public class HostAppExample {

    public static class HostApp extends Application {
        LicenceServer licence;
        UploadServer upload;
        QosTestServer qos;

        @Override
        public void onCreate() {
            super.onCreate();
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            try {
                // Each server is built with port 0 and its real port is read back with getPort or
                // getHttpPort, so every URL below follows whatever port the server ended up on.
                licence = new LicenceServer(0);
                upload = new UploadServer(0, new File(getFilesDir(), "received"));
                qos = new QosTestServer(0, 10050);
                String uploadUrl = "http://127.0.0.1:" + upload.getPort() + "/upload.php";
                // The "tut" settings are one JSON string built by concatenation. The deployment
                // check and registration go to the licence server, and the export, default logging
                // and connection-change URLs all go to the same upload path.
                new CPPSharedPreferences(this).putLatestConfiguration("tut", "{\"tutDeploymentCheckUrl\":\""
                        + licence.getDeploymentCheckUrl() + "\",\"tutRegistrationUrl\":\"" + licence.getRegistrationUrl()
                        + "\",\"tutExportLogServerUrl\":\"" + uploadUrl + "\",\"tutLogDefaultLoggingUrl\":\"" + uploadUrl
                        + "\",\"tutConnectionChangeReportingUrl\":\"" + uploadUrl + "\"}");
                String qosBase = "http://127.0.0.1:" + qos.getHttpPort();
                // ServerResponseURL takes a bare host, while the download and upload settings take
                // full URLs on the QoS server's HTTP port.
                TUConfiguration.setValueFromPreferenceKey(this, "ServerResponseURL", "127.0.0.1");
                TUConfiguration.setValueFromPreferenceKey(this, "DownloadURL", qosBase + "/download/testfile");
                TUConfiguration.setValueFromPreferenceKey(this, "UploadURL", qosBase + "/uploadfile");

                // The printer is registered for all three actions before initialize, so a
                // broadcast sent during or soon after initialization is still printed.
                for (String action : new String[] {TNAT_SDK.getInitializationCompleteAction(), TNAT_SDK.getQoSTestAction(),
                        EventNames.getExportComplete_Action()}) {
                    LocalBroadcastManager.getInstance(this).registerReceiver(printer, new IntentFilter(action));
                }
                TutelaSDKConfig config = TutelaSDKConfig.builder()
                        .initMode(TutelaSDKConfig.TutelaSDKInitMode.FOREGROUND).build();
                // onCreate cannot throw checked exceptions, so any failure is wrapped and aborts
                // the test setup.
                TNAT_SDK.initialize("token-hash-salt", this, config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A field initializer runs when the object is constructed, before onCreate, so printer is
         * already set when it is registered above even though it is declared later.
         */
        private final BroadcastReceiver printer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        };
    }

    /**
     * Wall-clock pump: each pass delivers the main looper's queued work, including local
     * broadcasts, then sleeps 50 ms so background threads can progress; run(2000) gives at most
     * about 40 passes.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void hostApp() throws Exception {
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        run(10000);
        System.out.println("initialized: " + TNAT_SDK.isInitialized());

        System.out.println("-- behind the key check --");
        // A deployment key is written straight into the stored settings before any of the
        // collection calls below.
        TUConfiguration.setValueFromPreferenceKey(app, "DeploymentKey", "example-dk");
        AutomationConfiguration.enableServerResponseTestOverWifi(true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        // Wi-Fi connection info with a fixed BSSID and SSID, plus an active connected Wi-Fi
        // network, match the server-response test being enabled over Wi-Fi just above.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setSSID("standin-ap");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        AutomatedCollection.initializeSdkState(app);
        TNAT_SDK.start();
        run(2000);
        // The fix is pushed only after start and a two-second pump, so it goes to whatever
        // location listeners are registered by then.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.4);
        fix.setLongitude(-75.7);
        shadowOf(locations).simulateLocation(fix);
        run(3000);
        // This is a global broadcast, not a local one, and it is followed by fifteen seconds of
        // pumping before the stored rows are read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(15000);
        System.out.println("running: " + TNAT_SDK.isRunning());
        System.out.println("Device rows: " + Arrays.deepToString(TNAT_SDK.getDeviceData()));
        System.out.println("Connection rows: " + Arrays.deepToString(TNAT_SDK.getConnectionData()));
        System.out.println("QoS rows: " + Arrays.deepToString(TNAT_SDK.getQoSData()));
        // Export is followed by a ten-second pump; the connection rows are printed again to
        // compare with those above, and the upload server's count shows how many posts arrived.
        TNAT_SDK.exportDatabase();
        run(10000);
        System.out.println("Connection rows after export: " + Arrays.deepToString(TNAT_SDK.getConnectionData()));
        System.out.println("uploads received: " + app.upload.getUploads().size());
        TNAT_SDK.stop();
        app.licence.stop();
        app.upload.stop();
        app.qos.stop();
    }
}
