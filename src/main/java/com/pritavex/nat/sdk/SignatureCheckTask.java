package com.pritavex.nat.sdk;

import android.content.Context;

/**
 * Downloads a new configuration on the network queue ("DOWNLOAD_NEW_DSC"). The download runs
 * synchronously through NatConfigurationContainer, which compares the last valid signature before
 * and after the refresh and applies and broadcasts the configuration only when it changed.
 */
class SignatureCheckTask implements Runnable
{
    private final Context context;
    private final boolean sendBroadcast;
    private final boolean restartAutoRefresh;

    SignatureCheckTask(Context context, boolean sendBroadcast, boolean restartAutoRefresh)
    {
        this.context = context;
        this.sendBroadcast = sendBroadcast;
        this.restartAutoRefresh = restartAutoRefresh;
    }

    @Override
    public void run()
    {
        // Already on the queue, so the configuration is loaded here rather than queued again.
        NatConfigurationContainer.updateConfiguration(context, sendBroadcast, restartAutoRefresh, true);
    }
}
