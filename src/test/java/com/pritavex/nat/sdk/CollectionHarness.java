package com.pritavex.nat.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.standin.UploadServer;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Brings collection up the way the SDK does once the deployment key check has passed: the
 * validated key is in the configuration, then initializeSdkState and start(true) run, as in the
 * key-validation receiver. The check itself is never passed here.
 */
final class CollectionHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /** Where the export, log and connection-report URLs of the stored configuration point. */
    UploadServer upload;
    final List<Intent> local = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };

    CollectionHarness() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        SdkState.setApplication(app);
    }

    /** Stores the "tut" configuration: the given entries, then the upload URLs. */
    void configure(String entries) throws Exception {
        upload = new UploadServer(0, Files.createTempDirectory("uploads").toFile());
        String url = "http://127.0.0.1:" + upload.getPort() + "/upload.php";
        new CPPSharedPreferences(app).putLatestConfiguration("tut", "{" + entries + "\"tutExportLogServerUrl\":\"" + url
                + "\",\"tutLogDefaultLoggingUrl\":\"" + url + "\",\"tutConnectionChangeReportingUrl\":\"" + url + "\"}");
    }

    void start() throws Exception {
        if (upload == null) {
            configure("");
        }
        // Left behind by a passed key check (the DK receiver's path); the SDK's logger needs it.
        TUConfiguration.setValueFromPreferenceKey(app, TUConfiguration.sharedPreferenceDeploymentKey, "test-dk");
        // Static state (the open database of an earlier test) outlives a Robolectric test.
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        IntentFilter filter = new IntentFilter(EventNames.getExportComplete_Action());
        filter.addAction(NatSdkConstants.getQoSTPActionTag());
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        AutomatedCollection.initializeSdkState(app);
        SqliteUtilities.clearAllTables(SdkState.getDatabase(), true, false);
        AutomatedCollection.start(true);
        // Start asks for an export; its outcome's broadcast registers the receivers.
        if (!await(() -> localSent(EventNames.getExportComplete_Action()))) {
            throw new AssertionError("no export complete broadcast after start");
        }
    }

    void stop() {
        AutomatedCollection.stop(false);
        if (upload != null) {
            upload.stop();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** A location fix as the location services hand it on: [lat, lon, alt, hacc, vacc]. */
    void location(double lat, double lon) {
        Intent intent = new Intent(EventNames.getLocationChange());
        intent.putExtra(EventNames.getLocationChangeExtra1(), new double[]{lat, lon, 10, 5, 5});
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void wifi(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("standin-ap");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The platform's connectivity broadcast for the network set on the ShadowConnectivityManager. */
    void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    boolean connectivityReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    boolean localSent(String action) {
        for (Intent intent : local) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    int rows(String table) {
        return SqliteUtilities.getRowCount(SdkState.getDatabase(), table);
    }

    /** Rows of a table whose column holds the given value. */
    int count(String table, String column, Object value) {
        try (Cursor c = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + "=?",
                new String[]{String.valueOf(value)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** First value of a column in the row with the given _id. */
    String value(String table, String column, int id) {
        try (Cursor c = SdkState.getDatabase().rawQuery("SELECT " + column + " FROM " + table + " WHERE _id=?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Idles the main looper (posted work, AsyncTask results) until the condition holds, at most 20 s. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
