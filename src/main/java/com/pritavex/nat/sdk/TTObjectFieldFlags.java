package com.pritavex.nat.sdk;

/**
 * The groups of device information a DeviceInfo collects. Each value maps onto the TUObjectFieldFlags
 * value of the same group.
 */
public enum TTObjectFieldFlags
{
	TTObjectCellular,
	TTObjectConnection,
	TTObjectDevice,
	TTObjectLocation,
	TTObjectWiFi
}
