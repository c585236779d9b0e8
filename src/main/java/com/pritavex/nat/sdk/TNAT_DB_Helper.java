package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritavex.utilities.SqliteUtilities;

/**
 * This extends the SQLiteOpenHelper class and provides additional functionality to access and manipulate the database
 */
class TNAT_DB_Helper extends SQLiteOpenHelper
{
    static final String TAG = "TNAT_DB_Helper";
    /**
     * Singleton object for this class to hold the instance
     */
    private static TNAT_DB_Helper instance; 
    //Prevent multiple instances of the class
    
    private TNAT_DB_Helper(Context context)
    {
        // The database file is "TNData". onUpgrade is empty, so raising the version leaves
        // existing tables as they are.
        super(context, DatabaseTables.tnDataName, null, TNAT_SDK_SystemConfiguration.getDatabaseVersion() );
    }
    
    /**
     * This will insert row in the database 
     *
     * @param contentValues
     * @param tableName
     * @return
     */
    synchronized static long insertRow(ContentValues contentValues, String tableName, String tag){
    	
        
        // Returns the new row id, or -1 when the table check fails or insertOrThrow gives -1, and
        // 0 when a SQLException is caught. Being static synchronized, it shares the class lock
        // with getInstance.
        long rowID = 0;
		try {
			// get the database instance
			SQLiteDatabase db = DatabaseUtils.getDatabase();
			int isEmpty = SqliteUtilities.isDatabaseEmpty(db);
			// -1 and -2 from isDatabaseEmpty both block the insert; any other value allows it.
			if (isEmpty != -2 && isEmpty != -1 ) {
			//insert a row 
			rowID = db.insertOrThrow(tableName, null, contentValues);
			if(rowID == -1){					
					ErrorReporter.logWarning(tag, "Error inserting row in DB table - (db.insertOrThrow)");
				}
			} else
				{ 
				rowID = -1;
				ErrorReporter.logWarning(tag, "Error during obtaining DB tables! isEmpty = " +  String.valueOf(isEmpty));
			}
		} catch (SQLException e) {
			ErrorReporter.logErrorException(tag, "Exception during inserting row in DB table "+ tag, e);
		}
        return rowID;
    }
    
    //Synchronized for thread safe 
    synchronized public static TNAT_DB_Helper getInstance(Context ctx)
    {
        /**
         * use the application context to get around the memory leak.
         */
        if(instance == null)
        {
        	instance = new TNAT_DB_Helper(ctx.getApplicationContext());
        	
        }
        return(instance);
    }
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // SQLiteOpenHelper calls this only when the database file is first created.
        DatabaseTables.createTables(database);
        
    }
    /**
     * here is where we upgrade the database if needed
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
