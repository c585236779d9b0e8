/*
 * Enforces a cap on errors logged by the SDK within a period. The count, the period start and the
 * kill-switch flag are kept in PreferenceStore, so they outlast the process. Each error-level call
 * goes through handleErrorLimit: it first rolls the period over if a day has passed, then
 * increments the stored count, and when the count reaches the maximum it sets the kill switch and
 * stops both SDKs. After logging, each method also checks the TULog error bucket and counts a
 * pending entry there as one more error.
 */
package com.pritavex.nat.sdk;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULogger;

public class ErrorReporter {

    private static final int MAX_DAILY_ERRORS = 3;
    private static TULogger logger;

    private static final int DAYS_BETWEEN_RESETS = 1;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 is computed in int arithmetic and fits, since an int holds
     * up to about 2.1 billion.
     */
    private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    /* package */ static void setLogger(TULogger newLogger) {
        logger = newLogger;
    }

    /**
     * Returns true when this call activated the kill switch, and in that case nothing is logged.
     * Codes that TUBaseLogCode does not treat as errors skip the limit check entirely and are
     * logged with the tag unchanged.
     */
    protected static boolean logCodedError(int messageCode, String tag, String message, Throwable throwable){
        boolean killSwitchActivated = false;
        if(TUBaseLogCode.isError(messageCode)){
            killSwitchActivated = handleErrorLimit();
            // an error waiting in the log bucket counts against the limit as well
            if(TULog.hasErrorInBucket(SdkState.getContext())){
                TULog.emptyErrorBucket(SdkState.getContext());
                killSwitchActivated = ErrorReporter.handleErrorLimit();
            }
        }
        if(killSwitchActivated == false){
            String augmentedTag = tag;
            if(TUBaseLogCode.isError(messageCode)) {
                // The count is read after handleErrorLimit has stored the increment, so the suffix
                // includes the error being logged now.
                augmentedTag = tag + ": " + PreferenceStore.getErrorCountInPeriod(
                        SdkState.getContext());
            }
            ErrorReporter.getLogger().log(messageCode, augmentedTag, message, throwable);
        }
        return killSwitchActivated;
    }

    protected static boolean logErrorMessage(String tag, String logData, String message){
        boolean killSwitchActivated = handleErrorLimit();
        // an error waiting in the log bucket counts against the limit as well
        if(TULog.hasErrorInBucket(SdkState.getContext())){
            TULog.emptyErrorBucket(SdkState.getContext());
            killSwitchActivated = ErrorReporter.handleErrorLimit();
        }
        if(killSwitchActivated == false){
            int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
            ErrorReporter.getLogger().e(tag + ": " + errorCount, logData, message);
        }
        return killSwitchActivated;
    }

    protected static boolean logErrorException(String tag, String logData, Throwable throwable){
        boolean killSwitchActivated = handleErrorLimit();
        // an error waiting in the log bucket counts against the limit as well
        if(TULog.hasErrorInBucket(SdkState.getContext())){
            TULog.emptyErrorBucket(SdkState.getContext());
            killSwitchActivated = ErrorReporter.handleErrorLimit();
        }
        if(killSwitchActivated == false){
            int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
            ErrorReporter.getLogger().e(tag + ": " + errorCount, logData, throwable);
        }
        return killSwitchActivated;
    }

    private static TULogger getLogger() {
        // When no logger is set yet, this calls AutomatedCollection.initializeLogging and then
        // calls itself again, returning only once the static logger is non-null.
        if (logger != null) {
            return logger;
        }
        else {
            AutomatedCollection.initializeLogging();
            return ErrorReporter.getLogger();
        }
    }

    /* package */ static int getDaysBetweenResets(){
        return DAYS_BETWEEN_RESETS;
    }

    /* package */ static int getMaxDailyErrors(){
        int maxErrors = ErrorReporter.getLogger().getMaximumNumberOfDailyErrors(SdkState.getContext());
        // A result of Integer.MIN_VALUE or the default error code means the logger gave no usable
        // maximum, so the built-in limit of 3 applies.
        if(maxErrors == Integer.MIN_VALUE || maxErrors == TUException.getDefaultErrorCode()){
            maxErrors = ErrorReporter.MAX_DAILY_ERRORS;
        }
        return maxErrors;
    }

    private static boolean handleErrorLimit() {
        boolean killSwitchActivated = false;
        long currentTime = System.currentTimeMillis();
        ErrorReporter.rolloverIfDue(currentTime);
        // The comparison is >=, so reaching the maximum is enough to trip the kill switch.
        if (incrementDailyErrorCount() >= ErrorReporter.getMaxDailyErrors()){
            // daily limit reached: activate the kill switch and stop the SDKs
            try {

                PreferenceStore.setKillSwitchActivated(SdkState.getContext(), true);
                TNAT_SDK.stop();
                AutomatedCollection.shutdownQosSdk();
            } catch (TUException e){
                e.printStackTrace();
            }
            killSwitchActivated = true;
        }
        return killSwitchActivated;
    }

    /* package */ static int incrementDailyErrorCount(){
        int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
        return PreferenceStore.setErrorCountInPeriod(SdkState.getContext(), ++errorCount);
    }

    /* package */ static int resetDailyErrorCount(){
        return PreferenceStore.setErrorCountInPeriod(SdkState.getContext(), 0);
    }

    /* package */ protected static void logDebug(String tag, String message) {
        ErrorReporter.getLogger().d(tag, message);
        // Non-error levels also drain the error bucket, but only after the message is logged, and
        // the kill-switch result of handleErrorLimit is discarded.
        if(TULog.hasErrorInBucket(SdkState.getContext())){
            TULog.emptyErrorBucket(SdkState.getContext());
            ErrorReporter.handleErrorLimit();
        }
    }

    /* package */ protected static void logInfo(String tag, String message) {
        ErrorReporter.getLogger().i(tag, message);
        // Same bucket check as in logDebug, run after the info message is written.
        if(TULog.hasErrorInBucket(SdkState.getContext())){
            TULog.emptyErrorBucket(SdkState.getContext());
            ErrorReporter.handleErrorLimit();
        }
    }

    /* package */ static boolean rolloverIfDue(long timeValue) {
        // A rollover stores the new period start first, then zeroes the count, clears the kill
        // switch and empties the error bucket, so the new period starts with nothing carried over;
        // the return value says whether it happened.
        boolean isDue = isRolloverDue(timeValue);
        if(isDue == true){
            saveTimestamp(timeValue);
            resetDailyErrorCount();
            PreferenceStore.setKillSwitchActivated(SdkState.getContext(), false);
            TULog.emptyErrorBucket(SdkState.getContext());
        }
        return isDue;
    }

    /* package */ static void saveTimestamp(long timeValue) {
        PreferenceStore.setErrorPeriodStartTime(SdkState.getContext(), timeValue);
    }

    /* package */ static boolean isRolloverDue(long timeValue) {
        long errorStartTime = PreferenceStore.getErrorPeriodStartTime(SdkState.getContext());
        // With a stored start of T and one day between resets, a rollover is due once timeValue >=
        // T + 86,400,000 ms; the int * long product is computed in long.
        return timeValue >= errorStartTime + ErrorReporter.getDaysBetweenResets() * MILLIS_PER_DAY;
    }

    /* package */ static void logWarning(String tag, String message) {
        ErrorReporter.getLogger().w(tag, message);
        // Same bucket check as in logDebug, run after the warning is written.
        if(TULog.hasErrorInBucket(SdkState.getContext())){
            TULog.emptyErrorBucket(SdkState.getContext());
            ErrorReporter.handleErrorLimit();
        }
    }
}
