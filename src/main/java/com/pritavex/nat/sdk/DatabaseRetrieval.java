/*
 * Reads the SDK's SQLite tables through SqliteUtilities, using the database handle that SdkState
 * holds or opens on demand. Most tables get a column-name lookup, a cursor over every row, a paged
 * cursor over an _id range, a row count, and a String[][] copy. Every method that declares
 * TUException first checks SdkState.isInitialized and throws if the SDK is not initialized. The
 * paged and count methods skip that check. Cursors returned to a caller stay open for that caller
 * to close, while the String[][] methods close the cursor they open.
 */
package com.pritavex.nat.sdk;

import android.database.Cursor;

import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUException;

/**
 * Retrieval of database values
 * 
 * TNAT Internal Class
 * 
 */
class DatabaseRetrieval
{
    /**
     * Returns a cursor over every application data usage row, or null when the query throws,
     * because the exception is only logged; a non-null cursor belongs to the caller, who must
     * close it.
     */
    static Cursor getApplicationDataUsageAsCursor() throws TUException
    {

        Cursor cr = null;

        // The check sits outside the try, so the TUException reaches the caller instead of being
        // caught and logged below.
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        try
        {
            cr = SqliteUtilities.queryAllRows(
                    SdkState.getDatabase(),
                    DatabaseTables.applicationDataUsageTable);
        }
        catch (Exception e)
        {
            ErrorReporter.logErrorException(
                    TAG,
                    " get connection data error  ",
                    e);
        }

        return cr;
    }

    /**
     * There is no initialization check here; getDatabase() opens the database on demand instead.
     * Returns the rows with _id lastKnownRow + 1 to lastKnownRow + limit.
     */
    static Cursor getApplicationDataUsageAsCursor(int lastKnownRow, int limit)
    {
        return SqliteUtilities.queryRowRange(
                SdkState.getDatabase(),
                DatabaseTables.applicationDataUsageTable,
                lastKnownRow + 1,
                lastKnownRow + limit);
    }

    /**
     * Builds the table as a String[][] from a cursor that it opens and closes itself, so the
     * caller holds no open resource; the result stays null if the query or the conversion throws.
     */
    static String[][] getApplicationDataUsageAsStringArray() throws TUException
    {
        String[][] result = null;
        Cursor cursor = null;

        // getApplicationDataUsageAsCursor repeats this check, but only this one is outside the
        // try, so only this one can throw to the caller.
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        try
        {
            cursor = getApplicationDataUsageAsCursor();
            result = SqliteUtilities.cursorToStringArray(cursor);
        }
        catch (Exception e)
        {
            // Failures here are logged at debug level only, and the method goes on to return null.
            ErrorReporter.logDebug(
                    TAG,
                    "getApplicationDataUsageAsStringArray error: " + e.getMessage());
        }
        finally
        {
            // Because this is a finally block, the cursor is closed even when cursorToStringArray
            // throws; the null check covers a query that failed and left cursor null.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return result;
    }

    static String[] getApplicationDataUsageColumnHeaders() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return SqliteUtilities.getColumnNames(
                SdkState.getDatabase(),
                DatabaseTables.applicationDataUsageTable);

    }

    /**
     * With no initialization check, this still works before initialization, because
     * SdkState.getDatabase opens the database when it has no handle.
     */
    static int getApplicationDataUsageCount()
    {
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                DatabaseTables.applicationDataUsageTable);
    }

    static String[] getConnectionColumnHeaders() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return SqliteUtilities.getColumnNames(
                SdkState.getDatabase(),
                DatabaseTables.connectionTable);

    }

    /**
     * Returns null rather than throwing when the query fails, since the catch only logs;
     * getConnectionDataAsStringArray relies on that null.
     */
    static Cursor getConnectionDataAsCursor() throws TUException
    {

        Cursor cr = null;

        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        try
        {
            cr = SqliteUtilities.queryAllRows(
                    SdkState.getDatabase(),
                    DatabaseTables.connectionTable);
        }
        catch (Exception e)
        {
            ErrorReporter.logErrorException(
                    TAG,
                    " get connection data error  ",
                    e);
        }

        return cr;
    }

    /**
     * The caller passes the highest _id it already has and gets the next page: lastKnownRow 100
     * and limit 50 ask for ids 101 through 150.
     */
    static Cursor getConnectionDataAsCursor(int lastKnownRow, int limit)
    {
        return SqliteUtilities.queryRowRange(
                SdkState.getDatabase(),
                DatabaseTables.connectionTable,
                lastKnownRow + 1,
                lastKnownRow + limit);
    }

    /**
     * A failed query gives a null result; otherwise the rows are converted and the cursor is
     * closed here.
     */
    static String[][] getConnectionDataAsStringArray() throws TUException
    {
        String[][] result = null;

        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        // This call checks initialization again and yields null if its query threw, which the
        // branch below handles.
        Cursor cursor = getConnectionDataAsCursor();

        if (cursor == null)
        {
            result = null;
        }
        else
        {
            result = SqliteUtilities.cursorToStringArray(cursor);
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return result;
    }

    static int getConnectionDataCount()
    {
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                DatabaseTables.connectionTable);
    }

    static String[] getDeviceColumnHeaders() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return SqliteUtilities.getColumnNames(
                SdkState.getDatabase(),
                DatabaseTables.deviceTable);
    }

    /**
     * Like the other full-table cursor methods that catch, it logs a query failure and returns
     * null; a returned cursor must be closed by the caller.
     */
    static Cursor getDeviceDataAsCursor() throws TUException
    {

        Cursor cr = null;

        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        try
        {
            cr = SqliteUtilities.queryAllRows(
                    SdkState.getDatabase(),
                    DatabaseTables.deviceTable);
        }
        catch (Exception e)
        {
            ErrorReporter.logErrorException(
                    TAG,
                    " get device  data error  ",
                    e);
        }

        return cr;

    }

    static String[][] getDeviceDataAsStringArray() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        // The cursor goes straight to cursorToStringArray, with no null branch as in the
        // connection version, and is closed only after conversion returns.
        Cursor cursor = getDeviceDataAsCursor();
        String[][] result = SqliteUtilities.cursorToStringArray(cursor);
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return result;
    }

    static String[] getQoSColumnHeaders() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return SqliteUtilities.getColumnNames(
                SdkState.getDatabase(),
                DatabaseTables.qosTable);
    }

    /**
     * There is no try here, so an exception from queryAllRows propagates to the caller instead of
     * becoming a null return.
     */
    static Cursor getQoSDataAsCursor() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        else
        {
            return SqliteUtilities.queryAllRows(
                    SdkState.getDatabase(),
                    DatabaseTables.qosTable);

        }

    }

    /**
     * Same _id paging as the other tables: lastKnownRow 0 and limit 20 ask for ids 1 through 20.
     */
    static Cursor getQoSDataAsCursor(int lastKnownRow, int limit)
    {
        return SqliteUtilities.queryRowRange(
                SdkState.getDatabase(),
                DatabaseTables.qosTable,
                lastKnownRow + 1,
                lastKnownRow + limit);
    }

    static String[][] getQoSDataAsStringArray() throws TUException
    {

        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        final Cursor cursor = getQoSDataAsCursor();
        // The cursor is closed only after its rows have been copied into the array, since the copy
        // reads from the open cursor.
        final String[][] result = SqliteUtilities.cursorToStringArray(cursor);
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        return result;
    }

    static int getQoSDataCount()
    {
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                DatabaseTables.qosTable);
    }

    /**
     * No catch here either: a query failure propagates to the caller.
     */
    static Cursor getWifiDataAsCursor() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return SqliteUtilities.queryAllRows(
                SdkState.getDatabase(),
                DatabaseTables.wifiVisibilityTable);
    }

    /**
     * Pages Wi-Fi visibility rows by _id; lastKnownRow 300 and limit 100 ask for ids 301 through
     * 400.
     */
    static Cursor getWifiDataAsCursor(int lastKnownRow, int limit)
    {
        return SqliteUtilities.queryRowRange(
                SdkState.getDatabase(),
                DatabaseTables.wifiVisibilityTable,
                lastKnownRow + 1,
                lastKnownRow + limit);
    }

    static int getWifiDataCount()
    {
        return SqliteUtilities.getRowCount(
                SdkState.getDatabase(),
                DatabaseTables.wifiVisibilityTable);
    }

    static String[] getWifiVisibilityColumnHeaders() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        return SqliteUtilities.getColumnNames(
                SdkState.getDatabase(),
                DatabaseTables.wifiVisibilityTable);
    }

    /**
     * Reuses getWifiDataAsCursor, which also checks initialization, and closes that cursor once
     * its rows are copied.
     */
    static String[][] getWifiVisibilityDataAsStringArray() throws TUException
    {
        if (!SdkState.isInitialized())
        {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        final Cursor cursor = getWifiDataAsCursor();
        final String[][] result = SqliteUtilities.cursorToStringArray(cursor);
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return result;
    }

    /** Constant String to represent the log tag for this Class **/
    private static final String TAG = "TNAT_DB_Retrieval";
}
