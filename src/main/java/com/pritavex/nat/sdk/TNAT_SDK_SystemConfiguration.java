/*
 * Holds fixed SDK values: the version string, the database schema version and the required
 * permissions. It also reads and writes two file size limits, kept as long preferences, where each
 * getter and its setter share the same key.
 */
package com.pritavex.nat.sdk;

/**
 * INTERNAL USE ONLY
 */
class TNAT_SDK_SystemConfiguration
{
	private static final String SDK_Version = "4.4.138";
	private static final int database_version = 9;
	private static final String TAG = "TNAT_SDK_SysConfig";

	private static String[] REQUIRED_PERMISSIONS = new String[] { "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
			"android.permission.INTERNET" };

	
	static String getSdkVersion() {return SDK_Version;}
	static int getDatabaseVersion() { return database_version; }
	/**
	 * Returns the array itself, so a caller that changes an element changes it for every later
	 * caller.
	 */
	static String[] getRequiredPermissions() { return REQUIRED_PERMISSIONS; }
	
	/**
	 * Defaults to 8 MiB (1024*1024*8 = 8,388,608 bytes) when no value has been stored under this
	 * key.
	 */
	static long getHardFileSizeLimitation()
	{
		String key = "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()";
		return PreferenceStore.getLongPreferenceWithDefault(SdkState.getContext(), key, (1024*1024*8));
	}
	/**
	 * Defaults to 5 MiB (5,242,880 bytes) when unset.
	 */
	static long getSoftFileSizeLimitation()
	{
		String key = "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()";
		return PreferenceStore.getLongPreferenceWithDefault(SdkState.getContext(), key, (1024*1024*5));
	}
	static void setHardFileSizeLimitation(long size)
	{
		String key = "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()";
		PreferenceStore.setLongPreference(SdkState.getContext(), key, size);
	}
	static void setSoftFileSizeLimitation(long size)
	{
		String key = "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()";
		PreferenceStore.setLongPreference(SdkState.getContext(), key, size);
	}
}
