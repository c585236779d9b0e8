/*
 * Read-only settings that steer the utilities, such as the URLs requested and whether features
 * run.
 */
package com.pritavex.utilities.dsc;

/**
 * Settings read from the latest stored configuration ("tut"), each with a built-in default.
 *
 * @hide
 */
public interface TUUpdater {

    boolean getLatestCheckIPFlag();

    /**
     * PublicIpAddressRetriever requests this url with GET and takes the first line of the reply as
     * the address.
     */
    String getLatestCheckIPUrl();

    String getLatestConnectionChangeReportingUrl();

    String getLatestDSCUrl();

    String getLatestDeploymentCheckUrl();

    long getLatestDeviceIDRefreshInterval();

    boolean getLatestEnablePopulator();

    String getLatestExportLogServerUrl();

    boolean getLatestIdReporting();

    String getLatestLogDefaultLoggingUrl();

    boolean getLatestOnConnectionChangeReporting();

    String getLatestPopulatorUrl();

    String getLatestRegistrationUrl();

    int getMaxDailyErrors();

    long getMobileMonthlyQuota();
}
