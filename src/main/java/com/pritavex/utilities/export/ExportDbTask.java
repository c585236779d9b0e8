/*
 * Runs ExportDb.exportDatabaseFiles in an AsyncTask's doInBackground, then calls
 * ExportCommon.finishExport from onPostExecute with the export result flag and the caller's
 * from-start flag.
 */
package com.pritavex.utilities.export;

import android.os.AsyncTask;
import android.os.Bundle;

@SuppressWarnings("deprecation")
class ExportDbTask extends AsyncTask<ExportParams, Void, ExportResult> {

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected ExportResult doInBackground(ExportParams... params) {
        // Only the first ExportParams is read; ExportDb.exportDatabaseAsync passes exactly one.
        final Bundle bundle = ExportDb.exportDatabaseFiles(params[0].context, params[0].dbName, params[0].database, params[0].deploymentKey, params[0].zipFilePath, params[0].localOnly);

        // fromStart rides in the result Bundle under FROM_START, and onPostExecute reads it back
        // from there.
        bundle.putBoolean("FROM_START", params[0].fromStart);
        return new ExportResult(bundle, params[0]);
    }

    @Override
    protected void onPostExecute(ExportResult result) {
        final Bundle b = result.bundle;
        final boolean success = b.getBoolean("Export_Result_Flag", false);
        final boolean fromStart = b.getBoolean("FROM_START", false);
        ExportCommon.finishExport(result.params.context, success, fromStart);
    }
}
