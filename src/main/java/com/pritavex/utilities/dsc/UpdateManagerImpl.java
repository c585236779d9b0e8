/*
 * Downloads a remote configuration document and accepts it only when its response headers pass
 * three checks: an expiry still in the future, a server time within a day of the device clock, and
 * a signature that passes TUSecurity. An accepted document replaces the stored configuration with
 * its top-level JSON objects. refreshConfiguration drives the path: ConfigurationFetcher builds
 * the URL and downloads, processHeaders turns the headers into a TUResponseHeader,
 * extractTopLevelPieces splits the body, and a local broadcast reports the outcome. The
 * configuration pieces and UpdateManagerMetaTracker's refresh and expiry timestamps share one
 * ConfigurationPersistenceProvider, so clearing it wipes both. An optional single-thread scheduler
 * calls refreshConfiguration only after the stored expiry has passed.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.http.HttpResult;
import com.pritavex.utilities.http.downloader.Downloader;
import com.pritavex.utilities.http.downloader.DownloaderFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.security.TUConversions;
import com.pritavex.utilities.security.TUSecurity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of UpdateManager.
 */
public final class UpdateManagerImpl implements UpdateManager {

     /**
      * Fallback period in seconds used by startAutomaticRefresh while UPDATEINTERVAL is 0.
      */
     static long DEFAULTUPDATEINTERVAL = 3600; //in seconds
    private final ConfigurationPersistenceProvider cpp;
    private Context context;
    private ConfigurationFetcher fetcher;
    private final LocalBroadcastManager broadcastManager;

    private ScheduledExecutorService esTimer;
    /**
     * Automatic refresh period and first-run delay, both in seconds. An interval of 0 means unset:
     * startAutomaticRefresh then uses DEFAULTUPDATEINTERVAL and DEFAULTDSCDELAY and ignores
     * UPDATE_DELAY.
     */
    private long UPDATEINTERVAL = 0;
    private long UPDATE_DELAY = 0;
    private static long DEFAULTDSCDELAY = 0;

    /**
     * Both versions are sent as query parameters in the URL built by
     * ConfigurationFetcher.assembleURL.
     */
    private final static int algorithmVersion = 1;
    private final static int credentialVersion = 0;
    /**
     * Shares cpp with the configuration pieces, so its timestamps live in the same store that
     * refreshConfiguration clears.
     */
    final UpdateManagerMetaTracker updateManagerMetaTracker;

    private static final String TAG = "UpdateManagerImpl";

    UpdateManagerImpl(Context context) {
        // The executor is created and then shut down by stopAutomaticRefresh below, so a new
        // instance reports automatic refresh as inactive until startAutomaticRefresh builds a
        // fresh executor.
        esTimer = Executors.newScheduledThreadPool(1);
        this.context = context;
        cpp = new CPPSharedPreferences(this.context);
        fetcher = new ConfigurationFetcher(TUConfiguration.getDeploymentKey(context), context);

        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        updateManagerMetaTracker = new UpdateManagerMetaTracker(cpp);
        // Resetting the expiry to the epoch makes the first scheduled run see an expired
        // configuration and refresh at once.
        updateManagerMetaTracker.resetConfigurationExpiryTime();
        stopAutomaticRefresh();
    }

    /**
     * Builds the intent for LocalBroadcastManager receivers. refreshed tells whether new data was
     * stored; unchanged tells whether the accepted signature matches the one held before the
     * refresh.
     */
    private Intent getRefreshIntent(boolean refreshed, boolean unchanged) {
        final Intent intent = new Intent("TU: Configuration_Refreshed");
        intent.putExtra("TU: UNCHANGED_CONFIGURATION", unchanged);
        intent.putExtra("TU: DOWNLOAD_DSC_SUCCESS",refreshed );
        return intent;
    }

    private boolean isInvalidConfig(String stringRep) {
        // A body is rejected unless its first character is '{'. Leading whitespace and JSON arrays
        // also fail, so " {}" is invalid.
        return null == stringRep || stringRep.isEmpty() || !stringRep.startsWith("{");
    }

    private void sendRefreshBroadcast(boolean refreshed, boolean unchanged) {
        broadcastManager.sendBroadcast(getRefreshIntent(refreshed,unchanged));
    }

    static TUResponseHeader processHeaders(Map<String, List<String>> headers) throws UnsupportedEncodingException{
        TUResponseHeader settings = new TUResponseHeader();

        // Each header value is the first element of its list, and uTimeSeconds is parsed as
        // decimal epoch seconds. An exception from parsing here propagates to
        // downloadConfiguration, which catches it and returns an empty string.
        if(headers.get("uTimeSeconds").get(0)!=null){
            settings.setHeaderDate(Long.valueOf(headers.get("uTimeSeconds").get(0)));
        }
        else {
            settings.setHeaderDate(0L);
        }

        // The raw encoded salt is kept for the security check. Its decoded UTF-8 text is parsed as
        // the expiry time in epoch seconds.
        String uTimeSecondsSalt = headers.get("uTimeSecondsSalt").get(0);
        settings.setEncodedSanitizedSalt(uTimeSecondsSalt);
        if(uTimeSecondsSalt!=null) {
            settings.setExpiryDate(Long.valueOf(new String(TUConversions.decode(uTimeSecondsSalt), "UTF-8")));
        }
        else {
            settings.setExpiryDate(0L);
        }

        String signature0 = headers.get("Signature0").get(0);
        String signature1 = headers.get("Signature1").get(0);
        String signature2 = headers.get("Signature2").get(0);
        String signature3 = headers.get("Signature3").get(0);

        // The four parts are joined in order 0 to 3, so "ab","cd","ef","gh" give "abcdefgh". If
        // any part is null the signature is empty.
        if (signature0!=null && signature1 != null && signature2 != null && signature3 != null) {
            settings.setSignature(signature0.concat(signature1.concat(signature2.concat(signature3))));
        }
        else {
            settings.setSignature("");
        }
        return settings;
    }

    //Splits the downloaded configuration into its top-level objects, keyed by name
    private Map extractTopLevelPieces(String stringDownload) {
        // Every top-level value must be a JSON object. For {"a":{"x":1},"b":2}, getJSONObject
        // throws on "b", the map is cleared, and the caller treats this as no download. An empty
        // object {} also yields an empty map.
        Map<String, String> topLevelConfiguration = new HashMap<>();
        if (this.isInvalidConfig(stringDownload)) {
            TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "Invalid DSC configuration. Result is:["+stringDownload+"]", null);
        } else {
            try {
                JSONObject object = new JSONObject(stringDownload);
                Iterator<String> keys = object.keys();

                while( keys.hasNext() ) {
                    String key = keys.next();
                    JSONObject piece = object.getJSONObject(key);
                    topLevelConfiguration.put(key, piece.toString());
                }
            } catch (JSONException ex) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Problem pulling top-level keys out of raw configuration", ex);
                topLevelConfiguration.clear();
            }
        }
        return topLevelConfiguration;
    }

    //This assumes that the default values of 0 are set on initialization
    @Override
    public long getAutomaticRefreshTime() {
        // Returns the value last set, which is not necessarily the period in use: the scheduler
        // reads it only when startAutomaticRefresh creates the executor, and 0 means the default
        // applies.
        return UPDATEINTERVAL;
    }

    //This assumes that the default values of 0 are set on initialization
    @Override
    public long getAutomaticRefreshTimeDelay() { return UPDATE_DELAY; }

    @Override
    public synchronized String getConfigurationJSON(String key) {
        // Keys are the top-level names of the last accepted download. The tracker's timestamp keys
        // live in the same store.
        return cpp.getLatestConfiguration(key);
    }

    @Override
    public Date getLastRefreshTime() {
        return updateManagerMetaTracker.getLastRefreshTime();
    }

    /**
     * @return The last signature that was used to sign a valid configuration. If
     * a configuration was downloaded, but it was not signed appropriately,
     * the signature would have been unchanged.
     */

    @Override
    public String getLastValidSignature(){
        // downloadConfiguration writes this preference only after a download passes every check,
        // so failed downloads leave it as it was.
        return TUConfiguration.getValueFromPreferenceKey(context, "LastSuccessfulDSCSignature");
    }

    @Override
    public boolean isAutomaticRefreshActive() {
        // Active means the current executor has not been shut down. It says nothing about whether
        // a run is in progress.
        return !esTimer.isShutdown();
    }

    @Override
    public synchronized void refreshConfiguration(boolean broadcast) {
        // The previous signature must be read before downloading, because a successful download
        // overwrites the stored signature and the comparison below would then always match.
        String previousSignature = this.getLastValidSignature();
        // The fetcher is rebuilt only if it is null and a context exists. With no context the
        // refresh returns without downloading or broadcasting.
        if(null == fetcher) {
            if (null == context) {
                return;
            }
            fetcher = new ConfigurationFetcher(TUConfiguration.getDeploymentKey(context), context);
        }

        // A rejected or failed download comes back as an empty string, which extractTopLevelPieces
        // turns into an empty map, so every failure takes the else branch.
        Map downloadedTopLevel = this.extractTopLevelPieces(fetcher.downloadConfiguration(updateManagerMetaTracker));

        if (!downloadedTopLevel.isEmpty()) {
            // Stored data is replaced only when the download produced at least one top-level
            // object. The refresh time and the expiry the download just stored are written after
            // the clear so the clear cannot remove them.
            Date configurationExpiryTime = updateManagerMetaTracker.getConfigurationExpiryTime();
            cpp.clearAllConfigurationData(); // Delete everything we already know
            updateManagerMetaTracker.updateLastRefreshTime();
            updateManagerMetaTracker.setConfigurationExpiryTime(configurationExpiryTime);

            // Each top-level object is stored under its own key as JSON text; for example,
            // {"a":{"x":1}} stores {"x":1} under "a".
            for (Object aDownloadedTopLevel : downloadedTopLevel.entrySet()) {
                Map.Entry pair = (Map.Entry) aDownloadedTopLevel;
                String key = (String) pair.getKey();
                String value = (String) pair.getValue();
                cpp.putLatestConfiguration(key, value);
            }

            // unchanged is true when the accepted signature equals the one held before the
            // download, meaning the same signed content arrived again. A null current signature
            // leaves it false.
            String currentSignature = this.getLastValidSignature();
            boolean unchanged = false;
            if (null != currentSignature) {
                unchanged = currentSignature.equals(previousSignature);
            }

            if (broadcast) {
                sendRefreshBroadcast(true,unchanged);
            }
        }
        else {
            // The failure broadcast is sent even when broadcast is false; only the success
            // broadcast honours that flag.
            sendRefreshBroadcast(false,false);
            TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "Refresh configuration did not replace local, due to no configuration downloaded.", null);
        }
    }

    @Override
    public void resetLastRefreshTime() {
        updateManagerMetaTracker.resetLastRefreshTime();
    }

    @Override
    public void setAutomaticRefreshTime(long refreshTimeInSeconds) {
        // Takes effect only at the next startAutomaticRefresh that creates an executor; a schedule
        // already running keeps its old period.
        UPDATEINTERVAL = refreshTimeInSeconds;
    }

    @Override
    public void setAutomaticRefreshTimeDelay(long delayInSeconds) {
        UPDATE_DELAY = delayInSeconds;
    }

    @Override
    public synchronized void startAutomaticRefresh() {
        // Starting while already active does nothing, so calling this twice does not create a
        // second timer.
        if (!isAutomaticRefreshActive()) {
            final Runnable autoUpdateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "Expiry Time: "+ String.valueOf(updateManagerMetaTracker.getConfigurationExpiryTime()), null);
                   // Refreshes only once the current time is after the stored expiry. With the
                   // expiry at the epoch, as after construction, the first run refreshes.
                   if (new Date().after(updateManagerMetaTracker.getConfigurationExpiryTime())){
                    refreshConfiguration(true);}
                    //Only refresh once the stored configuration has expired.
                }
            };
            // A shut-down executor cannot be reused, so each start builds a new one.
            esTimer = Executors.newScheduledThreadPool(1);

            if (getAutomaticRefreshTime() != 0) {
                // Example: interval 600 and delay 30 run the check 30 seconds after start and then
                // every 600 seconds. With interval 0 it runs immediately and then every 3600
                // seconds.
                esTimer.scheduleAtFixedRate(autoUpdateRunnable, getAutomaticRefreshTimeDelay(), getAutomaticRefreshTime(), TimeUnit.SECONDS);
            }
            else {
                esTimer.scheduleAtFixedRate(autoUpdateRunnable, DEFAULTDSCDELAY, DEFAULTUPDATEINTERVAL, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public synchronized void stopAutomaticRefresh() {
        if (isAutomaticRefreshActive()) {
            // shutdown stops further periodic runs, while a run already executing finishes.
            esTimer.shutdown();
        }
    }

    /**
     * This class helps to download latest DSC
     */
    static class ConfigurationFetcher {

        private Downloader downloader;
        private final String deploymentKey;
        private final Context context;
        /**
         * Largest allowed gap, in seconds, between the server's uTimeSeconds header and the device
         * clock.
         */
        private static final int MAX_HEADER_DATE_DIFFERENCE = 86400; // 24 hours * 60 minutes * 60 seconds

        private URL assembleURL(){
            StringBuilder urlString = new StringBuilder();
            // Example with deployment key k: the base URL followed by
            // ?token=k_4&credentialVersion=0&algorithmVersion=1.
            urlString.append(TUUpdaterFactory.getATuUpdater(context).getLatestDSCUrl());
            urlString.append("?token=").append(deploymentKey).append("_4")
                    .append("&credentialVersion=").append(credentialVersion)
                    .append("&algorithmVersion=").append(algorithmVersion);
            URL url;
            try {
                url = new URL(urlString.toString());
            }
            catch (MalformedURLException ex) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "UpdateManagerImpl", ex.getMessage(), ex);
                // A malformed URL is logged and null is returned rather than thrown, so the caller
                // continues with a null URL.
                url = null;
            }
            return url;
        }

        ConfigurationFetcher(String deploymentKey, Context context) {
            downloader = DownloaderFactory.getDownloader();
            this.deploymentKey = deploymentKey;
            this.context = context;
        }

        /**
         * This method downloads the latest DSC configuration file
         * @param updateManagerMetaTracker id the updatemanagermetatracker which will have the dsc expiry time
         * @return dsc configuration as downloaded, there is no transformation related to this
         * dsc configuration file
         */
        String downloadConfiguration(UpdateManagerMetaTracker updateManagerMetaTracker) {
            // Every failure path returns an empty string; only a body that passes all checks is
            // returned.
            String contents = "";

            try {
                URL url = this.assembleURL();
                if (null == downloader) {
                    if(null==context){
                        return contents;
                    }
                    downloader = DownloaderFactory.getDownloader();
                }

                // A null result means no response, and the stored expiry is left untouched.
                HttpResult httpResult = downloader.download(url, context);

                if (httpResult == null) {
                    TULog.utilitiesLog(TUBaseLogCode.INFO.low, "UpdateManagerImpl", "Downloading DSC config failed #1.", null);
                    return contents;
                }
                else{
                    contents = httpResult.getResponseBody();
                    TUResponseHeader headerSettings = UpdateManagerImpl.processHeaders(httpResult.getHeaders());
                    boolean expiryDatePassed;
                    boolean headerDateWithinBounds;
                    long currentDate;
                    long expiryDate = headerSettings.getExpiryDate();

                    currentDate = System.currentTimeMillis()/1000;

                    // The expiry is converted from seconds to milliseconds (1,000 s becomes
                    // 1,000,000 ms) and stored before any check, so even a rejected download moves
                    // the time the scheduler waits for.
                    updateManagerMetaTracker.setConfigurationExpiryTime(new Date(expiryDate*1000));

                    // Expiry and header time are compared in whole epoch seconds against the
                    // device clock.
                    expiryDatePassed = expiryDate < currentDate;

                    // Example: a header time 90,000 seconds away from now exceeds 86,400 and is
                    // rejected. A gap of exactly 86,400 is also rejected because the comparison is
                    // strict.
                    headerDateWithinBounds = Math.abs(currentDate - headerSettings.getHeaderDate()) < MAX_HEADER_DATE_DIFFERENCE;

                    // When both checks fail, the expiry message is logged because it is tested
                    // first.
                    if (!expiryDatePassed && headerDateWithinBounds) {
                        String timeSecondsSalt = headerSettings.getEncodedSanitizedSalt();
                        String signature = headerSettings.getSignature();
                        // The not-available text is matched exactly and mapped to an empty string,
                        // skipping the signature check.
                        if(!contents.equals("Deployment Configuration Not Available.")) {
                            if (TUSecurity.passesSecurityCheck(context, deploymentKey, contents, timeSecondsSalt,signature)) {
                                // Recording the signature here is what lets refreshConfiguration
                                // detect an unchanged configuration.
                                TUConfiguration.setValueFromPreferenceKey(context, "LastSuccessfulDSCSignature", signature);
                                return contents;
                            }
                            else {
                                TULog.utilitiesLog(TUBaseLogCode.INFO.low, "UpdateManagerImpl", "Downloaded DSC failed security check.", null);
                            }
                        }
                        else {
                            TULog.utilitiesLog(TUBaseLogCode.INFO.low, "UpdateManagerImpl", "Deployment Configuration Not Available.", null);
                            return "";
                        }
                    }
                    else if (expiryDatePassed) {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "UpdateManagerImpl", "DSC Download Timestamp Expired", null);
                    }
                    else {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "UpdateManagerImpl", "DSC Download Check Delta Timestamp Error", null);
                    }
                }
            }
            catch (Exception ex) {
                // Any exception, including parse failures in processHeaders, is logged and ends in
                // the empty-string return below.
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, "UpdateManagerImpl", "DSC Download Check  Error: " + ex.getMessage(), ex);
            }

            return "";
        }
    }

    /**
     * <p> This class exposes the time, expiry date, signature and encoded sanitized salt on behalf of the DSC http call.
     *
     * <p>This implementation is not thread safe!
     */
    public static final class TUResponseHeader {

        /**
         * Times are epoch seconds. processHeaders sets all four fields; null time headers become
         * 0, and a missing signature part makes the signature empty.
         */
        String encodedSanitizedSalt;
        Long expiryDate;
        Long headerDate;
        String signature;

        protected TUResponseHeader(){
        }
        String getEncodedSanitizedSalt() {
            return encodedSanitizedSalt;
        }
        /**
         * @return the signature expiry date (seconds) on behalf of the response to the http request
         */

        Long getExpiryDate() {
            return expiryDate;
        }
        /**
         * @return the signature epoch time (seconds) of the response to the http request
         */
        Long getHeaderDate() {
            return headerDate;
        }

        /**
         * @return the signature on behalf of the response to the http request
         */

        String getSignature() {
            return signature;
        }

        void setEncodedSanitizedSalt(String encodedSanitizedSalt1) {

            this.encodedSanitizedSalt = encodedSanitizedSalt1;
        }

        void setExpiryDate(Long expiryDate1) {

            this.expiryDate = expiryDate1;
        }


        void setHeaderDate(Long headerDate1) {

            this.headerDate = headerDate1;
        }

        void setSignature(String signature1) {

            this.signature = signature1;
        }
    }

    /**
     * Handles basic configuration meta data persistence.
     */
    static class UpdateManagerMetaTracker {

        /**
         * Both timestamps are stored as decimal millisecond strings in the same provider as the
         * configuration pieces.
         */
        private final ConfigurationPersistenceProvider cpp;

        private static final String UPDATEMANAGERMETAKEY = "updateManagerMeta";
        private static final String UPDATEMANAGEREXPIRYKEY = "updateManagerExpiry";

        UpdateManagerMetaTracker(ConfigurationPersistenceProvider cpp){
            this.cpp = cpp;
        }

        /**
         * Determines the last downloaded configuration expiry time.
         * @return the last downloaded configuration expiry time
         */
        final Date getConfigurationExpiryTime(){
            // A missing or empty value yields the epoch, which the scheduler treats as already
            // expired. Non-numeric text makes Long.parseLong throw NumberFormatException.
            String stringRep = cpp.getLatestConfiguration(UPDATEMANAGEREXPIRYKEY);
            if((null==stringRep) || (stringRep.isEmpty())){
                return new Date(0);
            }
            else {
                long representation = Long.parseLong(stringRep);
                return new Date(representation);
            }
        }

        /**
         * Determines when the last attempt to refresh or persist a new configuration occurred.
         * @return the last refresh time
         */
        final Date getLastRefreshTime(){
            // A missing or empty value reads as the epoch, the same value resetLastRefreshTime
            // writes.
            String stringRep = cpp.getLatestConfiguration(UPDATEMANAGERMETAKEY);
            if((null==stringRep) || (stringRep.isEmpty())){
                return new Date(0);
            }
            else {
                long representation = Long.parseLong(stringRep);
                return new Date(representation);
            }
        }

        final void resetConfigurationExpiryTime() {
            // Called by the constructor so a new manager treats any stored configuration as
            // expired.
            setConfigurationExpiryTime(new Date(0));
        }

        /**
         * Resets the last attempted refresh, or configuration persistence, to the epoch.
         */
        final void resetLastRefreshTime() {
            String representation = Long.toString(0);
            cpp.putLatestConfiguration(UPDATEMANAGERMETAKEY, representation);
        }

        final void setConfigurationExpiryTime(Date configurationExpiryDate){
            // Stores milliseconds since the epoch; downloadConfiguration passes seconds already
            // multiplied by 1000.
            String representation = Long.toString(configurationExpiryDate.getTime());
            cpp.putLatestConfiguration(UPDATEMANAGEREXPIRYKEY, representation);
        }

        /**
         * Sets the last attempted refresh, or configuration persistence, to this moment.
         */
        final void updateLastRefreshTime() {
            // refreshConfiguration calls this only when a download replaced the stored pieces, so
            // failed attempts leave the recorded time unchanged.
            String representation = Long.toString(System.currentTimeMillis());
            cpp.putLatestConfiguration(UPDATEMANAGERMETAKEY, representation);
        }
    }
}
