package com.pritavex.utilities.connection;

import android.util.SparseArray;

/**
 * The states the network can be in. The rep numbers are those of nat.sdk's TNAT_ConnectionState,
 * which compares stored states against its own.
 */
public enum TUConnectivityState {
    None(-1),
    Wifi(0),
    WifiRoaming(1),
    Mobile(2),
    MobileRoaming(3),
    Unknown(-2);

    private final int repNumber;

    private static final SparseArray<TUConnectivityState> repLookup = new SparseArray<>();

    TUConnectivityState(int repNumber) {
        this.repNumber = repNumber;
    }

    public static TUConnectivityState fromRepNumber(int repNumber) {
        return repLookup.get(repNumber);
    }

    public int getRepNumber() {
        return repNumber;
    }

    static {
        for (TUConnectivityState s : values()) {
            repLookup.put(s.getRepNumber(), s);
        }
    }
}
