package com.pritavex.nat.sdk;

/**
 * INTERNAL USE ONLY
 * <p>
 * The location settings, stored in the preferences. Each getter and its setter share one key, the
 * getter's name, and a getter returns the same default as NatConfigurationContainer when the key
 * was never set.
 */
class LocationConfiguration
{
	/** In metres; 30 when never set. */
	static int getLocationUpdateDistance()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationUpdateDistance()", 30);
	}
	static void setLocationUpdateDistance(int metres)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationUpdateDistance()", metres);
	}
	/** In seconds; 20 when never set. */
	static int getLocationUpdateTime()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationUpdateTime()", 20);
	}
	static void setLocationUpdateTime(int seconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationUpdateTime()", seconds);
	}
	/**
	 * Stored as the constant's position in TTNATLocationRequestType.values().
	 */
	static TNAT_SDK.TTNATLocationRequestType getLocationType()
	{
		return TNAT_SDK.TTNATLocationRequestType.values()[PreferenceStore.getIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationType()",
				NatSdkConstants.LOCATION_REQUEST_TYPE.ordinal())];
	}
	static void setLocationType(TNAT_SDK.TTNATLocationRequestType type)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationType()", type.ordinal());
	}
	/** A test runs on every Nth location change; 1 when never set. */
	static int getLocationServerResponseTestDelta()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationServerResponseTestDelta()", 1);
	}
	static void setLocationServerResponseTestDelta(int delta)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationServerResponseTestDelta()", delta);
	}
	static int getLocationThroughputTestDelta()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationThroughputTestDelta()", 1);
	}
	static void setLocationThroughputTestDelta(int delta)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "LocationConfiguration.getLocationThroughputTestDelta()", delta);
	}
}
