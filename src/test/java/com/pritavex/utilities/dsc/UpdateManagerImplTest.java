/*
 * Checks that a configuration refresh in which every connection is refused still ends in a "TU:
 * Configuration_Refreshed" local broadcast. That broadcast must report failure, and the "tut"
 * configuration stored beforehand must stay readable. A ProxySelector installed before each test
 * sends every URI to a closed loopback port, and the original selector is put back afterwards.
 */
package com.pritavex.utilities.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerImplTest {

    /**
     * The JVM-wide default selector, restored after the test so later tests in the same JVM get it
     * back.
     */
    private ProxySelector previous;

    /** Every request goes to a closed port on 127.0.0.1, so the fixed lookup host is never contacted. */
    @Before
    public void refuseAllConnections() throws IOException {
        final int closedPort;
        // Binding port 0 yields a free port, and the try-with-resources closes it at once, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, goes through an HTTP proxy at the closed port, so
                // each request fails to connect.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void restore() {
        ProxySelector.setDefault(previous);
    }

    /** Job 12: a configuration download that yields no signed configuration broadcasts failure and keeps the stored one. */
    @Test
    public void refusedDownloadBroadcastsFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CPPSharedPreferences cpp = new CPPSharedPreferences(context);
        // Stored before the refresh so the final check can show it survived: getMaxDailyErrors
        // must still return this 7.
        cpp.putLatestConfiguration("tut", "{\"tutMaxDailyErrors\":7}");

        final Intent[] result = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter("TU: Configuration_Refreshed"));

        UpdateManagerFactory.getAnUpdateManager(context).refreshConfiguration(false);
        // Delivers the local broadcast posted to the main looper before the assertions read it.
        ShadowLooper.idleMainLooper();

        assertNotNull("no refresh broadcast", result[0]);
        // The default is true, so a broadcast that lacks the extra also fails this check.
        assertFalse(result[0].getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
        assertEquals(7, TUUpdaterFactory.getATuUpdater(context).getMaxDailyErrors());
    }
}
