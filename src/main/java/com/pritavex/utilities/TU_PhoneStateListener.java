/*
 * Telephony listener that caches the latest SignalStrength in a static field and passes cell
 * location changes to ConnectivityReceiver while the connection is not Wi-Fi.
 * enableTelephonyManager must run first to set the shared TelephonyManager.
 * startUpTelephoneManager then stores the context and registers for signal and cell location
 * events if the location permission check passes, and stopTelephoneManager unregisters. The ready
 * flag makes the first cell location callback after each start be skipped, not processed.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.connection.ConnectionInfo;
import com.pritavex.utilities.connection.ConnectivityReceiver;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.connection.TUConnectivityState;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

public class TU_PhoneStateListener extends PhoneStateListener {
    private static final String TAG = "TU_PhoneStateListener";
    /**
     * Shared by all instances; null until the first onSignalStrengthsChanged callback arrives.
     */
    private static SignalStrength cellularSignalStrength = null;
    /**
     * Set once by enableTelephonyManager; start and stop call listen() on it, so if it is unset
     * they hit a NullPointerException that is caught and logged.
     */
    private static TelephonyManager telephonyManager = null;

    public static void enableTelephonyManager(Context context) {
        if (getTelephonyManager() == null) {
            // Guarded by the null check above, so later calls with another context keep the first
            // manager.
            setTelephonyManager((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }
    }

    public static SignalStrength getCellularSignalStrength() {
        return cellularSignalStrength;
    }

    public static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    private static void setCellularSignalStrength(SignalStrength signalStrength) {
        TU_PhoneStateListener.cellularSignalStrength = signalStrength;
    }

    private static void setTelephonyManager(TelephonyManager telephonyManager) {
        TU_PhoneStateListener.telephonyManager = telephonyManager;
    }

    /**
     * Null until startUpTelephoneManager runs; cell location callbacks need it to build connection
     * info.
     */
    private Context context = null;

    /**
     * When true, the next cell location callback is skipped and the flag is cleared; each start
     * sets it back to true.
     */
    private boolean ready = true;

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        // Trace: after a start, ready is true, so the first callback takes the else branch and
        // clears it; the second callback, with a context set, is processed.
        if (context != null && ready == false) {
            // Snapshot built from the current time and the connectivity state read right now.
            ConnectionInfo connectionInfo = ConnectivityReceiver.createConnectionInfo(context, System.currentTimeMillis(), TUConnectionInformation.getConnectivityState(context));
            // Only cellular connection changes are processed here
            if (connectionInfo.getConnectivityState() != TUConnectivityState.Wifi && connectionInfo.getConnectivityState() != TUConnectivityState.WifiRoaming) {
                ConnectivityReceiver.processConnectionState(context, connectionInfo);
            }
        } else {
            ready = false;
            if (context == null) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Context is null in TU_PhoneStateListener", null);
            }
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        TU_PhoneStateListener.setCellularSignalStrength(signalStrength);
    }

    public void startUpTelephoneManager(Context context) {
        this.context = context;
        try {
            // If the permission check fails, nothing is registered and nothing is logged, yet
            // ready is still set below.
            if (TUUtilityFunctions.checkLocationPermissionAvailability(this.context)) {
                getTelephonyManager().listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
            }
            // Reset so the first cell location callback after this start is skipped.
            ready = true;
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Start Telephony Listener failed: " + e.getMessage(), e);
        }
    }

    public void stopTelephoneManager() {
        try {
            // LISTEN_NONE unregisters this listener; the stored context and the cached signal
            // strength are kept.
            getTelephonyManager().listen(this, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Stop Telephony Listener failed: " + e.getMessage(), e);
        }
    }
}
