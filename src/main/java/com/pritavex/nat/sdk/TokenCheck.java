package com.pritavex.nat.sdk;

import android.content.Context;

import com.pritavex.utilities.SdkSettings;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUUtilityFunctions;

/**
 * This class will call the token validation code
 * 
 *
 */
public class TokenCheck
{
	/**
	 * Delays in milliseconds, indexed by the stored retry count: count 0 waits 2000 ms, count 1
	 * waits 4000 ms, and a count of 2 or more has no entry, so there is no wait.
	 */
	static final int[] retryDelays = new int[] { 2000, 4000 };

	static final String TAG = "TNAT_SDK_Token_Check";
	
	static int[] getRetryDelays() { return retryDelays; }
	/**
	 * This function will get the retry attempt count from the sharedpreferences
	 *
	 * @param context
	 * @return the value of the retryAttempts
	 */
	static int getRetryAttempts(Context context) {
		int retryAttempts;
		// A missing key is written back as "0", so later reads find a stored value. A stored value
		// that is not a whole number makes Integer.parseInt throw NumberFormatException.
		String retryTmp = TUConfiguration.getValueFromPreferenceKey(context, "DKRetryAttempts");
		if (retryTmp == null) {
			TUConfiguration.setValueFromPreferenceKey(context, "DKRetryAttempts", "0");
			retryAttempts = 0;
		} else {
			retryAttempts = Integer.parseInt(retryTmp);
		}
		return retryAttempts;
	}

	/**
	 * This function will reset the request attempt count back to 0. 
	 *
	 * @param context
	 */
	static void resetRetryAttempts(Context context) {
		TUConfiguration.setValueFromPreferenceKey(context, "DKRetryAttempts", "0");
	}

	/**
	 * This function will increment the request attempt count. 
	 * 
	 * @param context
	 */
	static void incrementRetryAttempts(Context context) {
		// A missing key counts as 0, so the first increment stores "1".
		String retryTmp = TUConfiguration.getValueFromPreferenceKey(context, "DKRetryAttempts");
		int retryAttempts = 0;
		if (retryTmp != null) {
			retryAttempts = Integer.parseInt(retryTmp);
		}
		retryAttempts++;
		TUConfiguration.setValueFromPreferenceKey(context, "DKRetryAttempts", String.valueOf(retryAttempts));
	}

	/**
	 * This method handles the task logic to either perform the token validation check or not.
	 * 
	 * @param settings the SDK settings
	 */
	static void runTokenCheck(SdkSettings settings) {
		TokenCheckTask tokenTask = new TokenCheckTask();
		/*
		 * This will copy the required fields into a new sdk settings object
		 * before handing it to the background task.
		 */
		SdkSettings newSettings = new SdkSettings(settings.getApplication(), settings.getDeploymentKey(),
				settings.getAppVersion(), settings.isDebugMode(), settings.isOfflineMode(), settings.isOptOut(),
				settings.getReferrer());
		// The task waits and bumps the stored count in the background, then validates the token in
		// onPostExecute.
		TUUtilityFunctions.executeConcurrentAsync(tokenTask, new SdkSettings[] { newSettings });
	}
}
