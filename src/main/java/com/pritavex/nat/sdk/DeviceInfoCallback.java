package com.pritavex.nat.sdk;

/**
 * Notified once the requested DeviceInfo fields have been collected.
 *
 */
public interface DeviceInfoCallback
{
    /** Called when the requested device information has been collected. */
    public void onPrepared(DeviceInfo deviceInfo);
}
