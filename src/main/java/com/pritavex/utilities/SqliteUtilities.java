package com.pritavex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;
import java.lang.reflect.Array;

/**
 * <h1>SqliteUtilities</h1>
 * <p>
 * SqliteUtilities is a class which contains methods to facilitate common SQLite data operations.
 * </p>
 */
public class SqliteUtilities
{
    private static final String TAG = "TUDBUtilityFunctions";

    /**
     * The column keys below must match the Segment table's column names, because
     * createSegmentValues uses them as ContentValues keys.
     */
    protected static final String segmentTable = "Segment";
    private static final String columnAid = "AID";
    private static final String columnSg0 = "SG0";
    private static final String columnSg1 = "SG1";
    private static final String columnSg2 = "SG2";
    private static final String columnSg3 = "SG3";
    private static final String columnSg4 = "SG4";
    private static final String columnSg5 = "SG5";
    private static final String columnSg6 = "SG6";
    private static final String columnSg7 = "SG7";

    /** Minimum of 5 mB */
    private static final long minSoftLimit = 5242880;

    /** Minimum of 8 mB */
    private static final long minHardLimit = 8388608;

    /** Maximum of 10 mB */
    private static final long maxSoftLimit = 10485760;

    /** Maximum of 16 mB */
    private static final long maxHardLimit = 16777216;

    /** Default soft limit of 5 mB */
    private static long softFileSizeLimit = minSoftLimit;

    /** Default hard limit of 8 mB */
    private static long hardFileSizeLimit = minHardLimit;
    /**
     * This flag is set once the soft-limit broadcast goes out and is cleared only through
     * setLimitNotified. It is static, so all callers in the process share it. Limits are in bytes
     * with 1 mB = 1048576, so 5242880 = 5 × 1048576. The setters keep soft ≤ hard, which the
     * defaults (5 mB ≤ 8 mB) already meet.
     */
    private static boolean limitNotified = false;

    /**
     * Argument order follows AID, SG0 to SG7. The Java types chosen here set the stored value
     * types: SG0 is a long, SG1 a double.
     */
    protected static ContentValues createSegmentValues(int aid, long sg0, double sg1, int sg2, double sg3,
            int sg4, int sg5, double sg6, double sg7) {
        
        ContentValues values = new ContentValues();
        values.put(columnAid, aid);
        values.put(columnSg0, sg0);
        values.put(columnSg1, sg1);
        values.put(columnSg2, sg2);
        values.put(columnSg3, sg3);
        values.put(columnSg4, sg4);
        values.put(columnSg5, sg5);
        values.put(columnSg6, sg6);
        values.put(columnSg7, sg7);
        return values;
    }

    /**
     * Both bounds are inclusive, and a startIndex greater than endIndex yields an empty cursor.
     * The table name goes into the SQL text as given and must name a table with an _id column.
     * Returns null if the query fails; otherwise the caller closes the cursor.
     */
    public static Cursor queryRowRange(SQLiteDatabase db, String table, int startIndex, int endIndex)
    {
        Cursor data = null;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("SELECT ");
        strBuilder.append(table);
        strBuilder.append(".* FROM ");
        strBuilder.append(table);
        strBuilder.append(" WHERE _id BETWEEN ");
        strBuilder.append(startIndex);
        strBuilder.append(" AND ");
        strBuilder.append(endIndex);
        strBuilder.append("  ORDER BY _id");

        try
        {
            data = db.rawQuery(strBuilder.toString(), null);
        }
        catch (SQLException e)
        {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Get cursor for table " + table +
                    " failed: " + e.getMessage(), e);
        }

        return data;
    }

    /**
     * Deletes the rows of all tables except android_metadata and sqlite_sequence. If saveSession is true,
     * only the last row of the Session table is kept. If dropSequence is true, sqlite_sequence is cleared
     * first.
     * 
     * @param db
     * @param dropSequence
     * @param saveSession
     */
    public static void clearAllTables(SQLiteDatabase db, boolean dropSequence, boolean saveSession)
    {
        String selectTables = "SELECT name FROM sqlite_master WHERE type='table'";
        // This query runs outside the try block, so a failure here reaches the caller instead of
        // being logged.
        Cursor tables = db.rawQuery(selectTables, null);

        try
        {
            // If no table uses AUTOINCREMENT, sqlite_sequence does not exist. This delete then
            // throws, and the catch below means no table gets cleared.
            if (dropSequence)
            {
                db.delete("sqlite_sequence", null, null);
            }

            if (tables.moveToFirst())
            {
                while (!tables.isAfterLast())
                {
                    String tableName = tables.getString(0);
                    // Only this table name is matched ignoring case; the exclusions below are
                    // case-sensitive.
                    if (saveSession && tableName.equalsIgnoreCase("Session"))
                    {
                        // get id of last session entry
                        int id = 0;
                        String getMaxId = "SELECT MAX(_id) FROM " + tableName;
                        Cursor curTable = db.rawQuery(getMaxId, null);

                        // MAX without GROUP BY always returns one row, so moveToNext lands on it
                        // even when the table is empty.
                        curTable.moveToNext();
                        id = curTable.getInt(0);

                        if (!curTable.isClosed())
                            curTable.close();

                        // deletes sessions other than last session
                        db.delete(tableName, "_id != " + id, null);

                        TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,
                                "sqlite_sequence table cleared", null);
                    }
                    else
                    {
                        // sqlite_sequence is never emptied here; only dropSequence clears it.
                        // Without saveSession, the Session table is emptied like any other table.
                        if (!tableName.equals("android_metadata")
                                && !tableName.equals("sqlite_sequence"))
                            db.delete(tableName, null, null);
                    }
                    tables.moveToNext();
                }
            }

        }
        catch (Exception e)
        {
            // An exception ends the loop, so later tables are left uncleared.
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Clear DB failed: " + e.getMessage(), e);
        }
        finally
        {
            if (null != tables && !tables.isClosed())
            {
                tables.close();
            }
        }
    }

    /**
     * 
     * @param db
     *        SQLiteDatabase object.
     * @param table
     *        String name of the table in which all rows will be deleted.
     */
    public static boolean deleteAllRows(SQLiteDatabase db, String table)
    {
        boolean outBool = true;
        try
        {
            // With "1" as the where clause, delete reports the number of rows removed. An already
            // empty table returns false, the same as a failure.
            if (db.delete(table, "1", null) < 1)
                outBool = false;
        }
        catch (Exception e)
        {
            String errorMsg = "Delete table rows failed: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, errorMsg, e);
            outBool = false;
        }
        return outBool;
    }

    /**
     * 
     * @param db
     *        SQLiteDatabase object.
     * @param table
     *        String name of the table from which the last row will be deleted.
     */
    public static boolean deleteLastRow(SQLiteDatabase db, String table, String deleteByColumn)
    {

        boolean outBool = true;
        try
        {
            // Every row whose column equals the maximum is deleted, so ties remove several rows.
            // On an empty table nothing matches, which gives false.
            if (db.delete(table,
                    deleteByColumn + " = (SELECT MAX( " + deleteByColumn +
                            ") FROM " + table + ")", null) < 1)
                outBool = false;
        }
        catch (Exception e)
        {
            String errorMsg = "Delete Last Table Row failed: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, errorMsg, e);
            outBool = false;
        }
        return outBool;
    }

    /**
     * Returns null when the query fails. The table needs an _id column for the ORDER BY, and the
     * caller owns and closes the cursor.
     */
    public static Cursor queryAllRows(SQLiteDatabase db, String table)
    {
        Cursor data = null;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("SELECT ");
        strBuilder.append(table);
        strBuilder.append(".* FROM ");
        strBuilder.append(table);
        strBuilder.append(" ORDER BY _id");

        try
        {
            data = db.rawQuery(strBuilder.toString(), null);
        }
        catch (SQLException e)
        {
            String errorMsg = "Get all data from table failed: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, errorMsg, e);
        }

        return data;
    }

    /**
     * Quick check to see if the current DB contains any data.
     * 
     * @param db
     * @return -1 on error, -2 incorrect table count, 0 for false, 1 for true.
     */
    public static int isDatabaseEmpty(SQLiteDatabase db)
    {
        int isEmpty = 0;
        String selectTables = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor tables = null;
        try
        {
            tables = db.rawQuery(selectTables, null);
            // Fewer than three tables gives -2 without reading any rows. The count includes
            // android_metadata and sqlite_sequence.
            if (tables != null && tables.getCount() >= 3)
            {
                if (tables.moveToFirst())
                {
                    isEmpty = 1;
                    while (!tables.isAfterLast())
                    {
                        String tableName = tables.getString(0);

                        if (!tableName.equals("android_metadata")
                                && !tableName.equals("sqlite_sequence"))
                        {
                            // getRowCount returns 0 when its query fails, so an unreadable table
                            // counts as empty. Returning here still runs the finally block.
                            if (getRowCount(db, tableName) > 0)
                            {
                                isEmpty = 0;
                                return isEmpty;
                            }
                        }
                        tables.moveToNext();
                    }
                }
                else
                {
                    isEmpty = -1;
                }
            }
            else
            {
                isEmpty = -2;
                TULog.utilitiesLog(
                        TUBaseLogCode.WARNING.high,
                        TAG,
                        "DB contains less than 3 tables but should have 7 tables.", null);
            }
        }
        catch (Exception e)
        {
            isEmpty = -1;
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
                    "Is DB Empty query failed: " + e.getMessage(), e);
        }
        finally
        {
            if (null != tables && !tables.isClosed())
            {
                tables.close();
            }
        }
        return isEmpty;
    }

    /**
     * @return The highest _id of the table, or -1 if the table has no result or the query fails.
     */
    public static int getLastRecordId(SQLiteDatabase db, String table)
    {
        Cursor cursor = null;
        String queryLastRecord = "SELECT MAX(_id) FROM " + table;
        int lastRecordId = -1;

        try
        {
            cursor = db.rawQuery(queryLastRecord, null);
            // An aggregate without GROUP BY always yields one row, so this test passes even for an
            // empty table, whose maximum is NULL and leaves -1.
            if (cursor != null && cursor.getCount() != 0)
            {
                cursor.moveToNext();
                lastRecordId = cursor.isNull(0) ? -1 : cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
                    "Get Last Record from table failed: " + table + " msg:" + e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return lastRecordId;
    }

    public static int getRowCount(SQLiteDatabase db, String table)
    {
        // Returns 0 both for an empty table and when the query fails, so callers cannot tell the
        // two apart.
        int count = 0;
        Cursor cursor = null;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("SELECT COUNT(*) FROM ");
        strBuilder.append(table);

        try
        {
            cursor = db.rawQuery(strBuilder.toString(), null);
            if (cursor != null && cursor.getCount() != 0)
            {
                cursor.moveToNext();
                count = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Get Total count from table " + table + " failed: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, errorMsg, e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Runs the same query as getLastRecordId but without the row-count test. Returns -1 only when
     * the query or the read throws.
     */
    public static int getLastId(SQLiteDatabase db, String table)
    {
        Cursor cursor = null;
        String queryLastId = "SELECT MAX(_id) FROM " + table;
        int lastId = -1;

        try
        {
            cursor = db.rawQuery(queryLastId, null);
            cursor.moveToFirst();

            lastId = cursor.getInt(0);
        }
        catch (Exception e)
        {
            lastId = -1;
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG,
                    "Get Total count based on ID from table " + table + " failed: ", e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return lastId;
    }

    public static String[] getColumnNames(SQLiteDatabase db, String table)
    {
        String[] columnNames = null;
        Cursor cursor = null;
        try
        {
            // LIMIT 1 keeps the read small. Column names come from the statement, so an empty
            // table still yields them. Returns null on failure.
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
            columnNames = cursor.getColumnNames();
        }
        catch (Exception e)
        {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG,
                    "Get column names failed: " + e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return columnNames;
    }

    /**
     * Retrieves cursor data and places it into a two-dimensional string array.
     * 
     * @param cursor
     *        Cursor from which the data is to be obtained.
     */
    public static String[][] cursorToStringArray(Cursor cursor)
    {
        // The cursor is always closed here, whatever the outcome, so callers must not use it
        // afterwards. A null or failing cursor gives null, and a failure midway returns the partly
        // filled array.
        String[][] outputData = null;

        try
        {
            int columns = cursor.getColumnCount();
            int rows = cursor.getCount();
            int[] dimensions = { rows, columns };
            cursor.moveToFirst();

            // Builds a rows × columns array in one call: 3 rows of 2 columns gives String[3][2].
            // Zero rows give an empty outer array.
            outputData = (String[][]) Array.newInstance(String.class, dimensions);

            int rowCount = 0;
            int columnCount;
            while (rowCount < rows)
            {
                columnCount = 0;
                while (columnCount < columns)
                {
                    outputData[rowCount][columnCount] = cursor.getString(columnCount);
                    columnCount++;
                }
                cursor.moveToNext();
                rowCount++;
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Get cursor data failed: " + e.getMessage();
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, errorMsg, e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return outputData;
    }

    /**
     * Removes the sqlite_sequence entry of the given table.
     * 
     * @param db
     * @param table
     */
    private static void deleteSequenceEntry(SQLiteDatabase db, String table)
    {
        // Without this row, SQLite gives the next AUTOINCREMENT insert the largest existing _id
        // plus one, so numbering continues after the renumbered rows.
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[] { table });
    }

    /**
     * 
     * @return Get hard file size limitation, number of bytes.
     */
    public static long getHardFileSizeLimitation()
    {
        return hardFileSizeLimit;
    }

    /**
     * 
     * @return Get soft file size limitation, number of bytes.
     */
    public static long getSoftFileSizeLimitation()
    {
        return softFileSizeLimit;
    }

    /**
     * 
     * @param context
     * @param fileName
     * @return File size of specified file name within the context's database directory.
     *         Return size, in bytes, or 0 if the file does not exist.
     */
    private static long getDatabaseFileSize(Context context, String fileName)
    {
        File file = context.getDatabasePath(fileName);
        return file.length();
    }

    /**
     * Renumbers the _id values of the table from 1 upwards and removes its sqlite_sequence entry.
     * 
     * @param db
     * @param table
     */
    public static boolean renumberIds(SQLiteDatabase db, String table)
    {
        Cursor records = null;
        boolean outBool = true;

        try
        {
            records = queryAllRows(db, table);
            // queryAllRows may return null; the resulting NullPointerException is caught and the
            // method returns false.
            records.moveToFirst();

            // Rows are visited in ascending _id order. When every _id is at least 1, the new id
            // never exceeds the old one, so an update cannot collide with a row not yet visited.
            // For example, ids 3, 7 and 9 become 1, 2 and 3.
            int newId = 1;
            while (!records.isAfterLast())
            {
                long oldId = records.getLong(records.getColumnIndex("_id"));
                ContentValues cv = new ContentValues();
                cv.put("_id", newId);
                // Updates run one at a time, so a failure midway leaves earlier rows renumbered
                // unless the caller holds a transaction.
                db.update(table, cv, "_id=" + oldId, null);
                newId++;
                records.moveToNext();
            }
            // Runs only after every row has been updated.
            deleteSequenceEntry(db, table);
        }
        catch (Exception e)
        {
            outBool = false;
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, e.getMessage(), e);
        }
        finally
        {
            if (null != records && !records.isClosed())
            {
                records.close();
            }
        }

        return outBool;
    }

    /**
     * The method checks the total size of the stored zip files plus the specified database file against:<br>
     * -the hard limit, if the total is larger or equal to the hard limit a notification is broadcasted.
     * <br>
     * -the soft limit, if the total is larger or equal to the soft limit a notification is broadcasted
     * once, until the notified flag is reset.
     * 
     * @param context
     * @param db
     * @return True if the hard limit is reached, false otherwise.
     */
    public static boolean checkFileSizeLimits(Context context, String db)
    {
        // With the default limits, a total of 6 mB broadcasts the soft notice once and returns
        // false. A total of 8 mB or more broadcasts the hard notice on every call and returns
        // true.
        boolean isLargerThanLimits = true;

        long totalSize = TUUtilityFunctions.getTotalZipFileSizes(context) + getDatabaseFileSize(context, db);

        // The hard branch leaves limitNotified untouched, so a soft notice can still follow once
        // the total falls below the hard limit.
        if (totalSize >= getHardFileSizeLimitation())
        {
            broadcastSizeLimitExceeded(context, true);
        }
        else
        {
            if (totalSize >= getSoftFileSizeLimitation() && !isLimitNotified())
            {
                broadcastSizeLimitExceeded(context, false);
                setLimitNotified(true);
            }
            isLargerThanLimits = false;
        }
        return isLargerThanLimits;
    }

    /**
     * Broadcasts locally that a file size limit was exceeded.
     * 
     * @param isHardLimit
     */
    private static void broadcastSizeLimitExceeded(Context context, boolean isHardLimit)
    {
        Intent fileSizeLimit = new Intent();
        fileSizeLimit.setAction(EventNames.getMaximumDBFileSizeLimitExceeded_Action());
        // The boolean extra is true for the hard limit and false for the soft one.
        fileSizeLimit.putExtra(EventNames.getMaximumDBFileSizeLimitExceeded_Extra(), isHardLimit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(fileSizeLimit);
    }

    /**
     * <p>
     * Set the hard file size limitation in bytes.<br>
     * Minimum limit is 8 mB (8388608 bytes).<br>
     * Maximum limit is 16 mB (16777216 bytes).<br>
     * Note: Setting this value below the current soft limit will throw {@link TUException} since the soft
     * limit needs to be less than or equal to the hard limit. <br>
     * Default limit is 8 mB.
     * </p>
     * 
     * @param limitInBytes
     * @throws {@link TUException}
     */
    public static void setHardFileSizeLimitation(long limitInBytes) throws TUException
    {
        // This checks against the current soft limit. To raise both limits, set the hard one
        // first; to lower both, set the soft one first. For example, with soft at 10 mB, a hard
        // limit of 8 mB is rejected.
        if (limitInBytes < minHardLimit || limitInBytes < softFileSizeLimit || limitInBytes > maxHardLimit)
        {
            throw new TUException(TUException.OutOfBoundsException);
        }
        hardFileSizeLimit = limitInBytes;
    }

    /**
     * <p>
     * Set the soft file size limitation in bytes.<br>
     * Minimum limit is 5 mB (5242880 bytes).<br>
     * Maximum limit is 10 mB (10485760 bytes).<br>
     * Note: Setting this value above the current hard limit will throw {@link TUException} since the soft
     * limit needs to be less than or equal to the hard limit. <br>
     * Default limit is 5 mB.
     * </p>
     * 
     * @param limitInBytes
     * @throws {@link TUException}
     */
    public static void setSoftFileSizeLimitation(long limitInBytes) throws TUException
    {
        // This checks against the current hard limit. With hard at 8 mB, a soft limit of 10 mB is
        // rejected even though it is within the maximum.
        if (limitInBytes < minSoftLimit || limitInBytes > hardFileSizeLimit || limitInBytes > maxSoftLimit)
        {
            throw new TUException(TUException.OutOfBoundsException);
        }
        else
            softFileSizeLimit = limitInBytes;
    }

    private static boolean isLimitNotified()
    {
        return limitNotified;
    }

    /**
     * Passing false re-arms the one-time soft-limit broadcast in checkFileSizeLimits.
     */
    public static void setLimitNotified(boolean isNotified)
    {
        limitNotified = isNotified;
    }
}
