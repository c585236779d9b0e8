/*
 * Packages a database export as a zip, uploads it through FileUploader and reports the outcome in
 * a Bundle holding two booleans: the export result flag and the connectivity-issue flag.
 * exportDatabaseFiles does the work synchronously. exportDatabaseAndNotify runs it on the caller's
 * thread and then calls ExportCommon.finishExport. exportDatabaseAsync hands the same arguments to
 * ExportDbTask, which does both steps through an AsyncTask. Both notifying paths pass on only the
 * result flag.
 */
package com.pritavex.utilities.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pritavex.utilities.CellQuotaManager;
import com.pritavex.utilities.FileUploader;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;

public final class ExportDb {
    private static final String TAG = "TUExportDB";
    /**
     * ExportDbTask reads this key by its literal string, so the two spellings must stay identical.
     */
    private static final String EXPORT_RESULT_FLAG_KEY = "Export_Result_Flag";
    private static final String CONNECTIVITY_ISSUE_FLAG_KEY = "CONNECTIVITY_ISSUE_Flag";
    
    /**
     * Works in two modes. With localOnly, the zip already at zipFilePath is uploaded as is.
     * Otherwise the existing database is archived, the code looks for TEMPZIP.zip in the files
     * directory, renames it to dbName_epochSeconds.zip and uploads it, subject to the mobile data
     * quota. No exception escapes: any exception is logged and yields a result of false with the
     * connectivity flag set to true.
     */
    public static Bundle exportDatabaseFiles(Context c, String dbName, SQLiteDatabase database, String deploymentKey, String zipFilePath, boolean localOnly) {
        final Bundle bundle = new Bundle();
        try {
            if (localOnly) {
                // The upload runs whether or not the file exists, and zipMissing only masks the
                // flags. A missing file gives false for both flags; a present file gives result
                // true on upload success, or connectivity true on failure.
                boolean zipMissing = true;
                final File zipFile = new File(zipFilePath);
                if (zipFile.isFile() && zipFile.exists()) {
                    zipMissing = false;
                }

                boolean result = FileUploader.uploadFile(c, deploymentKey, dbName, zipFile, false);

                bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, (!zipMissing) && result);
                bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, (!zipMissing) && !result);
            } else {
                // The zip name uses seconds, not milliseconds. For example, dbName "db" at epoch
                // second 1234 produces db_1234.zip.
                final long currentEpoch = System.currentTimeMillis() / 1000;
                TUUtilityFunctions.archiveExistingDBFile(c, dbName);
                final File exportFile = new File(c.getFilesDir() + "/TEMPZIP.zip");

                // With no archive, every zip in the files folder is deleted and both flags are
                // false.
                if (!exportFile.exists() || !exportFile.isFile()) {
                    TUUtilityFunctions.deleteAllZipFilesInFilesFolder(c);
                    bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, false);
                    bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, false);
                } else {
                    final String tempZipLocation = c.getFilesDir() + "/" + dbName + "_" + currentEpoch + ".zip";
                    final File tempZipFile = new File(tempZipLocation);
                    final boolean renameSuccess = exportFile.renameTo(tempZipFile);
                    // If any of the three checks fails (target present, source gone, rename
                    // returned true), the rename counts as failed and takes the same cleanup path
                    // as a missing archive.
                    if (!tempZipFile.exists() || exportFile.exists() || !renameSuccess) {
                        TUUtilityFunctions.deleteAllZipFilesInFilesFolder(c);
                        bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, false);
                        bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, false);
                    } else {
                        boolean allowUpload = true;
                        // Only on a mobile connection is the zip's byte length charged to
                        // CellQuotaManager. If the quota refuses, nothing is uploaded.
                        if (TUConnectionInformation.isOnMobile(c)) {
                            allowUpload = CellQuotaManager.tryConsumeBytes(c, tempZipFile.length());
                        }

                        if (!allowUpload) {
                            // The refused zip is spared while all other zips in the folder are
                            // deleted.
                            if (!TUUtilityFunctions.deleteAllZipFilesInFilesFolderWithException(c, tempZipFile.getAbsolutePath())) {
                                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete dbFile 1)", null);
                            }

                            bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, false);
                            bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, false);
                        } else {
                            final boolean exportResultFlag = FileUploader.uploadFile(c, deploymentKey, dbName, tempZipFile, false);
                            // Once an upload has been attempted, the connectivity flag is true
                            // whatever the upload returned.
                            bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, true);
                            bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, exportResultFlag);
                            if(exportResultFlag){
                                // After a successful upload, all zips, including the one just
                                // sent, are deleted, and the tables are cleared only if the
                                // database handle is still open. A clearing failure is logged as
                                // an error and leaves the result flag true.
                                if (!TUUtilityFunctions.deleteAllZipFilesInFilesFolder(c)) {
                                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete dbFile 2)", null);
                                }

                                try {
                                    if(database.isOpen()){
                                        SqliteUtilities.clearAllTables(database, true, false);
                                    }
                                }catch (Exception e) {
                                    TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Could not clear DB: " + e.getMessage(), e);
                                }
                            }else{
                                // A failed upload keeps its own zip and deletes every other one.
                                if (!TUUtilityFunctions.deleteAllZipFilesInFilesFolderWithException(c, tempZipFile.getAbsolutePath())) {
                                    TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Could not delete dbFile 3", null);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Exception during Exporting files: " + e.getMessage(), e);
            bundle.putBoolean(EXPORT_RESULT_FLAG_KEY, false);
            bundle.putBoolean(CONNECTIVITY_ISSUE_FLAG_KEY, true);
        }

        return bundle;
    }

    /**
     * Returns at once. The export runs in ExportDbTask, and the finishExport broadcast is sent
     * from its onPostExecute.
     */
    public static void exportDatabaseAsync(Context c, String dbName, SQLiteDatabase database, String deploymentKey, String zipFilePath, boolean localOnly, boolean fromStart) {
        TUUtilityFunctions.executeConcurrentAsync(new ExportDbTask(), new ExportParams[]{new ExportParams(c, dbName, database, deploymentKey, zipFilePath, localOnly, fromStart)});
    }

    /**
     * Runs the export and the finishExport notification on the calling thread, then returns the
     * same Bundle to the caller.
     */
    public static Bundle exportDatabaseAndNotify(Context c, String dbName, SQLiteDatabase database, String deploymentKey, String zipFilePath, boolean localOnly, boolean fromStart) {
        Bundle bundle = exportDatabaseFiles(c, dbName, database, deploymentKey, zipFilePath, localOnly);
        ExportCommon.finishExport(c, bundle.getBoolean(EXPORT_RESULT_FLAG_KEY, false), fromStart);
        return bundle;
    }
}
