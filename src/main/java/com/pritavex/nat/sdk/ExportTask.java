package com.pritavex.nat.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.export.ExportCommon;
import com.pritavex.utilities.export.ExportDb;

/**
 * The database export as it runs from the network queue while the SDK is running. The open
 * connection is closed first; the outcome goes out as the export complete broadcast.
 */
class ExportTask implements Runnable {
    private static final String TAG = "TNAT_ExportTask";

    private final boolean manualExport;

    ExportTask(boolean forceExport, boolean manualExport, boolean fromStart) {
        this.manualExport = manualExport;
    }

    /**
     * Ends the export as a finished one does, so the export complete receiver also learns of
     * exports that never started.
     */
    static void sendExportBroadcast(boolean success, boolean fromStart) {
        ExportCommon.finishExport(SdkState.getContext(), success, fromStart);
    }

    @Override
    public void run() {
        Context context = SdkState.getContext();
        try {
            long currentTimeMs = System.currentTimeMillis();
            long presentNumericTimestamp = TUUtilityFunctions.getCurrentTimeSecondsRounded(currentTimeMs);
            PreferenceStore.setExportInProgress(context, true);
            AutomatedCollection.pauseQosTests();

            if (!manualExport && SdkState.isRunning()) {
                int lastConnectionId = ConnectionDbTable.updateEndTimestamp(presentNumericTimestamp);
                if (lastConnectionId == TUException.getDefaultErrorCode()) {
                    sendExportBroadcast(false, manualExport);
                    return;
                }
                AutomatedCollection.insertPassiveTest(currentTimeMs, false, true,
                        TNAT_SDK_TEST_TRIGGER_ENUM.OnExport, true, lastConnectionId);
            }
            DatabaseUtils.updateUploadTimestamp(presentNumericTimestamp);
            if (ConnectionDbTable.hasNoEndTimestamp()
                    && ConnectionDbTable.updateEndTimestamp(presentNumericTimestamp) == TUException.getDefaultErrorCode()) {
                sendExportBroadcast(false, manualExport);
                return;
            }

            // Blocks this queue thread until the upload is done. The in-progress flag is cleared
            // before the outcome is broadcast, or the connection row that the export complete
            // receiver writes at once would be dropped as mid export.
            Bundle result = ExportDb.exportDatabaseFiles(context, "TNData", SdkState.getDatabase(),
                    SdkState.getDeviceKey(), "", false);
            boolean success = result.getBoolean("Export_Result_Flag", false);
            if (success) {
                PreferenceStore.setFirstSuccessExportAfterFail(context, PreferenceStore.isLastExportFailed(context));
                PreferenceStore.setLastExportTime(context, currentTimeMs);
            }
            PreferenceStore.setLastExportFailed(context, !success);
            PreferenceStore.setExportInProgress(context, false);
            ExportCommon.finishExport(context, success, manualExport);
        } catch (Exception e) {
            ErrorReporter.logErrorException(TAG, "Something happened mid export", e);
        } finally {
            PreferenceStore.setExportInProgress(context, false);
        }
    }
}
