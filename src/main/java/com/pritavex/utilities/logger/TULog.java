package com.pritavex.utilities.logger;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of loggers keyed by SDK reporting name, holding at most one logger per name.
 */
public final class TULog {
    private static final Map<String, TULogger> theLoggers = new HashMap<String, TULogger>();
    /**
     * Set by every init call, including calls that create no logger. utilitiesLog uses its context
     * for the error bucket.
     */
    private static TULoggerConfig configuration = null;

    private TULog() {
        // Not Instantiatable
    }

    static void clearLoggers() {
        theLoggers.clear();
    }

    /**
     * The error bucket records whether an error has been logged.
     * emptyErrorBucket marks the error bucket as empty.
     *
     * @param context the user's Context
     * @see #fillErrorBucket - marks that an error has occurred
     * @see #hasErrorInBucket - checks if an error has occurred
     */
    public static void emptyErrorBucket(final Context context) {
        try {
            // The preference is stored as the text "false"; hasErrorInBucket parses it back.
            TUConfiguration.setValueFromPreferenceKey(context, "ErrorBucket_PREFERENCE",
                    "false");
        } catch (final Exception e) {
        }
    }

    /**
     * The error bucket records whether an error has been logged.
     * fillErrorBucket marks the error bucket as filled.
     *
     * @param context the user's Context
     */
    public static void fillErrorBucket(final Context context) {
        try {
            TUConfiguration.setValueFromPreferenceKey(context, "ErrorBucket_PREFERENCE",
                    "true");
        } catch (final Exception e) {
        }
    }

    /**
     * Returns null unless a logger is registered as "TNATLogs". The default error code text serves
     * as the marker for "not found".
     */
    private static TULogger findUtilitiesLogger() {
        TULogger logger;

        if (theLoggers.keySet().size() == 0) {
            logger = null;
        } else {
            String loggerId = String.valueOf(TUException.getDefaultErrorCode());
            for (final String currentKey : theLoggers.keySet()) {
                // Only the "TNATLogs" logger is used for Utilities logs
                if (currentKey.equals("TNATLogs")) {
                    loggerId = currentKey;
                }
            }
            // no "TNATLogs" logger registered
            if (loggerId.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
                logger = null;
            } else {
                logger = getLogger(loggerId);
            }
        }
        return logger;
    }

    /* package-private */static ArrayList<String> getCurrentLoggersAsArray() {
        return new ArrayList<String>(theLoggers.keySet());
    }

    /**
     * Returns the logger registered under the given name. If the name is null or empty,
     * or no logger is registered under it, method returns null.
     *
     * @param loggerName the logger name to use
     * @return the logger registered under the given name
     */
    public static TULogger getLogger(final String loggerName) {
        TULogger logger;
        // A null or empty name gives null without a map lookup.
        if (null == loggerName || loggerName.isEmpty()) {
            logger = null;
        } else {
            logger = theLoggers.get(loggerName);
        }
        return logger;
    }

    /* package-private */static TULogger getUtilitiesLogger() {
        return findUtilitiesLogger();
    }

    /**
     * The error bucket records whether an error has been logged.
     * hasErrorInBucket returns whether or not the error bucket was filled.
     * Once an error is handled, call emptyErrorBucket.
     *
     * @param context the user's context
     * @return whether an error has occurred and not been handled
     * @see #emptyErrorBucket - marks the error bucket as empty
     * @see #fillErrorBucket - marks that an error has occurred
     */
    public static boolean hasErrorInBucket(final Context context) {
        // Return true when the preference can't be read
        boolean retValue = true;
        try {
            final String keyValue = TUConfiguration.getValueFromPreferenceKey(context,
                    "ErrorBucket_PREFERENCE");
            // Only a case-insensitive "true" gives true. A null value returned without an
            // exception gives false; the true default is kept only when the read throws.
            retValue = Boolean.parseBoolean(keyValue);
        } catch (final Exception e) {
        }
        return retValue;
    }

    /**
     * Initialize TULog with a TULoggerConfig. Additional calls with the same TULoggerConfig will
     * NOT generate a new Logger. Instead, the already created logger is returned.
     *
     * @param config A TULoggerConfig that is populated with the necessary data
     *               to be used by TULog
     * @return A TULogger configured for the underlying TULoggerConfig
     * @see TULoggerConfig
     */
    @SuppressWarnings("resource")
    public static TULogger init(final TULoggerConfig config) {
        TULogger logger;
        configuration = config;
        // A null config or a null or empty reporting name gives null and registers nothing.
        if (null == config || null == config.getSdkReportingName() ||
                config.getSdkReportingName().isEmpty()) {
            logger = null;
        } else {
            final String logId = config.getSdkReportingName();

            // An existing logger for this name is kept even if this config differs in other
            // fields; the new config only replaces `configuration`.
            if (!theLoggers.containsKey(logId)) {
                final TULoggerImpl impl = new TULoggerImpl(config);
                theLoggers.put(logId, impl);
            }
            logger = getLogger(logId);
        }

        return logger;
    }

    public static void utilitiesLog(final int code, final String tag,
                                    final String msg, final Exception e) {
        // Nothing is logged and the bucket is not filled when no "TNATLogs" logger exists.
        final TULogger logger = findUtilitiesLogger();
        if (null != logger) {
            // The bucket is marked before the message is written, and only for error codes when a
            // configuration has been set.
            if (TUBaseLogCode.isError(code) && configuration != null) {
                fillErrorBucket(configuration.getContext());
            }
            logger.log(code, tag, msg, e);
        }
    }
}
