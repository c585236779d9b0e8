/*
 * Lists the events that can trigger a test, each with an integer code, and builds a lookup from a
 * code back to its constant when the enum class is initialized.
 */
package com.pritavex.nat.sdk;

import android.util.SparseArray;

enum TNAT_SDK_TEST_TRIGGER_ENUM 
{
	OnStart(0),
	ConnectionChange(1),
	LocationChange(2),
	BackgroundFetch(3),
	OnStop(4),
	OnEnteringForeground(5),
	OnEnteringBackground(6),
	OnManualRequest(7),
	OnExport(8),
	OnServerResponseTimer(9),
	OnThroughputTimer(10),
	ConnectionEnd(11);

	private final int representation;	
	TNAT_SDK_TEST_TRIGGER_ENUM(int givenRepNum)
	{
		this.representation = givenRepNum;
	}
	
    private static final SparseArray<TNAT_SDK_TEST_TRIGGER_ENUM> triggersByValue = new SparseArray<TNAT_SDK_TEST_TRIGGER_ENUM>();
    
	/**
	 * Fills the lookup once. A repeated code throws a RuntimeException, which fails class
	 * initialization, so every code must be unique.
	 */
	static 
	{
		for (TNAT_SDK_TEST_TRIGGER_ENUM trigger : values())
        {
			if( triggersByValue.get(trigger.representation) != null) 				
			{
				throw new RuntimeException("Duplicate representation number "+ trigger.representation+ " for "+trigger.name()+", already assigned to "+ triggersByValue.get(trigger.representation).name());
			}
            triggersByValue.put(trigger.representation, trigger);
        }
    }

    /**
     * Returns null for a code that has no constant, such as 12 or -1.
     */
    public static TNAT_SDK_TEST_TRIGGER_ENUM getTriggerFromInt(int representation) 
    {
        return triggersByValue.get(representation);
    }
    
    public int getValue()
    {
    	return this.representation;
    }
}
