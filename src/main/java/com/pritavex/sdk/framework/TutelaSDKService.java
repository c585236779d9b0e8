/*
 * Starts the SDK inside an Android service. start stores the config in a static field and launches
 * the service with the deployment key. onStartCommand then initializes the SDK, first moving the
 * service to the foreground with the config's notification when the config asks for it.
 */
package com.pritavex.sdk.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pritavex.nat.sdk.TNAT_SDK;
import com.pritavex.sdk.framework.extended.TutelaSDKConfig;
import com.pritavex.utilities.TUException;

/**
 * Runs the SDK in a service, as the config's BACKGROUND_SERVICE and FOREGROUND_SERVICE modes ask;
 * in the foreground it shows the config's notification.
 */
public class TutelaSDKService extends Service {

    private static final String KEY_EXTRA = "TutelaSDKService: DEPLOYMENT_KEY";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The config of the last start; a config cannot travel in an Intent.
     */
    private static TutelaSDKConfig config;

    public static void start(Context context, String deploymentKey, TutelaSDKConfig sdkConfig) throws TUException {
        // Set before startService because onStartCommand reads it when the service starts.
        config = sdkConfig;
        Intent intent = new Intent(context, TutelaSDKService.class).putExtra(KEY_EXTRA, deploymentKey);
        // startService returns null when no such service is found, as when the manifest does not
        // declare it.
        if (context.startService(intent) == null) {
            throw new TUException(TUException.ServiceMissingException);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static config is null in a process recreated to redeliver the intent, so the service
        // then runs without a notification.
        if (config != null && config.isForegroundService()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        try {
            TNAT_SDK.initializeRunningInService(intent.getStringExtra(KEY_EXTRA), getApplication());
        } catch (TUException e) {
            // A rejected key stops the service rather than leaving it running idle.
            stopSelf();
        }
        // The system restarts a killed service and redelivers this intent, deployment key
        // included.
        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Android 8 (API 26) and later need a notification channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(getClass().getName(), getClass().getSimpleName(),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, channel.getId());
        } else {
            builder = new Notification.Builder(this);
        }
        // Only reached when config is non-null, which onStartCommand checks.
        return builder.setSmallIcon(config.getSmallIcon())
                .setLargeIcon(config.getLargeBitmap())
                .setContentTitle(config.getTitle())
                .setTicker(config.getTicker())
                .setContentText(config.getText())
                .setContentIntent(config.getLaunchIntent())
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
