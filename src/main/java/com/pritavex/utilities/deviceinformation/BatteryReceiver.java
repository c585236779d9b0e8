/*
 * Owns one shared BatteryStateReceiver in static fields. register attaches it to the system
 * battery-changed broadcast and unregister detaches and drops it. getBatteryData copies the
 * receiver's last level and status into a Bundle, translating the platform status into
 * TUDeviceBatteryState codes. The receiverRegistered flag turns repeated register or unregister
 * calls into no-ops.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

public class BatteryReceiver {

    private static final String TAG = "TUDeviceBatteryReceiver";
    private static boolean receiverRegistered = false;
    private static BatteryStateReceiver receiver = null;
    public static final String BATTERY_LEVEL_KEY = "BATTERY_LEVEL";
    public static final String BATTERY_STATE_KEY = "BATTERY_STATE";

    public static void register(Context context) {
        try {
            if(!receiverRegistered) {
                if(receiver == null) {
                    receiver = new BatteryStateReceiver();
                }

                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver normally gets the
                // current battery state right after registering.
                context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                receiverRegistered = true;
            }
        } catch(Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Error during registering battery receiver.", e);
        }
    }

    public static void unregister(Context context) {
        try {
            if(receiverRegistered){
                context.unregisterReceiver(receiver);
                // Dropping the receiver means the next register starts from a new instance whose
                // level and status are back at the default error code.
                receiver = null;
                receiverRegistered = false;
            }

        } catch(Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error during removing battery receiver.", e);
        }
    }

    public static Bundle getBatteryData() {
        Bundle data = new Bundle();
        // If nothing has registered yet, the fresh instance still holds its defaults, so the
        // Bundle reports the default error code as level and Unknown as state.
        if(receiver == null) {
            receiver = new BatteryStateReceiver();
        }

        data.putDouble(BATTERY_LEVEL_KEY, receiver.batteryLevel);
        int status = receiver.batteryStatus;
        if(status == TUException.getDefaultErrorCode()) {
            status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        }

        // This is a single else-if chain, so each status is translated once even though the enum
        // codes reuse the platform numbers. For example, BATTERY_STATUS_CHARGING (2) becomes 4. A
        // status matching no branch passes through unchanged.
        if(status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            status = TUDeviceBatteryState.TUDeviceBatteryStateUnknown.getValue();
        } else if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
            status = TUDeviceBatteryState.TUDeviceBatteryStateCharging.getValue();
        } else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            status = TUDeviceBatteryState.TUDeviceBatteryStateDischarging.getValue();
        } else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status = TUDeviceBatteryState.TUDeviceBatteryStateNotCharging.getValue();
        } else if(status == BatteryManager.BATTERY_STATUS_FULL) {
            status = TUDeviceBatteryState.TUDeviceBatteryStateFull.getValue();
        }

        data.putLong(BATTERY_STATE_KEY, status);
        return data;
    }
}
