/*
 * Static accessors for locale, build details, uptime, the advertising ID and a network hardware
 * address. getDeviceId decides whether to reuse the stored device ID or create a new one, reading
 * the creation time and refresh interval from DeviceIdStore. setupNewDeviceID generates a token,
 * records the current time as its creation date and stores it, so later calls measure the ID's age
 * from that moment.
 */
package com.pritavex.utilities.deviceinformation;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TUDeviceInfo {

    private static final String TAG = "TUDeviceInfo";

    public static String getDeviceLanguage() {
        Locale currentLang = Locale.getDefault();
        return getLanguageCode(currentLang);
    }

    private static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();

        // Locale.getLanguage returns the older codes iw, in and ji for Hebrew, Indonesian and
        // Yiddish, so they are mapped to he, id and yi.
        if (language.equalsIgnoreCase("IW")) {
            language = "he";
        } else if (language.equalsIgnoreCase("IN")) {
            language = "id";
        } else if (language.equalsIgnoreCase("JI")) {
            language = "yi";
        }
        return language;
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getDeviceOperatingSystem() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBuildNumber() {
        return Build.DISPLAY;
    }

    public static long getTotalTimeSinceLastBootMillis(){
        return SystemClock.elapsedRealtime();
    }


    public static String getAaid(Context context){
        return AaidStore.getAaid(context);
    }

    public static void setAaid(String aaid, Context context){
        AaidStore.setAaid(aaid, context);
    }

    public static String getDeviceId(Context context) {
        String deviceId;

        //Testing sending a device ID constant
        if("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT) || "vbox86p".equals(Build.PRODUCT)) {
            // These build products never read or write the stored ID or its creation date.
            return "ANDROID_TEST_DEVICE";
        }

        long creationDate = DeviceIdStore.getDeviceCreationDate(context);
        // The refresh interval is treated as minutes. 30 gives 1,800,000 ms, and 1440 gives
        // 86,400,000 ms, exactly one day, which sends the check through isTimeToRefreshId.
        long milliSecondGap = DeviceIdStore.getRefreshInterval(context) * 60 * 1000;

        // A zero interval means the ID never expires: the stored ID is reused, and a new one is
        // made only when none is stored.
        if (milliSecondGap == 0) {
            deviceId = DeviceIdStore.getStoredDeviceId(context);
            if (deviceId == null) {
                deviceId = setupNewDeviceID(context);
            }
        } else {
            // A creation date of 0 means none was recorded, which forces a new ID even if one is
            // stored.
            if (creationDate == 0) {
                deviceId = setupNewDeviceID(context);
            }
            /*
             * Longer than one day
             */
            else if (milliSecondGap >= 24 * 60 * 60 * 1000
                    && TUUtilityFunctions.isTimeToRefreshId(creationDate, DeviceIdStore.getRefreshInterval(context))) {
                deviceId = setupNewDeviceID(context);
            }
            /*
             * After the creation date of the device enough time has passed
             */
            else if ((creationDate + milliSecondGap) < System.currentTimeMillis()) {
                // With a 30-minute gap, an ID created at time T is replaced by the first call
                // after T + 1,800,000 ms.
                deviceId = setupNewDeviceID(context);
            }
            /*
             * Not enough time has passed return the old device id
             */
            else {
                deviceId = DeviceIdStore.getStoredDeviceId(context);
                if (deviceId == null) {
                    deviceId = setupNewDeviceID(context);
                }
            }
        }
        return deviceId;
    }

    public static String getDeviceMacAddress(String interfaceName) {
        try {
            List all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (Object aAll : all) {
                NetworkInterface interfc = (NetworkInterface) aAll;
                // With a null name, the first enumerated interface is used. Otherwise interfaces
                // are skipped until one matches the name, ignoring case.
                if (interfaceName != null) {
                    if (!interfc.getName().equalsIgnoreCase(interfaceName)){
                        continue;
                    }
                }

                byte[] mac = interfc.getHardwareAddress();
                // An interface without a hardware address ends the search with an empty string;
                // later interfaces are not tried.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two upper-case hex digits plus a colon, and the trailing
                    // colon is then removed, so bytes 0x0A, 0x1B give "0A:1B".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Get device MAC failed " + e.getMessage(), e);
        }
        return "";
    }

    private static String setupNewDeviceID(Context context) {
        String deviceId = DeviceIdStore.generateDeviceId();
        // The returned ID does not depend on whether either write succeeds.
        DeviceIdStore.storeCreationDate(context, System.currentTimeMillis());
        DeviceIdStore.storeDeviceId(context, deviceId);
        return deviceId;
    }

}
