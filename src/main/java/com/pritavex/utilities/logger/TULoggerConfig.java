package com.pritavex.utilities.logger;

import android.content.Context;

import java.io.File;

/**
 * The TULoggerConfig class contains all of the information required to create a logger.
 */
public class TULoggerConfig {
    /**
     * Logs live under <filesDir>/TLogs/<sdkReportingName>/. For example, the name "Foo" gives
     * Foo.tlog and Foo.tdinfo in TLogs/Foo/.
     */
    private static final String LOGFOLDERNAME = "TLogs";

    private static final String LOGSUFFIX = ".tlog";
    private static final String DINFOSUFFIX = ".tdinfo";

    private final String deploymentKey;
    private final String sdkReportingName;
    private final String sdkVer;
    private final String dbVer;
    private final String gps_version;

    private final Context context;
    private final File mainLogDirectory;
    private final File mainDeviceInfoFile;
    private final File mainLogFile;

    /**
     * Constructor for TULoggerConfig
     *
     * @param context          preferably the most overriding context
     * @param appId            the deployment key for which this logger is applicable
     * @param sdkReportingName the SDK from with logs are originating from
     * @param sdkVer           the SDK version that writes the log
     * @param dbVer            the database schema version
     * @param gps_version      the GPS version
     */
    public TULoggerConfig(final Context context, final String appId,
                          final String sdkReportingName, final String sdkVer, final String dbVer,
                          final String gps_version) {
        // Fields must be set before deriveMainLogDirectory runs, because it reads context and
        // sdkReportingName.
        this.context = context;
        this.deploymentKey = appId;
        this.sdkReportingName = sdkReportingName;
        this.sdkVer = sdkVer;
        this.dbVer = dbVer;
        this.gps_version = gps_version;
        // The directory is derived first because both files are created inside it.
        mainLogDirectory = this.deriveMainLogDirectory();
        mainDeviceInfoFile = new File(mainLogDirectory, this.sdkReportingName + DINFOSUFFIX);
        mainLogFile = new File(mainLogDirectory, this.sdkReportingName + LOGSUFFIX);
    }

    /**
     * Derive the path of the main log directory, which will be used for writing diagnostic files to
     */
    private File deriveMainLogDirectory() {
        // Context must be non-null here. A null reporting name becomes the text "null" in the
        // path.
        // Derive the log directory
        final String derivedMainLogDirectory = context.getFilesDir().getAbsolutePath() +
                "/" + LOGFOLDERNAME + "/" + sdkReportingName + "/";
        return new File(derivedMainLogDirectory);
    }

    /**
     * Compares toString output, which leaves out the context and the files. Configs that differ
     * only in those are therefore equal and hash alike.
     */
    @Override
    public boolean equals(final Object o) {
        boolean retval = false;
        if (null != o && o instanceof TULoggerConfig) {
            final TULoggerConfig toMatch = (TULoggerConfig) o;
            final String jsonToMatch = toMatch.toString();
            final String json = this.toString();
            retval = json.equals(jsonToMatch);
        }
        return retval;
    }

    public final Context getContext() {
        return context;
    }

    final String getDbVer() {
        return dbVer;
    }

    public final String getDeploymentKey() {
        return deploymentKey;
    }

    final String getGPSVersion() {
        return gps_version;
    }

    File getMainDeviceInfoFile() {
        return mainDeviceInfoFile;
    }

    final File getMainLogDirectory() {
        return mainLogDirectory;
    }

    final File getMainLogFile() {
        return mainLogFile;
    }

    final String getSdkReportingName() {
        return sdkReportingName;
    }

    final String getSdkVer() {
        return sdkVer;
    }


    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return "TULC: [deploymentKey=" + deploymentKey + ", sdkReportingName="
                + sdkReportingName + ", sdkVer=" + sdkVer + ", dbVer=" + dbVer
                + ", gps_version=" + gps_version + "]";
    }
}
