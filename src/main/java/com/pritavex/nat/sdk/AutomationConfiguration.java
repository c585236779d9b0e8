/*
 * Reads and writes the automated collection settings straight through PreferenceStore, with one
 * static getter per setting and a setter for all but one, grouped by area. Each method fetches the
 * context from SdkState at call time and nothing is cached here, so every getter call goes back to
 * the store. A getter and its setter only form a pair because they pass the same key string;
 * renaming a method without keeping that string would make the getter fall back to its default for
 * values already stored. No setter checks its range, so zero, negative or very large values are
 * stored exactly as given.
 */
package com.pritavex.nat.sdk;

import java.util.ArrayList;

/**
 * INTERNAL USE ONLY
 * <p>
 * The automated collection settings (tests, export, filters, application data usage), stored in
 * the preferences. Each getter and its setter share one key, the getter's name, and a getter
 * returns the same default as NatConfigurationContainer when the key was never set.
 */
class AutomationConfiguration
{
	/*
	 * Application data usage
	 */
	static boolean isCollectingAppDataUsage()
	{
		// When the key was never written, the NatSdkConstants value is returned but not written
		// back, so changing that constant changes the result on every install that never called
		// the setter.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isCollectingAppDataUsage()", NatSdkConstants.defaultCollectingAppDataUsage);
	}
	static void enableCollectingAppDataUsage(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isCollectingAppDataUsage()", enable);
	}
	static int getNumberOfApplicationsToTrack()
	{
		// The count is stored without bounds. The same setting, read through
		// NatConfigurationContainer, is what InsertDataHelper passes as the size limit of the
		// application data usage list.
		return PreferenceStore.getIntPreference(SdkState.getContext(), "AutomationConfiguration.getNumberOfApplicationsToTrack()", NatSdkConstants.defaultNumberOfApplicationsToTrack);
	}
	static void setNumberOfApplicationsToTrack(int number)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "AutomationConfiguration.getNumberOfApplicationsToTrack()", number);
	}
	static boolean includeSystemApps()
	{
		// Works together with the list read below: InsertDataHelper passes both, taken from
		// NatConfigurationContainer, to the application data usage list.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.includeSystemApps()", NatSdkConstants.defaultIncludeSystemApps);
	}
	static void setIncludeSystemApps(boolean include)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.includeSystemApps()", include);
	}
	static ArrayList getListofSystemAppsToInclude()
	{
		// Returns a raw ArrayList read through the string list methods, so callers cast each
		// element to String.
		return PreferenceStore.getStringListPreference(SdkState.getContext(), "AutomationConfiguration.getListofSystemAppsToInclude()", NatSdkConstants.defaultSystemAppsToInclude);
	}
	static void setListofSystemAppsToInclude(ArrayList apps)
	{
		PreferenceStore.setStringListPreference(SdkState.getContext(), "AutomationConfiguration.getListofSystemAppsToInclude()", apps);
	}

	/*
	 * WiFi scans and dynamic configuration
	 */
	static boolean isCollectingWifiScans()
	{
		// Unlike most neighbours, this default is the literal false rather than a NatSdkConstants
		// value, so it does not follow changes to those constants.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isCollectingWifiScans()", false);
	}
	static void enableCollectingWifiScans(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isCollectingWifiScans()", enable);
	}
	static boolean isDynamicConfigurationEnabled()
	{
		// No method in this class writes this key, so this yields the NatSdkConstants default
		// until something else stores a value under the same string.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isDynamicConfigurationEnabled()", NatSdkConstants.defaultDynamicConfigurationEnabled);
	}

	/*
	 * Export
	 */
	static boolean isPeriodicExportEnabled()
	{
		// Returns true until enablePeriodicExport(false) stores a value; the default is a literal,
		// not a constant.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicExportEnabled()", true);
	}
	static void enablePeriodicExport(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicExportEnabled()", enable);
	}
	/** In minutes; 1440 (one day) when never set. */
	static int getPeriodicExportTimerFrequency()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "AutomationConfiguration.getPeriodicExportTimerFrequency()", NatSdkConstants.MINUTES_PER_DAY);
	}
	static void setPeriodicExportTimerFrequency(int minutes)
	{
		// Minutes as given: 60 stores an hourly timer, and 1440 matches the unset default of one
		// day.
		PreferenceStore.setIntPreference(SdkState.getContext(), "AutomationConfiguration.getPeriodicExportTimerFrequency()", minutes);
	}
	static boolean isExportingOnCellular()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingOnCellular()", NatSdkConstants.defaultExportingOnCellular);
	}
	static void setExportingOnCellular(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingOnCellular()", enable);
	}
	static boolean isExportingOnWifi()
	{
		// The WiFi and cellular export flags use separate keys, so setting one never changes the
		// other, and both may be off at once.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingOnWifi()", NatSdkConstants.defaultExportingOnWifi);
	}
	static void setExportingOnWifi(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingOnWifi()", enable);
	}
	static boolean isExportingErrorLogsWithData()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingErrorLogsWithData()", NatSdkConstants.defaultExportingErrorLogsWithData);
	}
	static void setExportingErrorLogsWithData(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isExportingErrorLogsWithData()", enable);
	}

	/*
	 * Periodic tests
	 */
	static boolean isPeriodicThroughputTestEnabled()
	{
		// Literal default true, so the periodic throughput test counts as enabled on a fresh
		// install.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicThroughputTestEnabled()", true);
	}
	static void enablePeriodicThroughputTest(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicThroughputTestEnabled()", enable);
	}
	/** In seconds; 300 when never set. */
	static int getPeriodicThroughputFrequency()
	{
		// Seconds, unlike the export timer, which is in minutes: 300 here is five minutes, while
		// the export timer's 1440 is one day, so mixing the two units would shift a schedule by a
		// factor of 60.
		return PreferenceStore.getIntPreference(SdkState.getContext(), "AutomationConfiguration.getPeriodicThroughputFrequency()", 300);
	}
	static void setPeriodicThroughputFrequency(int seconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "AutomationConfiguration.getPeriodicThroughputFrequency()", seconds);
	}
	static boolean isPeriodicServerResponseTestEnabled()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicServerResponseTestEnabled()", true);
	}
	static void enablePeriodicServerResponseTest(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPeriodicServerResponseTestEnabled()", enable);
	}
	/** In seconds; 60 when never set. */
	static int getServerResponseTestFrequency()
	{
		// Sixty seconds when unset, one fifth of the throughput test default of 300.
		return PreferenceStore.getIntPreference(SdkState.getContext(), "AutomationConfiguration.getServerResponseTestFrequency()", 60);
	}
	static void setServerResponseTestFrequency(int seconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "AutomationConfiguration.getServerResponseTestFrequency()", seconds);
	}

	/*
	 * Tests per network type
	 */
	static boolean isServerResponseTestOverCellularEnabled()
	{
		// Per-network defaults are all literals and differ by test: server response over cellular
		// is on, server response over WiFi is off, and throughput is off on both cellular and
		// WiFi.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isServerResponseTestOverCellularEnabled()", true);
	}
	static void enableServerResponseTestOverCellular(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isServerResponseTestOverCellularEnabled()", enable);
	}
	static boolean isThroughputOverCellularEnabled()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isThroughputOverCellularEnabled()", false);
	}
	static void enableThroughputTestOverCellular(boolean enable)
	{
		// The setter is named enableThroughputTestOverCellular, but it writes the getter's key
		// isThroughputOverCellularEnabled(), and that shared string is what ties the pair
		// together.
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isThroughputOverCellularEnabled()", enable);
	}
	static boolean isThroughputOverWifiEnabled()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isThroughputOverWifiEnabled()", false);
	}
	static void enableThroughputTestOverWifi(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isThroughputOverWifiEnabled()", enable);
	}
	static boolean isServerResponseTestOverWifiEnabled()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isServerResponseTestOverWifiEnabled()", false);
	}
	static void enableServerResponseTestOverWifi(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isServerResponseTestOverWifiEnabled()", enable);
	}

	/*
	 * Filters: lists are stored as JSON arrays
	 */
	static ArrayList getNetworkTestFilter()
	{
		// Raw list of strings, read and written through the string list methods with the same key.
		return PreferenceStore.getStringListPreference(SdkState.getContext(), "AutomationConfiguration.getNetworkTestFilter()", NatSdkConstants.defaultNetworkTestFilter);
	}
	static void setNetworkTestFilter(ArrayList networks)
	{
		PreferenceStore.setStringListPreference(SdkState.getContext(), "AutomationConfiguration.getNetworkTestFilter()", networks);
	}
	/** Each element is a Double[4]: two latitude and longitude pairs. */
	static ArrayList getLocationFilter()
	{
		// Read through getLocationListPreference, but written by the setter below through
		// saveStringList. A change to how the entries are stored must be made on both paths, or
		// the Double[4] entries will no longer read back.
		return PreferenceStore.getLocationListPreference(SdkState.getContext(), "AutomationConfiguration.getLocationFilter()", NatSdkConstants.defaultLocationFilter);
	}
	static void setLocationFilter(ArrayList locations)
	{
		PreferenceStore.saveStringList(SdkState.getContext(), "AutomationConfiguration.getLocationFilter()", locations);
	}

	/*
	 * Test triggers and passive mode
	 */
	static boolean isQoSTestOnConnectivityChangeEnabled()
	{
		// Literal default true, so a QoS test on connectivity change counts as enabled until a
		// caller turns it off.
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()", true);
	}
	static void enableQoSTestOnConnectivityChange(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()", enable);
	}
	static boolean isQoSTestOnLocationChange()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isQoSTestOnLocationChange()", NatSdkConstants.defaultQoSTestOnLocationChange);
	}
	static void enableQoSTestOnLocationChange(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isQoSTestOnLocationChange()", enable);
	}
	static boolean isPassiveModeEnabled()
	{
		return PreferenceStore.getBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPassiveModeEnabled()", NatSdkConstants.defaultPassiveModeEnabled);
	}
	static void enablePassiveMode(boolean enable)
	{
		PreferenceStore.setBooleanPreference(SdkState.getContext(), "AutomationConfiguration.isPassiveModeEnabled()", enable);
	}

	/*
	 * Minimum time between tests, in seconds
	 */
	static long getMinPassiveTestDelta()
	{
		// Long values, read through getLongPreferenceWithDefault and written through
		// setLongPreference, with the seconds stored as given; for example, 600 stores a ten
		// minute minimum gap.
		return PreferenceStore.getLongPreferenceWithDefault(SdkState.getContext(), "AutomationConfiguration.getMinPassiveTestDelta()", NatSdkConstants.defaultMinPassiveTestDelta);
	}
	static void setMinPassiveTestDelta(long seconds)
	{
		PreferenceStore.setLongPreference(SdkState.getContext(), "AutomationConfiguration.getMinPassiveTestDelta()", seconds);
	}
	static long getMinResponseTestDelta()
	{
		return PreferenceStore.getLongPreferenceWithDefault(SdkState.getContext(), "AutomationConfiguration.getMinResponseTestDelta()", NatSdkConstants.defaultMinResponseTestDelta);
	}
	static void setMinResponseTestDelta(long seconds)
	{
		PreferenceStore.setLongPreference(SdkState.getContext(), "AutomationConfiguration.getMinResponseTestDelta()", seconds);
	}
	static long getMinThroughputTestDelta()
	{
		return PreferenceStore.getLongPreferenceWithDefault(SdkState.getContext(), "AutomationConfiguration.getMinThroughputTestDelta()", NatSdkConstants.defaultMinThroughputTestDelta);
	}
	static void setMinThroughputTestDelta(long seconds)
	{
		PreferenceStore.setLongPreference(SdkState.getContext(), "AutomationConfiguration.getMinThroughputTestDelta()", seconds);
	}
}
