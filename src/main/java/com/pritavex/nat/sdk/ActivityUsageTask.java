package com.pritavex.nat.sdk;

import android.os.AsyncTask;

import com.pritavex.utilities.applicationdata.TUApplicationDataUsage;

/**
 * Resets activity tracking, then reads per-app usage. System apps are included according to the
 * current configuration.
 */
class ActivityUsageTask extends AsyncTask<Object, Integer, Object>
{

    @Override
    protected Object doInBackground(Object... objects)
    {

        TUApplicationDataUsage.resetActivityTracking();
        TUApplicationDataUsage.getActivityInformation(SdkState.getContext(), SdkState.getState().includeSystemApps,
                SdkState.getState().systemAppsToInclude);

        return null;
    }

}
