package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Stores per-application data usage records, keyed by chart id and a preference key.
 */
class AppDataUsageTable
{
	protected static final String TAG = "TNAT_DBTABLE_AppDataUsage";

	static final String timeColumn 		= "CD";
	static final String cidColumn 		= "CID";
	private static final String idColumn 		= "_id";
	private static final String stringColumn0 	= "TA0";
	private static final String keyColumn 		= "TA1";// used as the key of the loaded Bundle
	private static final String longColumn2 	= "TA2";
	private static final String longColumn3 	= "TA3";
	private static final String longColumn4 	= "TA4";
	private static final String longColumn5 	= "TA5";
	private static final String longColumn6 	= "TA6";
	private static final String longColumn7 	= "TA7";
	private static final String longColumn8 	= "TA8";
	private static final String longColumn9 	= "TA9";
	
	static final String tableName = DatabaseTables.applicationDataUsageTable;

	/**
	 * Arguments map positionally onto columns CD, CID and TA0 to TA9. Swapping two long arguments
	 * silently stores them in each other's columns.
	 */
	static ContentValues buildValues(long time, int chartId, String name, String prefKey, long substringOfUID, long bucketNum, long bucketMin, long bucketDuration, long bucketRange, long rxBytes, long txBytes, long dummyValue)
	{
		ContentValues data = new ContentValues();
		data.put(timeColumn, time);
		data.put(cidColumn, chartId);
		data.put(stringColumn0, name);
		data.put(keyColumn, prefKey);
		data.put(longColumn2, substringOfUID);
		data.put(longColumn3, bucketNum);
		data.put(longColumn4, bucketMin);
		data.put(longColumn5, bucketDuration);
		data.put(longColumn6, bucketRange);
		data.put(longColumn7, rxBytes);
		data.put(longColumn8, txBytes);
		data.put(longColumn9, dummyValue);

		return data;
	}

	/**
	 * Loads a Bundle that maps the key of each record with the given chart id
	 * to the record's row id.
	 * 
	 * @param chartId
	 * @return The bundle object with the row ids by key
	 */
	static Bundle loadUsageBundle(int chartId)
	{
		Bundle ret = new Bundle();
		Cursor cursor = null;
		// An empty table returns an empty Bundle without querying.
		if (!(DatabaseUtils.isTableEmpty(tableName)))
		{
			try
			{
				SQLiteDatabase db = DatabaseUtils.getDatabase();
				// Rows are read newest id first and putInt overwrites repeated keys. For a key
				// stored in rows 7 and 3, the Bundle ends up holding 3, the oldest row.
				cursor = db.rawQuery("Select " + idColumn + ", " + keyColumn + " FROM " + tableName + " WHERE " + cidColumn + "=" + chartId + " ORDER BY _id DESC", new String[] {});
				while(cursor.moveToNext())
				{
					int rowId = cursor.getInt(0);
					String key = cursor.getString(1);
					ret.putInt(key, rowId);
				}
			}
			catch (Exception ex)
			{
				// A failure mid-read returns whatever entries were loaded before it.
				ErrorReporter.logWarning(TAG, "Error retrieving a ADU records");
			}
			finally
			{
				if(cursor != null && !(cursor.isClosed()))
				{
					cursor.close();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Updates the application usage record whose row id is the given id.
	 * 
	 * @param cv
	 *            The values to write into the record
	 * @param rowId
	 *            The row ID to update
	 * @return true if the connection table was empty and no update was made,
	 *         false otherwise
	 */
	static boolean updateRecord(ContentValues cv, int rowId)
	{
		boolean result = false;
		// This checks the connection table, not this one. It returns true only when that table is
		// empty, and false otherwise whether or not the update matched or succeeded.
		if (!(DatabaseUtils.isTableEmpty(ConnectionDbTable.connectionTableName)))
		{
			try
			{
				SQLiteDatabase db = DatabaseUtils.getDatabase();
				db.update(tableName, cv, "_id='" + rowId + "'", null);
			}
			catch (Exception ex)
			{
				ErrorReporter.logWarning(TAG, "Error Executing Update of ADU record in DB");
			}
		}
		else
		{
			result = true;
		}
		return result;
	}	
}
