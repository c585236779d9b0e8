/*
 * Receives battery-changed intents and keeps the latest level fraction and status. It sends a
 * local broadcast carrying the fraction whenever that fraction differs from the previous one.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUException;

class BatteryStateReceiver extends BroadcastReceiver {

    private static int lastScale = TUException.getDefaultErrorCode();
    private static int lastLevel = TUException.getDefaultErrorCode();
    int batteryStatus = TUException.getDefaultErrorCode();
    double batteryLevel = TUException.getDefaultErrorCode();

    @Override
    public void onReceive(Context context, Intent intent) {
        lastLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                TUException.getDefaultErrorCode());
        lastScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
                TUException.getDefaultErrorCode());
        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                TUException.getDefaultErrorCode());
        // The float cast makes this a fractional division: level 45 with scale 100 gives 0.45
        // rather than integer 0.
        double level = (float) lastLevel / lastScale;

        // A change in status alone updates batteryStatus but sends no broadcast. The first intent
        // broadcasts unless its fraction equals the initial default.
        if(batteryLevel != level) {
            batteryLevel = level;

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(EventNames.getBatteryChange());
            broadcastIntent.putExtra(EventNames.getBatteryLevel(), batteryLevel);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
