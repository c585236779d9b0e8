/*
 * Controls configuration refresh: refreshConfiguration runs one refresh, with a flag for
 * broadcasting, while start and stop toggle an automatic cycle timed by the refresh time and delay
 * setters.
 */
package com.pritavex.utilities.dsc;

import java.util.Date;

/**
 * Downloads, stores and periodically refreshes the dynamic configuration.
 */
public interface UpdateManager {

    long getAutomaticRefreshTime();

    long getAutomaticRefreshTimeDelay();

    String getConfigurationJSON(String key);

    Date getLastRefreshTime();

    String getLastValidSignature();

    boolean isAutomaticRefreshActive();

    void refreshConfiguration(boolean broadcast);

    void resetLastRefreshTime();

    void setAutomaticRefreshTime(long refreshTimeInSeconds);

    void setAutomaticRefreshTimeDelay(long delayInSeconds);

    void startAutomaticRefresh();

    void stopAutomaticRefresh();
}
