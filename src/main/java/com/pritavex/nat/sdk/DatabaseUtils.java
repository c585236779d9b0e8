package com.pritavex.nat.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pritavex.utilities.SqliteUtilities;

/**
 * All of the database utility things.
 * 
 * TNAT Internal Class
 * 
 */
class DatabaseUtils
{
    /**
     * Deletes the last row of a table.
     * 
     * @param tableName name of the table to delete from
     * @param column column whose highest value marks the last row
     * 
     * @return boolean data
     */
    static boolean deleteLastRow(String tableName, String column)
    {
        // Delegates to SqliteUtilities.deleteLastRow on the SDK database and returns its result.
        return SqliteUtilities.deleteLastRow(
                SdkState.getDatabase(),
                tableName,
                column);
    }

    /**
     * Drops all of the SDK tables.
     */
    private static void dropOldTables(SQLiteDatabase database)
    {
        // IF EXISTS turns each drop into a no-op for an absent table. Three of these tables are
        // never recreated by createTables.
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.callInfoTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.connectionTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.deviceTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.qosTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.wifiVisibilityTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.applicationDataUsageTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.cellVisibilityTable);
        database.execSQL("DROP TABLE IF EXISTS  " + DatabaseTables.applicationPerformanceTable);

        ErrorReporter.logInfo(
                TAG,
                "Hard Updating Old Tables.");
    }

    /**
     * Checks a table for empty data
     * 
     * @param tableName table to check
     * 
     * @return true if the table is empty
     */
    static boolean isTableEmpty(String tableName)
    {
        // The <= 0 test treats a negative count as empty too.
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                tableName) <= 0;
    }

    static int endOpenConnection(long endTime)
    {
        // -1 means there is no open session, and ConnectionDbTable is not called in that case.
        if (!isLastSessionValid())
        {
            return -1;
        }
        return ConnectionDbTable.updateEndTimestamp(endTime);
    }

    static boolean updateUploadTimestamp(long timestamp)
    {
        return DeviceDbTable.updateUploadTimestamp(timestamp);
    }

    static void initDatabases()
    {
        try
        {
            ErrorReporter.logInfo(TAG, "  initialize databases ");
            // An existing helper is reused; only the database handle is fetched again.
            if (SdkState.getDbHelper() == null)
            {
                SdkState.setDbHelper(TNAT_DB_Helper.getInstance(SdkState.getContext()));
            }
            SdkState.setDatabase(SdkState.getDbHelper().getWritableDatabase());
        }
        catch (Exception e)
        {
            // On failure the database field keeps its previous value, so getDatabase() can still
            // return null.
            ErrorReporter.logErrorException(
                    TAG,
                    "Error initializing databases",
                    e);
        }
    }

    static SQLiteDatabase getDatabase()
    {
        return SdkState.getDatabase();
    }

    /**
     * A method to check if the last session has a valid start time and no end
     * time.
     * 
     * @return true if the last session has a start time and no end time
     */
    static boolean isLastSessionValid()
    {
        boolean result = false;

        Bundle times = ConnectionDbTable.getLastConnectionTimes();

        if (times.getBoolean("SUCCESS"))
        {
            long lastStartTS = times.getLong("SCTS", -1);
            long lastEndTS = times.getLong("ECTS", -1);

            // For example, SCTS=1000 and ECTS=0 gives true. ECTS=2000, or a missing key read as
            // -1, gives false.
            if (lastStartTS != -1 && lastEndTS != -1)
            {
                if (lastEndTS == 0)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    static boolean isConnectionTableEmpty()
    {
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                DatabaseTables.connectionTable) <= 0;
    }

    static void resetDatabase()
    {

        // Clearing both fields makes the getDatabase() call below run initDatabases, which obtains
        // a helper and opens a new writable database for the drop and create.
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);

        // Drop must come before create, because CREATE TABLE IF NOT EXISTS would otherwise keep
        // the old schemas.
        DatabaseUtils.dropOldTables(SdkState.getDatabase());
        DatabaseTables.createTables(SdkState.getDatabase());
    }

    /** Constant String to represent log tag for this Class **/
    private static final String TAG = "TNAT_DB_UtilityFunctions";
}
