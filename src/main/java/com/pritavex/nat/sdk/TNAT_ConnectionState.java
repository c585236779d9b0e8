package com.pritavex.nat.sdk;

import android.util.SparseArray;

/**
 * This will store values describing the different states the network can be in.
 *
 */
public enum TNAT_ConnectionState
{
	/**
	 * This will describe the state being None
	 */
	None (-1),
	/**
	 * This will describe the state being WiFi
	 */
	Wifi (0),
	/**
	 * This will describe the state being on Wifi and roaming
	 */
	WifiRoaming (1),
	/**
	 * This will describe the state being on mobile (data) 
	 */
	Mobile (2),
	/**
	 * This will describe the state being on mobile (data) and roaming
	 */
	MobileRoaming(3),
	/**
	 * This will be utilized for any other state
	 */
	Unknown(-2);
	
	/**
	 * Must be unique across constants; the static block throws a RuntimeException on a duplicate
	 * when the enum class loads.
	 */
	private final int repNumber;
	
    private static final SparseArray repLookup = new SparseArray(values().length);

    /**
     * This will constructor utilize the rep number
     * @param repNumber
     */
	TNAT_ConnectionState(int repNumber) {
        this.repNumber = repNumber;
    }

	/**
     * This will return the specific enum state based on having the rep number
     * @param repNumber
     * @return
     */
    public static TNAT_ConnectionState fromRepNumber(int repNumber) {
        // Returns null for a number with no constant, for example 7; Unknown is not returned as a
        // fallback.
        return (TNAT_ConnectionState)repLookup.get(repNumber);
    }
    /**
     * Gets the rep number
     * @return
     */
    public int getRepNumber() {
        return repNumber;
    }
	 /**
	  * This will store each of the values by their rep number
	 */
	 static {
		 // Static initialisers run in textual order, so this block must stay after the repLookup
		 // declaration, or repLookup would still be null here.
		 for (TNAT_ConnectionState s : values()) {
			 if (null != repLookup.get(s.getRepNumber())) {
				 throw new RuntimeException("Duplicate representation number " + s.getRepNumber() + " for " + s.name() + ", already assigned to " + ((TNAT_ConnectionState) repLookup.get(s.getRepNumber())).name());
			 } else {
				 repLookup.put(s.getRepNumber(), s);
			 }
		 }
	 }
}
