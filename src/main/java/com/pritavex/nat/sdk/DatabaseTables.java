package com.pritavex.nat.sdk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

/**
 * class to hold the table name strings and sql queries to make tables
 * 
 * TNAT Internal Class
 * 
 */
class DatabaseTables
{
    /**
     * Each statement has its own try, so one failed table does not stop the others from being
     * created. IF NOT EXISTS leaves an existing table and its old columns untouched, so a schema
     * change only takes effect after a drop.
     */
    static void createTables(SQLiteDatabase database)
    {
        /*
         * Log the information about creating each tables
         */
        ErrorReporter.logInfo(
                TAG,
                "Creating new database tables");

        /*
         * Holds the name of the table to display if is fails to create any of
         * the tables
         */
        String table = null;
        // Each failure overwrites both fields, so when several tables fail only the last one's
        // name and trace are logged.
        StackTraceElement[] trace = null;

        try
        {
            /*
             * try executing the create Wifi Visibility table code with try/catch
             * to make sure it works
             */
            database.execSQL(createWifiVisibilityTableSql);
        }
        catch (Exception e)
        {
            /*
             * if fails, set table name and error trace
             */
            table = wifiVisibilityTable;
            trace = e.getStackTrace();
        }
        try
        {
            /*
             * try executing the create Connection table code with try/catch to
             * make sure it works
             */
            database.execSQL(createConnectionTableSql);
        }
        catch (Exception e)
        {
            /*
             * if fails, set table name and error trace
             */
            table = connectionTable;
            trace = e.getStackTrace();
        }
        try
        {
            /*
             * try executing the create QoS table code with try/catch to make
             * sure it works
             */
            database.execSQL(createQoSTableSql);
        }
        catch (Exception e)
        {
            /*
             * if fails, set table name and error trace
             */
            table = qosTable;
            trace = e.getStackTrace();
        }

        try
        {
            /*
             * try executing the create device  table code with try/catch to make
             * sure it works
             */
            database.execSQL(createDeviceTableSql);
        }
        catch (Exception e)
        {
            /*
             * if fails, set table name and error trace
             */
            table = deviceTable;
            trace = e.getStackTrace();
        }
        
        try
        {
            /*
             * try executing the create application data usage table code with
             * try/catch to make sure it works
             */
            database.execSQL(createApplicationDataUsageTableSql);
        }
        catch (Exception e)
        {
            /*
             * if fails, set table name and error trace
             */
            table = applicationDataUsageTable;
            trace = e.getStackTrace();
        }

        /*
         * if there was an error creating a table, log the error with
         * appropriate message
         */
        if (table != null)
        {
            // trace is never null here, because every catch sets it together with table.
            ErrorReporter.logErrorMessage(
                    TAG,
                    "Error Creating table: " + table,
                    Arrays.toString(trace));
        }
    }

    /**
     * Constant String to represent the table name for the "device" table
     */
    static String deviceTable = "Device";

    /**
     * The create statements below copy these names once, at class load. The names must therefore
     * stay declared above those statements, and reassigning a name later does not change the
     * create SQL. DatabaseUtils builds its drop statements from the current values on each call.
     */
    static String connectionTable = "Connection";
    static String qosTable = "QoS";

    static String wifiVisibilityTable = "WifiVisibility";

    /**
     * callInfoTable, applicationPerformanceTable and cellVisibilityTable have no create statement
     * in this class; dropOldTables in DatabaseUtils drops them.
     */
    static String callInfoTable = "CallInfo";
    static String applicationDataUsageTable = "ApplicationDataUsage";

    static String applicationPerformanceTable = "ApplicationPerformance";
    static String cellVisibilityTable = "CellVisibility";

    /**
     * Constant String for the stored data name
     **/
    final static String tnDataName = "TNData";

    /**
     * Constant String key for the passive mode value
     **/
    final static String passiveModeKey = "IN_PASSIVE_MODE";

    /**
     * These names are the names of the default tables automatically made by the
     * Android Database Object
     */
    static String androidMetadataTable = "android_metadata";
    /**
     * SQLite adds sqlite_sequence itself once a table declared with AUTOINCREMENT, as all five
     * here are, holds a row.
     */
    static String sqliteSequenceTable = "sqlite_sequence";

    /**
     * Constant Strings Sql queries for creating the tables
     */
    private static String createDeviceTableSql = "CREATE TABLE IF NOT EXISTS "
            + deviceTable
            + " (_id INTEGER PRIMARY KEY autoincrement, UID TEXT not null, D0 TEXT not null, D1 TEXT not null,"
            + "D3 TEXT not null, T7 TEXT not null, T8 INTEGER not null, T9 INTEGER not null, CD INTEGER not null, "
            + "TD10 TEXT not null, TD11 INTEGER not null, TD12 INTEGER not null, TD13 TEXT not null, TD14 TEXT not null, "
            + "TD16 TEXT not null, TD17 TEXT not null, TD18 TEXT not null, TD19 INTEGER not null, TD20 INTEGER not null)";

    /**
     * C3 is declared STRING, which SQLite gives NUMERIC affinity rather than TEXT.
     */
    private static String createConnectionTableSql = "CREATE TABLE IF NOT EXISTS "
            + connectionTable
            + " (_id INTEGER PRIMARY KEY autoincrement, C0 INTEGER not null, C1 INTEGER,C3 STRING, C4 INTEGER not null, C5 INTEGER not null, "
            + "C6 INTEGER, C7 INTEGER, C8 TEXT, C9 TEXT, "
            + "T11 INTEGER not null, T12 INTEGER not null, TC15 INTEGER not null, TC16 INTEGER not null,"
            + " TC17 INTEGER not null, TC18 INTEGER not null, TC19 INTEGER not null, TC20 INTEGER not null, TC21 INTEGER not null)";

    private static String createQoSTableSql = "CREATE TABLE IF NOT EXISTS "
            + qosTable
            + " (_id INTEGER PRIMARY KEY autoincrement, CID INTEGER not null, Q0 INTEGER not null, Q1 DOUBLE not null,"
            + "Q2 DOUBLE not null, Q3 TEXT not null, Q4 DOUBLE not null, Q5 INTEGER not null, "
            + "Q6 TEXT not null, T1 TEXT not null, T2 TEXT not null, T3 INTEGER not null, T4 INTEGER not null, T5 INTEGER not null, T6 "
            + "INTEGER not null, T10 TEXT not null, CD INTEGER not null, TQ11 TEXT not null, "
            + "TQ13 INTEGER not null, TQ14 DOUBLE not null,TQ15 DOUBLE not null, TQ16 INTEGER not null, TQ17 INTEGER not null, "
            + "TQ18 INTEGER not null, TQ19 INTEGER not null, TQ20 INTEGER not null, TQ21 INTEGER not null, "
            + "TQ22 INTEGER not null, TQ23 INTEGER not null, TQ24 INTEGER not null, TQ25 INTEGER not null, "
            + "TQ26 INTEGER not null, TQ27 INTEGER not null, TQ28 INTEGER not null, TQ29 TEXT not null, TQ30 TEXT not null, "
            + "TQ31 TEXT not null)";

    private static String createWifiVisibilityTableSql = "CREATE TABLE IF NOT EXISTS "
            + wifiVisibilityTable
            + " (_id INTEGER PRIMARY KEY autoincrement, TIMESTAMP INTEGER not null, BSSID TEXT not null, SSID TEXT not null, "
            + "RSSI INTEGER not null, FREQUENCY INTEGER not null, LOCATION TEXT not null, CAPABILITIES TEXT not null)";

    private static String createApplicationDataUsageTableSql = "CREATE TABLE IF NOT EXISTS "
            + applicationDataUsageTable
            + "(_id INTEGER PRIMARY KEY autoincrement, CD INTEGER not null, CID INTEGER not null, TA0 TEXT not null, "
            + "TA1 TEXT not null, TA2 INTEGER not null, TA3 INTEGER not null, TA4 INTEGER not null, "
            + "TA5 INTEGER not null, TA6 INTEGER not null, TA7 INTEGER not null, TA8 INTEGER not null, "
            + "TA9 INTEGER not null)";

    /** Constant String to represent the log tag for this Class **/
    final static String TAG = "TNAT_DB_Tables";
}
