/*
 * Stores SDK state in one private SharedPreferences file named by PREFS_NAME, covering the kill
 * switch, export bookkeeping, error counters, test counters, device ID and SDK version. Each named
 * accessor pairs a fixed key string with a typed generic helper. Setters write through
 * Editor.commit(), which persists synchronously and reports success as a boolean; some wrappers
 * return that boolean and others drop it. When the context is null, and when a read throws an
 * Exception that is caught, readers log where relevant and return a fallback: 0, false, the
 * caller's default, or "0.0.0" for the SDK version. List preferences are kept as JSON array
 * strings and parsed back through NatConfigurationContainer.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

/**
* Class Name: PreferenceStore
* <p>
* 
* Purpose: This class serves as an internal interface for setting and 
* getting SDK related data in shared preferences. 
*
**/
public class PreferenceStore {
	/**
	 * Every read and write here uses this file name; changing it would leave all previously stored
	 * values unreachable.
	 */
	private static final String PREFS_NAME = "com.Tutela.NAT.SDK";
	static String TAG ="TNAT_INTERNAL_Pref";
	
/**
* Sets Boolean Preference for activation of Kill Switch
**/
	static void setKillSwitchActivated(Context context, boolean killSwitchActivated){
		// The commit result is discarded, so a failed write shows up only in the log.
		String activeKey = getKillSwitchActivatedKey();
		setBooleanPreference(context, activeKey, killSwitchActivated);
	}
	
/**
* Sets Boolean Preference for Failure of Last Export
**/
	static void setLastExportFailed(Context context, boolean lastExportFailed){
		String lastExportFailedKey = getLastExportFailedKey();
		setBooleanPreference(context, lastExportFailedKey, lastExportFailed);
	}
	
/**
* Sets Integer Preference for Error Count in Period and returns the stored value
**/
	static int setErrorCountInPeriod(Context context, int errorCount){
		// Returns the value read back after the write, so on a failed commit the caller gets the
		// previously stored count, or 0 if none. For example, with 3 stored and a failed write of
		// 4, the result is 3.
		String errorCountKey = getErrorCountInPeriodKey();
		setIntPreference(context, errorCountKey, errorCount);
		return PreferenceStore.getErrorCountInPeriod(context);
	}
	
/**
* Sets String Preference for Current SDK Version
**/
	static void setSdkVersion(Context context, String sdkVersion){
		String sdkVersionKey = getSdkVersionKey();
		setStringPreference(context, sdkVersionKey, sdkVersion);
	}

/**
* Sets String Preference for DeviceID
**/
	static boolean setDeviceId(Context context, String deviceId){
		String deviceIdKey = getDeviceIdKey();
	  // Returns true only when the commit succeeded; a null context also gives false.
	  return setStringPreference(context, deviceIdKey, deviceId);
	}
	
/**
* Sets Long Preference for Error Period Start Time
**/
	static void setErrorPeriodStartTime(Context context, long errorPeriodStart){
		String errorPeriodStartTimeKey = getErrorPeriodStartTimeKey();
		// The result is dropped here, unlike the export and counter setters below, which pass the
		// commit result on.
		setLongPreference(context, errorPeriodStartTimeKey, errorPeriodStart);
	}
	
/**
* Sets Long Preference for Counter for Passive Tests
**/
	static boolean setPassiveTestCounter(Context context, long passiveTestCounter){
		String passiveTestCounterKey = getPassiveTestCounterKey();
		// True only after a successful commit, so callers can tell whether the counter actually
		// persisted.
		return setLongPreference(context, passiveTestCounterKey, passiveTestCounter);
	}
	
/**
* Sets Long Preference for Last Export Time
**/
	static boolean setLastExportTime(Context context, long lastExportTime){
		String lastExportTimeKey = getLastExportTimeKey();
		// Returns the commit result; a null context or an exception gives false and leaves the
		// stored time unchanged.
		return setLongPreference(context, lastExportTimeKey, lastExportTime);
	}
	
/**
* Sets Long Preference for Last Export Attempt
**/
	static boolean setLastExportAttempt(Context context, long lastExportAttempt){
		String lastExportAttemptKey = getLastExportAttemptKey();
		return setLongPreference(context, lastExportAttemptKey, lastExportAttempt);
	}
	
/**
* Sets Boolean Preference for Pending Export
**/
	static boolean setPendingExport(Context context, boolean pendingExport){
		String pendingExportKey = getPendingExportKey();
		// Returns the commit result, so callers relying on this flag can detect that it was not
		// saved.
		return setBooleanPreference(context, pendingExportKey, pendingExport);
	}
	
/**
* Sets Boolean Preference for Export in Progress
**/
	static boolean setExportInProgress(Context context, boolean exportInProgress){
		String exportInProgressKey = getExportInProgressKey();
		return setBooleanPreference(context, exportInProgressKey, exportInProgress);
	}
	
/**
* Sets Boolean Preference for FirstSuccessfulExport After Failure
**/
	static void setFirstSuccessExportAfterFail(Context context, boolean successExportAfterFail){
		String firstSuccessExportAfterFailKey = getFirstSuccessExportAfterFailKey();
		setBooleanPreference( context, firstSuccessExportAfterFailKey, successExportAfterFail);
	}
	
/**
* Sets Integer Preference for Location Throughput Test Counter
**/
	static void setLocationThroughputTestCounter(Context context, int locationThroughputTestCounter){
		String locationThroughputTestCounterKey = getLocationThroughputTestCounterKey();
		setIntPreference(context, locationThroughputTestCounterKey, locationThroughputTestCounter);
	}
	
/**
* Sets Integer Preference for Location Server Response Test Counter
**/
	static void setLocationServerResponseTestCounter(Context context, int locationServerResponseTestCounter){
		String locationServerResponseTestCounterKey = getLocationServerResponseTestCounterKey();
		setIntPreference(context, locationServerResponseTestCounterKey, locationServerResponseTestCounter);
	}
	
/**
* Sets Long Preference for Last Dk Check Time
**/
	static boolean setLastDkCheckTime(Context context, long lastDkCheckTime){
		String lastDkCheckTimeKey = getLastDkCheckTimeKey();
		// Returns the commit result from setLongPreference; a null context gives false.
		return setLongPreference(context, lastDkCheckTimeKey, lastDkCheckTime);
	}
	
/**
* Sets Boolean Preference for Archiving in Progress
**/
	static boolean setArchivingInProgress(Context context, boolean archivingInProgress){
		String archivingInProgressKey = getArchivingInProgressKey();
		return setBooleanPreference(context, archivingInProgressKey, archivingInProgress);
	}
	
/**
* Gets Boolean Preference for Kill Switch Activation
**/
	static boolean isKillSwitchActivated(Context context) {
		String activeKey = getKillSwitchActivatedKey();
		// A missing key, a null context and a failed read all read as false, so a kill switch that
		// was never set counts as not activated.
		return getBooleanPreferenceOrFalse(context, activeKey);
	}
	
/**
* Gets Boolean Preference for Last Export Failed
**/
	static boolean isLastExportFailed(Context context){
		String lastExportFailedKey = getLastExportFailedKey();
		return getBooleanPreferenceOrFalse(context, lastExportFailedKey);
	}
	
/**
* Gets Integer Preference for Error Count in Period
**/
	static int getErrorCountInPeriod(Context context){
		String errorCountInPeriodKey = getErrorCountInPeriodKey();
		// A missing key, a null context or a failed read all yield 0, which is indistinguishable
		// from a stored count of 0.
		return getIntPreferenceOrZero(context, errorCountInPeriodKey);
		
	}
	
/**
* Gets Long Preference for Error Period Start Time
**/
	static long getErrorPeriodStartTime(Context context) {
		String key = getErrorPeriodStartTimeKey();
		// 0 stands both for "no period start recorded" and for an actual stored 0.
		return getLongPreference(context, key);
	}
	
/**
* Gets Integer Preference for Location Throughput Test Counter
**/
	static int getLocationThroughputTestCounter(Context context){
		String locationThroughputTestCounterKey = getLocationThroughputTestCounterKey();
		return getIntPreferenceOrZero(context, locationThroughputTestCounterKey);
	}
	
/**
* Gets Integer Preference for Location Server Response Test Counter
**/
	static int getLocationServerResponseTestCounter(Context context){
		String locationServerResponseTestCounterKey = getLocationServerResponseTestCounterKey();
		return getIntPreferenceOrZero(context, locationServerResponseTestCounterKey);
	}
	
/**
* Gets Long Preference for Passive Tests
**/
	static long getPassiveTestCounter(Context context){
		String counterKey = getPassiveTestCounterKey();
		// Returns 0 until a counter value has been stored.
		return getLongPreference(context, counterKey);
	}
	
/**
* Gets Long Preference for Last Export Time
**/
	static long getLastExportTime(Context context){
		String lastExportTimeKey = getLastExportTimeKey();
		// 0 means no export time has been stored, or the read failed.
		return getLongPreference(context, lastExportTimeKey);
	}
	
/**
* Gets Long Preference for Last Export Attempt
**/
	static long getLastExportAttempt(Context context){
		String lastExportAttemptKey = getLastExportAttemptKey();
		return getLongPreference(context, lastExportAttemptKey);
	}
	
/**
* Gets Long Preference for Last Dk Check Time 
**/
	static long getLastDkCheckTime(Context context){
		String lastDkCheckTimeKey = getLastDkCheckTimeKey();
		return getLongPreference(context, lastDkCheckTimeKey);
	}
	
/**
* Gets Boolean Preference for Pending Export
**/
	static boolean isPendingExport(Context context){
		String pendingExportKey = getPendingExportKey();
		// Missing, null-context and failed reads all give false, so a pending export is reported
		// only once the flag has been written as true.
		return getBooleanPreferenceOrFalse(context, pendingExportKey);
	}
	
/**
* Gets Boolean Preference for First Successful Export After Failure
**/
	static boolean isFirstSuccessExportAfterFail(Context context){
		String firstSuccessExportAfterFailKey = getFirstSuccessExportAfterFailKey();
		return getBooleanPreferenceOrFalse(context, firstSuccessExportAfterFailKey);
	}
	
/**
* Gets Boolean Preference for Export in Progress
**/
	static boolean isExportInProgress(Context context){
		String exportInProgressKey = getExportInProgressKey();
		return getBooleanPreferenceOrFalse(context, exportInProgressKey);
	}
	
/**
* Gets Boolean Preference for Archiving in Progress
**/
	static boolean isArchivingInProgress(Context context){
		String archivingInProgressKey = getArchivingInProgressKey();
		return getBooleanPreferenceOrFalse(context, archivingInProgressKey);
	}
	
/**
* Gets String Preference for DeviceID
**/
	static String getDeviceId(Context context){
		String deviceIdKey = getDeviceIdKey();
		// Returns null when no ID has been stored or the context is null, so callers need a null
		// check before using the ID.
		return getStringPreference(context, deviceIdKey, null);
	}
	
/**
* Gets String Preference for Current SDK Version
**/
	static String getSdkVersion(Context context){
		// "0.0.0" is returned when no version has been stored yet or the read fails.
		return getStringPreference(context, getSdkVersionKey(), "0.0.0");
	}
	
/**
* Gets a stored JSON array preference parsed as a location filter, or the default on failure
**/
	static ArrayList getLocationListPreference(Context context, String key, ArrayList def) {
		if (context != null) {
			try {
				// The default is serialized to JSON so that a missing key is parsed by the same
				// path as a stored value; the result then comes from parseLocationFilter, not from
				// def itself.
				String defAsString = new JSONArray(def).toString();
				
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				// A stored value that is not a valid JSON array throws here, and the method falls
				// back to def.
				JSONArray storedArray = new JSONArray(prefs.getString(key, defAsString));
				
				return NatConfigurationContainer.parseLocationFilter(storedArray);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
				// Any exception, including one from the parser, returns def unchanged.
				return def;
			}
		} else {
			return def;
		}
		
	}
	
/**
* Gets a stored JSON array preference parsed as a string list, or the default on failure
**/
	static ArrayList getStringListPreference(Context context, String key, ArrayList def){
		if (context != null) {
			try {
				String defAsString = new JSONArray(def).toString();
				
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				// Same fallback scheme as getLocationListPreference, but the array is parsed as
				// plain strings.
				String prefsAsString = prefs.getString(key, defAsString);
				
				JSONArray storedArray = new JSONArray(prefsAsString);
				return NatConfigurationContainer.parseStringArray(storedArray);
				
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
				return def;
			}
		} else {
			return def;
		}
	}
	
/**
* Stores an ArrayList Preference as a JSON array string
**/
	static boolean setStringListPreference(Context context, String key, ArrayList values){
		boolean result = false;
		if (context != null) {
			// Serialization runs before the try, so an exception from the JSONArray constructor
			// reaches the caller instead of being logged.
			String valsAsJSONArrayString = new JSONArray(values).toString();
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, valsAsJSONArrayString);
				// commit() writes synchronously and returns false if persisting failed; in that
				// case a warning is logged and false is returned.
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + values;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
/**
* Stores an ArrayList Preference as a JSON array string
**/
	static boolean saveStringList(Context context, String key, ArrayList values){
		// Writes exactly as setStringListPreference does: same file, same JSON form and same
		// return rules.
		boolean result = false;
		if (context != null) {
			String valsAsJSONArrayString = new JSONArray(values).toString();
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, valsAsJSONArrayString);
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + values;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
/**
* Preference key names
**/
	private static String getKillSwitchActivatedKey() {
		// Key strings used by the named accessors. They differ in case and style, and each must
		// stay exactly as written, or values stored under the old string will no longer be found.
		String activeKey = "tut_Kill_Switch_Activated";
		return activeKey;
	}

	private static String getFirstSuccessExportAfterFailKey() {
		return "FIRST_SUCCESS_EXPORT_AFTER_FAIL";
	}

	private static String getLastExportFailedKey() {
		return "LAST_EXPORT_FAILED";
	}

	private static String getErrorCountInPeriodKey() {
		return "tut_Error_Count_In_Period";
	}

	private static String getErrorPeriodStartTimeKey() {
		return "tut_Error_Period_StartTime";
	}

	private static String getLocationThroughputTestCounterKey() {
		return "locationThroughputTestCounter";
	}

	private static String getLocationServerResponseTestCounterKey() {
		return "locationServerResponseTestCounter";
	}

	private static String getPassiveTestCounterKey() {
		return "passiveTestCounter";
	}

	private static String getLastExportTimeKey() {
		return "Last_Export_Time";
	}

	private static String getLastExportAttemptKey() {
		return "Last_Export_Attempt";
	}

	private static String getPendingExportKey() {
		return "Pending_Export";
	}

	private static String getExportInProgressKey() {
		return "EXPORT_IN_PROGRESS";
	}
	
	private static String getLastDkCheckTimeKey(){
		return "LAST_DK_CHECK_TIME_PREFERENCE";
	}

	private static String getArchivingInProgressKey() {
		return "ARCHIVING_IN_PROGRESS";
	}
	
	private static String getDeviceIdKey() {
		return "DEVICE_ID_PREFERENCE";
	}
	
	private static String getSdkVersionKey(){
		return "sdk_vrs";
	}
	
/**
* Get and Set Long Values into Shared Preferences
**/	
	static boolean setLongPreference(Context context, String key, long value) {
		// Returns false for a null context, a failed commit or a caught exception, and true only
		// after a successful commit.
		boolean result = false;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(key, value);
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + value;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	private static long getLongPreference(Context context, String key) {
		long result = 0;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				// SharedPreferences.getLong throws ClassCastException when the key holds a
				// non-long value; that exception is caught, logged, and 0 is returned.
				return prefs.getLong(key, 0);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}

	/**
	 * Same as getLongPreference, except the caller chooses the value returned for a missing key, a
	 * null context or a failed read.
	 */
	static long getLongPreferenceWithDefault(Context context, String key, long defValue){
		long ret = defValue;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				return prefs.getLong(key, defValue);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return ret;
	}
	
/**
* Get and Set Integer Values into Shared Preferences
**/
	static boolean setIntPreference(Context context, String key, int value) {
		// Same contract as setLongPreference, but stores an int.
		boolean result = false;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key, value);
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + value;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	private static int getIntPreferenceOrZero(Context context, String key) {
		// Missing key, null context or failed read all give 0; a key holding a different type
		// throws ClassCastException, which is caught.
		int result = 0;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				return prefs.getInt(key, 0);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	/**
	 * Public-facing variant of getIntPreferenceOrZero in which the caller supplies the fallback.
	 */
	static int getIntPreference(Context context, String key, int defaultVal){
		int result = defaultVal;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				return prefs.getInt(key, defaultVal);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
/**
* Get and Set Boolean Values into Shared Preferences
**/
	static boolean setBooleanPreference(Context context, String key, boolean value) {
		// Same contract as setLongPreference, but stores a boolean.
		boolean result = false;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(key, value);
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + value;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	private static boolean getBooleanPreferenceOrFalse(Context context, String key) {
		// Missing key, null context or failed read all give false.
		boolean result = false;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				return prefs.getBoolean(key, false);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	static boolean getBooleanPreference(Context context, String key, boolean defaultVal){
		// Assigns the result and falls through rather than returning inside the try; the outcome
		// is the same, either the stored value or defaultVal on a null context or failure.
		boolean toReturn = defaultVal;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				toReturn = prefs.getBoolean(key, defaultVal);
			} catch (Exception e) {
				String errStr = "Error getting the " + key + " preference";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return toReturn;
	}
	
/**
* Get and Set String Values into Shared Preferences
**/
	private static boolean setStringPreference(Context context, String key, String value) {
		// Same contract as setLongPreference; storing null through putString removes the key, so
		// later reads return their default.
		boolean result = false;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, value);
				if (!editor.commit()) {
					ErrorReporter.logWarning(TAG, "Could not set preference: " + key);
				} else {
					result = true;
				}
			} catch (Exception e) {
				String errStr = "Error setting the " + key + " Preference with: " + value;
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
	private static String getStringPreference(Context context, String key, String defaultVal) {
		String result = defaultVal;
		if (context != null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				return prefs.getString(key, defaultVal);
			} catch (Exception e) {
				// The log message names the default that is returned instead.
				String errStr = "Error getting the " + key + " preference. " + defaultVal + " will be " +
						"used as the supplied default instead.";
				ErrorReporter.logErrorException(TAG, errStr, e);
			}
		}
		return result;
	}
	
/**
* Gets the name of the Shared Preferences store.
**/
	private static String getPrefsName() {
		return PREFS_NAME;
	}
	
}
