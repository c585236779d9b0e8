/*
 * Ends an export run. On success it first clears the limit-notified flag in SqliteUtilities, then
 * it sends an in-process broadcast carrying the success flag and the from-start flag. finishExport
 * is the only entry point.
 */
package com.pritavex.utilities.export;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

public final class ExportCommon {
    private static final String TAG = "TUExportCommon";

    private ExportCommon() {
    }

    /**
     * Any exception is logged as a warning and never rethrown, including one from unboxing a null
     * flag. If the flag reset throws, the broadcast is skipped, so callers cannot tell whether it
     * went out.
     */
    public static void finishExport(Context context, Boolean exportResultFlag, Boolean fromStart) {
        try {
            if (exportResultFlag) {
                SqliteUtilities.setLimitNotified(false);
            }

            sendExportCompleteBroadcast(context, exportResultFlag, fromStart);
        }catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Warning: " + e.getMessage(), e);
        }
    }

    /**
     * LocalBroadcastManager keeps the event inside the app's process. Receivers read the two
     * booleans under the extra names supplied by EventNames.
     */
    private static void sendExportCompleteBroadcast(Context context, boolean complete, boolean fromStart) {
        Intent intent = new Intent();
        intent.setAction(EventNames.getExportComplete_Action());
        intent.putExtra(EventNames.getExportCompleteSuccess_Extra(), complete);
        intent.putExtra(EventNames.getExportFromStart(), fromStart);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
