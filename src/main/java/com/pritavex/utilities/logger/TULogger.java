package com.pritavex.utilities.logger;

import android.content.Context;
import android.util.Log;

import com.pritavex.utilities.dsc.TUUpdaterFactory;

/**
 * This class allows for logging custom messages. In order to use the logger,
 * you must provide a TULoggerConfig object during initialization.
 *
 * @see TULoggerConfig
 */
public abstract class TULogger {

    /**
     * Base class for loggers; subclasses supply storage through the four-argument String log and
     * the clear, conclude and export operations.
     */
    public abstract void clearLogs(final boolean synchronize);

    public abstract void concludeLogs(final boolean guaranteeUpload);

    public abstract void concludeLogsBlocking(final boolean synchronize);

    /**
     * Writes a debug message to the log.
     *
     * @param tag the tag you wish to associate the message with
     * @param msg the message you want to log
     */
    public final void d(final String tag, final String msg) {
        this.log(TUBaseLogCode.DEBUG.low, tag, msg);
    }

    /**
     * Writes an error message to the log.
     *
     * @param tag the tag you wish to associate the message with
     * @param msg the message you want to log
     * @param e   the exception details you want to log
     */
    public final void e(final String tag, final String msg, final String e) {
        // This overload takes stack data that is already text and passes it through unchanged.
        this.log(TUBaseLogCode.ERROR.low, tag, msg, e);
    }

    /**
     * Writes an error message to the log.
     *
     * @param tag the tag you wish to associate the message with
     * @param msg the message you want to log
     * @param e   the exception you want to log
     */
    public final void e(final String tag, final String msg, final Throwable e) {
        this.log(TUBaseLogCode.ERROR.low, tag, msg, e);
    }

    public abstract void exportAndClearLogs(final boolean synchronize);

    /**
     * Reads the limit from the updater for the given context on every call; nothing is cached
     * here.
     */
    public int getMaximumNumberOfDailyErrors(final Context context) {
        return TUUpdaterFactory.getATuUpdater(context).getMaxDailyErrors();
    }

    /**
     * Writes an informational message to the log.
     *
     * @param tag the tag you wish to associate the message with
     * @param msg the message you want to log
     */
    public final void i(final String tag, final String msg) {
        this.log(TUBaseLogCode.INFO.low, tag, msg);
    }

    /**
     * Low-Level Method to handle actually logging to storage.
     *
     * @param code the unique (low) code associated with this log message
     * @param tag  a string tag describing the source of the log message
     * @param msg  a human readable message describing the log event
     */
    public final void log(final int code, final String tag, final String msg) {
        // An empty string, not null, marks that no stack data is attached.
        this.log(code, tag, msg, "");
    }

    /**
     * Low-Level Method to handle actually logging to storage.
     *
     * @param code     the unique (low) code associated with this log message
     * @param tag      a string tag describing the source of the log message
     * @param msg      a human readable message describing the log event
     * @param stackData the CallStack associated with the event
     */
    public abstract void log(final int code, final String tag, final String msg,
                             final String stackData);

    /**
     * Low-Level Method to handle actually logging to storage.
     *
     * @param code the unique (low) code associated with this log message
     * @param tag  a string tag describing the source of the log message
     * @param msg  a human readable message describing the log event
     * @param e    an exception associated with the event
     */
    public final void log(final int code, final String tag, final String msg, final Throwable e) {
        // A null exception is logged without stack data; otherwise the stack trace text is
        // attached.
        if (e == null) {
            this.log(code, tag, msg);
        } else {
            this.log(code, tag, msg, Log.getStackTraceString(e));
        }
    }

    /**
     * Writes a warning message to the log.
     *
     * @param tag the tag you wish to associate the message with
     * @param msg the message you want to log
     */
    public final void w(final String tag, final String msg) {
        this.log(TUBaseLogCode.WARNING.low, tag, msg);
    }
}
