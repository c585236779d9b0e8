/*
 * Looks up a deployment key off the main thread and reports it by local broadcast. doInBackground
 * sends the settings' getAppVersion value and referrer through TURegistration's blocking
 * registration request and records the outcome on the same SdkSettings object, which onPostExecute
 * then broadcasts on the main thread.
 */
package com.pritavex.utilities;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

class DeploymentKeyFetchTask extends AsyncTask<SdkSettings, Void, SdkSettings>
{
	@Override
	protected SdkSettings doInBackground(SdkSettings... params)
	{
		return fetchDeploymentKey(params);
	}

	protected SdkSettings fetchDeploymentKey(SdkSettings... params)
	{
		// Only the first element is read; TURegistration passes a one-element array.
		SdkSettings sdkSettings = params[0];

		Application application = sdkSettings.getApplication();
		Context context = application.getApplicationContext();

		String appKey = sdkSettings.getAppVersion();
		String referrer = sdkSettings.getReferrer();

		String deploymentKey = TURegistration.retrieveDeploymentKeyGivenKeyBlocking(context, appKey, referrer);

		// The blocking request returns the default error code as text on every failure, so a match
		// marks validation failed and leaves the deployment key unset.
		if (deploymentKey.equals(String.valueOf(TUException.getDefaultErrorCode())))
		{
			sdkSettings.setValidationResult(false);
		}
		else
		{
			sdkSettings.setValidationResult(true);
			sdkSettings.setDeploymentKey(deploymentKey);
		}

		return sdkSettings;
	}

	@Override
	protected void onPostExecute(SdkSettings sdkSettings)
	{
		handleResult(sdkSettings);
	}

	protected void handleResult(SdkSettings sdkSettings)
	{
		super.onPostExecute(sdkSettings);

		try
		{
			// Exceptions from the broadcast are printed and swallowed so they do not escape the
			// main-thread callback.
			TURegistration.sendDeploymentKeyReceivedBroadcast(sdkSettings);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
