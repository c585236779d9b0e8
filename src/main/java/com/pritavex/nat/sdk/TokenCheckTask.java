package com.pritavex.nat.sdk;

import android.os.AsyncTask;

import com.pritavex.utilities.SdkSettings;
import com.pritavex.utilities.TURegistration;

/**
 * Waits the delay for the current retry attempt in the background, then
 * validates the token. The delays are given by TokenCheck#getRetryDelays.
 *
 */
class TokenCheckTask extends AsyncTask<SdkSettings, Integer, SdkSettings>
{
    @Override
    protected SdkSettings doInBackground(SdkSettings... param)
    {
        // Only param[0] is read; runTokenCheck always passes a one-element array.
        int retryAttempts = TokenCheck.getRetryAttempts(param[0].getApplication().getApplicationContext());
        //wait some delay for retry
        try {
            // A count at or past the table length skips the wait, so the third and later attempts
            // run at once.
            if (retryAttempts < TokenCheck.retryDelays.length)
            {
                Thread.sleep(TokenCheck.retryDelays[retryAttempts]);
            }
        } catch (InterruptedException e) {
            // An interrupted sleep is only printed, and the count is still incremented below.
            e.printStackTrace();
        }

        // increment retry attempts as soon as we sleep off this retry
        TokenCheck.incrementRetryAttempts(param[0].getApplication().getApplicationContext());
        return param[0];

    }

    @Override
    protected void onPostExecute(SdkSettings result)
    {
        super.onPostExecute(result);
        // validate the token on the current thread
        try
        {
            TURegistration.isTokenValidNonBlocking(result.getApplication(),
                    result.getDeploymentKey(),
                    result.isDebugMode(),
                    result.isOfflineMode(),
                    result.isOptOut());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failures are reported, not rethrown, so the task still ends normally.
            ErrorReporter.logErrorException(TokenCheck.TAG, e.getMessage(), e);
        }
    }
}
