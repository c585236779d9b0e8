/*
 * Names the mobile network technologies, each carrying the TelephonyManager NETWORK_TYPE value it
 * stands for, so a technology can be turned back into that constant.
 */
package com.pritavex.utilities.connection;

import android.telephony.TelephonyManager;

/**
 * The mobile technologies, numbered as TelephonyManager's NETWORK_TYPE constants they are mapped
 * from.
 */
public enum TUConnectionTechnology {
    UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN),
    GPRS(TelephonyManager.NETWORK_TYPE_GPRS),
    EDGE(TelephonyManager.NETWORK_TYPE_EDGE),
    UMTS(TelephonyManager.NETWORK_TYPE_UMTS),
    CDMA(TelephonyManager.NETWORK_TYPE_CDMA),
    EVDO0(TelephonyManager.NETWORK_TYPE_EVDO_0),
    EVDOA(TelephonyManager.NETWORK_TYPE_EVDO_A),
    XRTT(TelephonyManager.NETWORK_TYPE_1xRTT),
    HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA),
    HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA),
    HSPA(TelephonyManager.NETWORK_TYPE_HSPA),
    IDEN(TelephonyManager.NETWORK_TYPE_IDEN),
    EVDOB(TelephonyManager.NETWORK_TYPE_EVDO_B),
    LTE(TelephonyManager.NETWORK_TYPE_LTE),
    EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD),
    HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP),
    GSM(TelephonyManager.NETWORK_TYPE_GSM),
    TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA),
    IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN);

    /**
     * Read through getRepNumber by code that switches on NETWORK_TYPE constants, as TUObject's
     * getGeneration does; compare this value rather than the ordinal when matching constants.
     */
    private final int repNumber;

    TUConnectionTechnology(int repNumber) {
        this.repNumber = repNumber;
    }

    public int getRepNumber() {
        return repNumber;
    }
}
