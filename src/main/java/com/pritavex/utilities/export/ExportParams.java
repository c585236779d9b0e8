/*
 * Holds the arguments of one asynchronous database export in final fields.
 * ExportDb.exportDatabaseAsync builds it and ExportDbTask reads it; ExportResult carries it back
 * so onPostExecute can reach the Context.
 */
package com.pritavex.utilities.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ExportParams {
    final Context context;
    final String dbName;
    final SQLiteDatabase database;
    final String deploymentKey;
    final String zipFilePath;
    final boolean localOnly;
    final boolean fromStart;
    
    ExportParams(Context context, String dbName, SQLiteDatabase database, String deploymentKey, String zipFilePath, boolean localOnly, boolean fromStart) {
        this.context = context;
        this.dbName = dbName;
        this.database = database;
        this.deploymentKey = deploymentKey;
        this.zipFilePath = zipFilePath;
        this.localOnly = localOnly;
        this.fromStart = fromStart;
    }
}
