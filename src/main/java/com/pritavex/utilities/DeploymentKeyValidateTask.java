/*
 * Checks an existing deployment key off the main thread, where TURegistration's blocking check may
 * make a network request and also stores or removes the saved key, then records the outcome on the
 * SdkSettings object.
 */
package com.pritavex.utilities;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

class DeploymentKeyValidateTask extends AsyncTask<SdkSettings, Void, SdkSettings>
{
	@Override
	protected SdkSettings doInBackground(SdkSettings... params)
	{
		return validateDeploymentKey(params);
	}

	protected SdkSettings validateDeploymentKey(SdkSettings... params)
	{
		SdkSettings sdkSettings = params[0];

		Application application = sdkSettings.getApplication();
		Context context = application.getApplicationContext();

		String deploymentKey = sdkSettings.getDeploymentKey();

		boolean success = TURegistration.isTokenValidBlocking(context, deploymentKey);

		sdkSettings.setValidationResult(success);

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
			// The completion broadcast goes out only for opt-out settings; otherwise the result
			// stays on the object and no listener is told.
			if(sdkSettings.isOptOut())
			{
				TURegistration.sendDKValidationCompleteBroadcast(sdkSettings);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
