/*
 * Keeps one advertising ID string under the key "AppAAID" in a private SharedPreferences file,
 * behind a static getter and setter. Both log and swallow any exception. The getter then returns
 * null, as it also does when nothing has been stored.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

class AaidStore {

    private static String PREFS_NAME = "com.pritavex.Prefs.DeviceInfoPreferences";

    private AaidStore(){}

    static  String getAaid(Context context) {
        String aaid = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            aaid =  prefs.getString("AppAAID",null);
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "TUDeviceInfo", "Get Android Ad ID failed " + e.getMessage(), e);
        }
        return aaid;
    }

    static void setAaid(String aaid, Context context) {
        try {
            SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString("AppAAID", aaid);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later getAaid in the same process already sees the new value.
            prefsEditor.apply();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "TUDeviceInfo", "Set Android Ad ID failed " + e.getMessage(), e);
        }
    }
}
