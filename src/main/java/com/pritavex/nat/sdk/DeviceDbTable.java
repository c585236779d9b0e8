/*
 * Keeps device build and identity details in a SQLite table and reads or rewrites two of its
 * fields. buildDeviceValues assembles a row's values. updateDeviceUid rewrites the stored UID and
 * confirms the write by reading it back through getDeviceUid. updateUploadTimestamp overwrites
 * column CD on the newest row. The update and read methods catch database errors, log them through
 * ErrorReporter, and report failure through their return value.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUException;

class DeviceDbTable {

    // Logging Identifier
    final static String TAG = "TNAT_DBTABLE_Device";

    // ------------------------------------ Private Keys----------------------------------
    static final String unusedKey = "";

    // ---------------------------------------------------------------------------------------------------

    // -------------------------------------- Table Columns------------------------------------

    static final String uidColumn = "UID";
    static final String columnAa = "";
    static final String columnAb = "";
    static final String columnAc = "";
    static final String columnAd = "";
    static final String columnAe = "";
    static final String columnAf = "";
    static final String columnAg = "";
    static final String columnAh = "";
    static final String columnAi = "";
    static final String columnAj = "";
    static final String columnAk = "";
    static final String columnAl = "";
    static final String columnAm = "";
    static final String columnAn = "";
    static final String columnAo = "";
    static final String columnAp = "";

    static final String allRowsWhereClause = "";

    // --------------------------------------------------------------------------

    static final String deviceTableName = DatabaseTables.deviceTable;

    /**
     * Maps each argument to its column with no checks. The timestamp goes to CD, the same column
     * updateUploadTimestamp later overwrites. uid goes to uidColumn, which getDeviceUid reads
     * back.
     */
    static ContentValues buildDeviceValues(final String uid, final String buildProduct,
                                           final String buildDevice, final String buildBrand, final String buildDisplay,
                                           final int apiLevel, final long totalRAMBytes, final long timestamp,
                                           final String totalInternalStorage, final long totalExternalDisk,
                                           final long totalExternalMemory, final String release, final String androidId,
                                           final String buildHost, final String buildHardware, final String buildBootLoader,
                                           int buildTime, int fingerprintHash) {

        ContentValues cv = new ContentValues();
        cv.put(uidColumn, uid);
        cv.put("D0", buildProduct);
        cv.put("D1", buildDevice);
        cv.put("D3", buildBrand);
        cv.put("T7", buildDisplay);
        cv.put("T8", apiLevel);
        cv.put("T9", totalRAMBytes);

        cv.put("CD", timestamp);

        cv.put("TD10", totalInternalStorage);
        cv.put("TD11", totalExternalDisk);
        cv.put("TD12", totalExternalMemory);
        cv.put("TD13", release);
        cv.put("TD14", androidId);
        cv.put("TD16", buildHost);
        cv.put("TD17", buildHardware);
        cv.put("TD18", buildBootLoader);
        cv.put("TD19", buildTime);
        cv.put("TD20", fingerprintHash);
        return cv;
    }

    /**
     * Updates the UID for the device
     *
     * @param newUid The desired UID to be inserted
     * @return True, if the table is empty, or if the return value is 1 and the stored UID now
     * matches. False if value is not 1 or update query failed
     */
    static boolean updateDeviceUid(final String newUid) {
        boolean result = false;
        // An empty table returns true without writing, because no stored UID exists to replace.
        if (!DatabaseUtils.isTableEmpty(deviceTableName)) {
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(uidColumn, newUid);
                // Uses the shared allRowsWhereClause with no bound arguments.
                String whereClause = allRowsWhereClause;
                String[] args = new String[0];
                int returnVal = database.update(deviceTableName, cv, whereClause, args);
                // Success requires exactly one affected row. If zero rows or several rows are
                // affected, the method returns false, even when rows were rewritten.
                if (returnVal == 1) {
                    // Reading the UID back confirms the write. getDeviceUid can return null for a
                    // NULL column, hence the null check.
                    String uid = getDeviceUid();
                    if (uid != null && uid.equals(newUid)) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG, "Error updating the Upload timestamp", e);
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Updates the last upload timestamp
     *
     * @param uploadTimestamp The last upload timestamp
     * @return True If the update is successful false if not
     */
    static boolean updateUploadTimestamp(final long uploadTimestamp) {
        boolean result = false;
        try {
            SQLiteDatabase database = DatabaseUtils.getDatabase();
            // Only the newest row by _id is updated. getLastRecordId is expected to give a
            // positive id when a row exists.
            int deviceId = SqliteUtilities.getLastRecordId(database, deviceTableName);
            if (deviceId > 0) {
                ContentValues cv = new ContentValues();
                cv.put("CD", uploadTimestamp);
                String whereClause = "_id='" + deviceId + "'";
                database.update(deviceTableName, cv, whereClause, null);
            }
            // result becomes true even when no row exists, so true means no exception occurred,
            // not that a row changed.
            result = true;
        } catch (Exception e) {
            ErrorReporter.logErrorException(TAG, "Error updating the Upload timestamp", e);
            result = false;
        }
        return result;
    }

    /**
     * This Method will retrieve the device UID from the SQLLite
     *
     * @return The device UID, or the default integer error code if not found
     */
    static String getDeviceUid() {
        // Starts as the default error code in text form. This value is also what an empty table or
        // a failed query returns.
        String result = String.valueOf(TUException.getDefaultErrorCode());
        if (!DatabaseUtils.isTableEmpty(deviceTableName)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtils.getDatabase();
                String query = "Select " + uidColumn + " FROM " + deviceTableName
                        + " ORDER BY _id ASC LIMIT 1";
                cursor = database.rawQuery(query, new String[]{});
                if (cursor.getCount() == 0) {
                    // Returning inside try still runs the finally block, so the cursor is closed.
                    return result;
                }
                cursor.moveToFirst();
                // A NULL UID column yields null here, not the default error code.
                result = cursor.getString(0);
            } catch (Exception e) {
                ErrorReporter.logErrorException(TAG, "Error retrieving a device ID", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }
}
