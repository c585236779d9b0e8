/*
 * Checks that ConnectivityReceiver, once registered, answers one system CONNECTIVITY_ACTION
 * broadcast with exactly one local "TU: CONNECTIVITY_CHANGE" broadcast. Robolectric shadows first
 * fake a connected LTE mobile network with an operator name. The test then registers a collecting
 * receiver and ConnectivityReceiver, sends the system broadcast and idles the main looper. The
 * extras must hold every listed key and carry the faked state, operator and technology.
 */
package com.pritavex.utilities.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.EventNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Job "record connections", utilities side: a system connectivity change becomes the local broadcast nat reads. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    /**
     * Robolectric's application context, shared by the test body and tearDown so both use the same
     * registration.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Unregisters after each test so a registration made here does not outlive the test.
        ConnectivityReceiver.unregister(context);
    }

    @Test
    public void mobileChangeIsBroadcastUnderTheKeysNatReads() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile LTE network; this is where the expected Mobile
        // state at the end comes from.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read back as the service provider extra, so the later assertion expects "TestNet".
        shadowOf(tm).setNetworkOperatorName("TestNet");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        final List<Intent> received = new ArrayList<>();
        // Collects every local broadcast with the "TU: CONNECTIVITY_CHANGE" action, so the test
        // can count them as well as inspect them.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("TU: CONNECTIVITY_CHANGE"));

        // ConnectivityReceiver must be registered before the system broadcast is sent, or the
        // broadcast is never seen.
        ConnectivityReceiver.register(context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the system broadcast and then the local broadcast that
        // follows it, so both have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // One system change must yield exactly one local broadcast, not zero and not a duplicate.
        assertEquals(1, received.size());
        Bundle extras = received.get(0).getExtras();
        assertNotNull(extras);
        // Every key AutomatedCollection.buildConnectionInfo reads is present.
        for (String key : new String[]{EventNames.getConnectivityChangedType_Extra(), EventNames.getTech(),
                EventNames.getServiceProvider(), EventNames.getConnectivityChangedTime_Extra(), EventNames.getCid(),
                EventNames.getLac(), EventNames.getBssid(), EventNames.getSsid(), EventNames.getDhcpResponseTime(),
                EventNames.getAuthenticationTime(), EventNames.getMcc(), EventNames.getMnc(), EventNames.getTimeZone(),
                EventNames.getPci(), EventNames.getMobileChannel(), EventNames.getWifiFreq(), EventNames.getBsic()}) {
            assertTrue("missing " + key, extras.containsKey(key));
        }
        // The state travels as an int rep number and is mapped back with fromRepNumber before it
        // is compared.
        assertEquals(TUConnectivityState.Mobile,
                TUConnectivityState.fromRepNumber(extras.getInt(EventNames.getConnectivityChangedType_Extra())));
        assertEquals("TestNet", extras.getString(EventNames.getServiceProvider()));
        assertEquals(TUConnectionTechnology.LTE.getRepNumber(), extras.getInt(EventNames.getTech()));
    }
}
