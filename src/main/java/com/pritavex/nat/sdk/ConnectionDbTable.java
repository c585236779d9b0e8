/*
 * Stores and queries network connection records in a SQLite table, and treats the row with the
 * highest _id as the current connection. Callers build a row with buildConnectionValues.
 * needsNewConnection checks whether freshly sampled network data differs from the newest row.
 * updateEndTimestamp or endCurrentConnection closes the newest row by writing its end timestamp.
 * An end timestamp of 0 marks a row as still open, which the change checks and hasNoEndTimestamp
 * rely on. The readers catch database errors and report them through their return value instead of
 * throwing: the default error code, -1, or a Bundle with a SUCCESS flag.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectivityState;

/**
 * A stateless holder of static helpers. Every query goes through DatabaseUtils.getDatabase, except
 * getConnectionId, which uses SdkState.getDatabase.
 */
class ConnectionDbTable {

    // Logging Identifier
    final static String TAG = "TNAT_DBTABLE_Connection";

    // ------------------------------------ Private
    // Keys--------------------------------------------
    private static final String unusedKey = "";
    // ---------------------------------------------------------------------------------------------------

    // -------------------------------------- Table
    // Columns------------------------------------------
    static final String columnF = "";
    static final String columnG = "";
    static final String columnH = "";
    static final String columnI = "";
    static final String columnJ = "";
    static final String columnK = "";
    static final String columnL = "";
    static final String columnM = "";
    static final String columnN = "";
    static final String columnO = "";
    static final String columnP = "";
    static final String columnQ = "";
    static final String columnR = "";
    static final String columnS = "";
    static final String columnT = "";
    static final String columnU = "";
    static final String columnV = "";
    // ---------------------------------------------------------------------------------------------------

    // Keys for internal operations
    static final String fromConnectivityReceiver = "FROM_CONNECTIVITY_RECEIVER";
    static final String fromStartConn = "FROM_START_CONN";
    static final String sctsMilliseconds = "SCTSMILLISECONDS";
    static final String unusedText = "";

    /**
     * Every query and update in this class targets this table name, which is concatenated directly
     * into the SQL text.
     */
    static final String connectionTableName = DatabaseTables.connectionTable;

    /*
     * This method will update the end of connect timestamp
     * @param endTime This is the end timestamp
     * @return the return code given at the end of this operation
     */
    static int updateEndTimestamp(final long endTime) {
        // The lock is held for the whole method, so reading the last record id and updating that
        // row happen together with respect to other code that locks InsertDataHelper.lock. No
        // other method in this class takes this lock.
        synchronized (InsertDataHelper.lock) {
            int result = TUException.getDefaultErrorCode();
            // On an empty table nothing is updated and the default error code is returned.
            if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
                try {
                    SQLiteDatabase database = DatabaseUtils.getDatabase();
                    // The last record id doubles as the success return value, so the caller
                    // receives the id of the row that was closed.
                    result = SqliteUtilities.getLastRecordId(database, connectionTableName);
                    // Ids of zero or below are treated as no row found.
                    if (result > 0) {
                        ContentValues cv = new ContentValues();
                        // C5 is the column buildConnectionValues fills with endConnectTimestamp.
                        // Writing a value other than 0 here makes both the change checks and
                        // hasNoEndTimestamp see the row as closed.
                        cv.put("C5", endTime);
                        String whereClause = "_id='" + result + "'";
                        // The affected-row count is ignored, so result stays the row id even if
                        // the update matched nothing.
                        database.update(connectionTableName, cv, whereClause, null);
                    } else {
                        result = TUException.getDefaultErrorCode();
                    }
                } catch (Exception e) {
                    ErrorReporter.logErrorException(TAG,
                            "Error Executing Update End Connect Timestamp", e);
                    // The error path returns TNAT_SDK's default error code, not the TUException
                    // one used on the other branches of this method.
                    result = TNAT_SDK.getDefaultErrorCode();
                }
            }
            return result;
        }
    }

    /*
     * This method will retrieve a timestamp column of the given connection row
     * @return The timestamp if it's found. If not found it will return default error
     *         code.
     */
    static long readTimestamp(int rowId, String timestampUsed) {
        // timestampUsed is pasted into the SELECT as a column name, so it must name an existing
        // column such as C4 or C5. rowId selects the row by _id.
        long result = TUException.getDefaultErrorCode();
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                String query = "Select " + timestampUsed + " FROM " + connectionTableName
                        + " WHERE _id=" + rowId + " LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});

                if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                    // getString returns an integer column as its decimal text, which
                    // Long.parseLong turns back into a long. A NULL value leaves the default error
                    // code, while non-numeric text throws and is handled by the catch.
                    String temporary = cursor.getString(0);
                    if (temporary != null)
                        result = Long.parseLong(temporary);
                }
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG,
                        "Error retrieving the start of Connection timestamp", e);
                result = TUException.getDefaultErrorCode();
            } finally {
                // Closing in finally releases the cursor on both the normal path and the exception
                // path.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Maps each argument straight to its column with no validation. The start and end timestamps
     * go to C4 and C5, so passing 0 as endConnectTimestamp stores an open connection. The change
     * checks and readers below read back these same column names.
     */
    static ContentValues buildConnectionValues(final int connectionId, final int mobile_network_id,
                                               final String network_name, final long startConnectTimestamp, final long endConnectTimestamp,
                                               final int notMobile_mobile, final int netId, final String BSSID, final String SSID,
                                               long tx_bytes, long rx_bytes, int networkTypeUsed, int networkClassUsed,
                                               int tech2G, int tech3G, int tech4G, int lte, int lte_advanced) {
        ContentValues cv = new ContentValues();
        cv.put("C0", connectionId);
        cv.put("C1", mobile_network_id);
        cv.put("C3", network_name);
        cv.put("C4", startConnectTimestamp);
        cv.put("C5", endConnectTimestamp);
        cv.put("C6", notMobile_mobile);
        cv.put("C7", netId);
        cv.put("C8", BSSID);
        cv.put("C9", SSID);
        cv.put("T11", tx_bytes);
        cv.put("T12", rx_bytes);
        cv.put("TC15", networkTypeUsed);
        cv.put("TC16", networkClassUsed);
        cv.put("TC17", tech2G);
        cv.put("TC18", tech3G);
        cv.put("TC19", tech4G);
        cv.put("TC20", lte);
        cv.put("TC21", lte_advanced);
        return cv;
    }

    /*
     * This method will determine if a new connection entry is needed.
     *
     * The connection will be determined by comparing key parameters of the last stored connection
     * with a newly started connection.
     * @param data This bundle stores the important changing values of networks we pull from the
     *             system
     * @return If we need a new connection or not
     */
    static boolean needsNewConnection(Bundle data) {
        // Example for Wifi: the bundle's C0, C8 and C9 match the newest row, its C4 is not earlier
        // than that row's start, and the row's end is still 0. This yields false, so the current
        // row stays in use. Once that row has been closed with a non-zero end, the same bundle
        // yields true.
        boolean result = false;
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            int connectionId = data.getInt("C0");
            // The C0 integer from the bundle picks the comparison. Wifi states compare type, BSSID
            // and SSID. Mobile states and every other state compare the mobile columns.
            TUConnectivityState connection = TUConnectivityState.fromRepNumber(connectionId);
            switch (connection) {
                case Wifi:
                case WifiRoaming:
                    result = checkWifiChanged(data);
                    break;
                case Mobile:
                case MobileRoaming:
                    result = checkMobileChanged(data);
                    break;
                default:
                    result = checkDefaultChanged(data);
                    break;
            }
        } else { // Table is empty and it's trivial
            result = true;
        }
        return result;
    }

    private static boolean checkWifiChanged(Bundle data) {
        Cursor cursor = null;
        boolean result = false;
        try {
            // Only the newest row by _id is compared, so older rows never affect the decision.
            String query = "Select C0, C8, C9, C4, C5 FROM " + connectionTableName
                    + " ORDER BY _id DESC LIMIT 1";
            SQLiteDatabase database = DatabaseUtils.getDatabase();
            cursor = database.rawQuery(query, new String[]{});

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                int wifi_mobile = data.getInt("C0");
                long start_connect_timestamp = data.getLong("C4");
                String netBSSID = data.getString("C8");
                String netSSID = data.getString("C9");

                // parseInt and parseLong throw on NULL columns, and equals below throws when the
                // stored BSSID or SSID is NULL. All of these land in the catch, which answers
                // true.
                int prevWifi_mobile = Integer.parseInt(cursor.getString(0));
                String prevBSSID = cursor.getString(1);
                String prevSSID = cursor.getString(2);

                long prevStart = Long.parseLong(cursor.getString(3));
                long prevEnd = Long.parseLong(cursor.getString(4));

                // sameConnection needs the type and both identifiers to match exactly. The
                // identifiers are compared as case-sensitive strings.
                boolean sameConnection = ((wifi_mobile == prevWifi_mobile)
                        && prevBSSID.equals(netBSSID) && prevSSID.equals(netSSID));
                // A new row is needed only when the sample does not start before the stored one
                // and either that row is already closed or the identity differs. With stored start
                // 100 and end 0, a sample starting at 120 with a different SSID gives true, and
                // one with the same SSID gives false. A sample starting at 90 gives false even for
                // a different network.
                if ((start_connect_timestamp >= prevStart)
                        && ((prevEnd != 0) || !sameConnection)) {
                    result = true;
                }
            } else { // There is no Connection
                result = true;
            }

        } catch (Exception e) {
            // Any failure reads as a change, so an unreadable newest row makes the method answer
            // true instead of reusing it.
            result = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private static boolean checkMobileChanged(Bundle data) {
        Cursor cursor = null;
        boolean result = false;
        try {
            // TC17 to TC21 are the technology values buildConnectionValues stores. Every one of
            // them, plus C0, C1 and C3, must match for the connection to count as the same.
            String query = "Select C0, C1, C3, C4, C5, TC17, TC18, TC19, TC20, TC21 FROM " + connectionTableName + " ORDER BY _id DESC LIMIT 1";
            SQLiteDatabase database = DatabaseUtils.getDatabase();
            cursor = database.rawQuery(query, new String[]{});

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                // Each numeric column is read as text and parsed, so a NULL in any of them throws.
                // A NULL stored C3 makes the equals call throw as well. Either way the method
                // answers true through the catch.
                int prevMobile_notMobile = Integer.parseInt(cursor.getString(0));
                int prevNetID = Integer.parseInt(cursor.getString(1));
                String prevNet = cursor.getString(2);

                long prevStart = Long.parseLong(cursor.getString(3));
                long prevEnd = Long.parseLong(cursor.getString(4));

                int prevTech2G = Integer.parseInt(cursor.getString(5));
                int prevTech3G = Integer.parseInt(cursor.getString(6));
                int prevTech4G = Integer.parseInt(cursor.getString(7));
                int prevLte = Integer.parseInt(cursor.getString(8));
                int prevLteAdvanced = Integer.parseInt(cursor.getString(9));

                int mobile_notMobile = data.getInt("C0");
                int netID = data.getInt("C1");
                String net = data.getString("C3");

                long start_connect_timestamp = data.getLong("C4");

                int tech2G = data.getInt("TC17");
                int tech3G = data.getInt("TC18");
                int lte = data.getInt("TC20");
                int lteAdvanced = data.getInt("TC21");
                int tech4G = data.getInt("TC19");

                boolean sameConnection = ((mobile_notMobile == prevMobile_notMobile)
                        && (prevNetID == netID) && (prevNet.equals(net))
                        && (prevTech2G == tech2G) && (prevTech3G == tech3G)
                        && (prevTech4G == tech4G) && (prevLte == lte)
                        && (prevLteAdvanced == lteAdvanced));
                // Same rule as the Wifi check. With stored start 100, end 0 and all fields
                // matching, a sample starting at 150 answers false. A sample that differs only in
                // TC19 answers true.
                if ((start_connect_timestamp >= prevStart)
                        && ((prevEnd != 0) || !sameConnection)) {
                    result = true;
                }
            } else {
                result = true;
            }

        } catch (Exception e) {
            // Errors answer true, as in checkWifiChanged.
            result = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private static boolean checkDefaultChanged(Bundle data) {
        // Connectivity states other than the Wifi and Mobile variants are compared on the mobile
        // fields.
        return checkMobileChanged(data);
    }

    static int endCurrentConnection() {
        // Closes the newest row at the current time passed through getCurrentTimeSecondsRounded.
        // It returns whatever updateEndTimestamp returns: the row id, or a default error code.
        return updateEndTimestamp(TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis()));
    }

    /*
     * This method will determine if we have an open connection
     * @return if we have an open connection
     */
    static boolean hasNoEndTimestamp() {
        // Only an end value that parses to exactly 0 counts as open. A NULL end keeps the default
        // error code, and an empty table skips the query entirely.
        boolean result = false;
        long endTimestamp = TUException.getDefaultErrorCode();
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();

                String query = "Select C5 FROM " + connectionTableName
                        + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});
                // The return value of moveToFirst is not checked. The isTableEmpty guard above is
                // what ensures a row exists, and if none does, getString throws and the error is
                // logged.
                cursor.moveToFirst();
                String temporary = cursor.getString(0);

                if (temporary != null) {
                    endTimestamp = Long.parseLong(temporary);
                }

            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG,
                        "Error retrieving the start of Connection timestamp", e);
                endTimestamp = TUException.getDefaultErrorCode();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (endTimestamp == 0) {
            result = true;
        }
        return result;
    }

    /*
     * This method will retrieve the start of connect timestamp
     * @return The start of connection if it's found. If not found it will return default error
     *         code.
     */
    static long getStartTimestamp() {
        // Returns C4 of the newest row, the same start value the change checks read. A NULL value
        // or an empty table gives the default error code.
        long result = TUException.getDefaultErrorCode();
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                String query = "Select C4 FROM " + connectionTableName
                        + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});
                cursor.moveToFirst();
                String temporary = cursor.getString(0);
                if (temporary != null)
                    result = Long.parseLong(temporary);
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG,
                        "Error retrieving the start of Connection timestamp", e);
                result = TUException.getDefaultErrorCode();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * This method will return the ID of the last stored connection
     *
     * @return The Id of the connection requested or -1 if error occurred
     */
    synchronized static int getConnectionId() {
        // synchronized locks the class object, not InsertDataHelper.lock, so this method does not
        // serialize with updateEndTimestamp. It returns -1 for an empty table or a failed read.
        int result = -1;
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            try {
                // Uses SdkState.getDatabase instead of the DatabaseUtils.getDatabase used by the
                // rest of the class.
                SQLiteDatabase database = SdkState.getDatabase();
                result = SqliteUtilities.getLastRecordId(database, connectionTableName);
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG, "Error retrieving a Connection ID", e);
                // the database failed, default one returned
            }
        }
        return result;
    }

    /**
     * This method will return the information of the last stored connection, marked with SUCCESS
     *
     * @return A bundle with all the information requested
     */

    synchronized static Bundle getLastConnectionInfo() {
        Bundle bundle = new Bundle();
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                // Bundle keys map to columns as TECH from C1, CID from C6, LAC from C7, PCI from
                // TC18 and BSSID from C8. All are read as strings, so NULL columns come back as
                // null values while SUCCESS is still true.
                String query = "Select C1, C6, C7, TC18, C8 FROM " + connectionTableName
                        + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});
                if (cursor != null && (cursor.getCount() != 0)) {
                    cursor.moveToFirst();

                    String tech = cursor.getString(0);
                    String cellId = cursor.getString(1);
                    String cellLac = cursor.getString(2);
                    String cellPci = cursor.getString(3);
                    String BSSID = cursor.getString(4);

                    bundle.putString("BSSID", BSSID);
                    bundle.putString("CID", cellId);
                    bundle.putString("LAC", cellLac);
                    bundle.putString("TECH", tech);
                    bundle.putString("PCI", cellPci);
                    // Callers must check SUCCESS first. On every failure path only SUCCESS is set,
                    // and the other keys are absent.
                    bundle.putBoolean("SUCCESS", true);
                } else {
                    bundle.putBoolean("SUCCESS", false);
                }
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG,
                        "Error retrieving a last connection information", e);
                bundle.putBoolean("SUCCESS", false);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            bundle.putBoolean("SUCCESS", false);
        }
        return bundle;
    }

    /**
     * This method will return the start and end timestamps of the last stored connection, marked
     * with SUCCESS and ERROR
     *
     * @return A bundle with all the information requested
     */
    synchronized static Bundle getLastConnectionTimes() {
        Bundle bundle = new Bundle();
        if (!DatabaseUtils.isTableEmpty(connectionTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                // SUCCESS and ERROR together separate three outcomes. A row read gives SUCCESS
                // true. An empty table or no row gives both flags false. An exception gives ERROR
                // true.
                String query = "Select C4, C5 FROM " + connectionTableName
                        + " ORDER BY _id DESC LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});
                if (cursor != null && (cursor.getCount() != 0)) {
                    cursor.moveToFirst();
                    String STCTS = cursor.getString(0);
                    String ECTS = cursor.getString(1);
                    // A NULL start or end makes parseLong throw, which reports ERROR true. An open
                    // row comes back with ECTS 0.
                    long start_connect_timestamp = Long.parseLong(STCTS);
                    long end_connect_timestamp = Long.parseLong(ECTS);
                    bundle.putLong("SCTS", start_connect_timestamp);
                    bundle.putLong("ECTS", end_connect_timestamp);
                    bundle.putBoolean("ERROR", false);
                    bundle.putBoolean("SUCCESS", true);
                } else {
                    bundle.putBoolean("ERROR", false);
                    bundle.putBoolean("SUCCESS", false);
                }
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG,
                        "Error retrieving a last connection information", e);
                bundle.putBoolean("ERROR", true);
                bundle.putBoolean("SUCCESS", false);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            bundle.putBoolean("ERROR", false);
            bundle.putBoolean("SUCCESS", false);
        }
        return bundle;
    }
}
