/*
 * Maps QoS test records onto the qos table: column-name constants, a builder that packs one test's
 * values into ContentValues for an insert, and readers for fields of the newest row, the one with
 * the highest _id. Each reader checks first whether the table is empty and, if so, returns a
 * default without querying. On a query or parse error it logs and falls back to the same kind of
 * default. A finally block closes any cursor that was opened.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.pritavex.utilities.TUException;

class QosDbTable {
	static final String TAG = "TNAT_DBTABLE_QoS";
	
	/**
	 * Name of the qos table in the database<br>
	 */
	static final String tableName = DatabaseTables.qosTable;	

	/**
	 * <i>Start of each QOS test</i><br>
	 * Limit - long
	 */
	static final String Q0Column = "Q0";	
	/**
	 * Limit - double
	 */
	static final String Q1Column = "Q1";	
	/**
	 * Limit - double
	 */
	static final String Q2Column = "Q2";	
	/**
	 * Limit - string
	 */
	static final String Q3Column = "Q3";	
	/**
	 * Limit - integer
	 */
	static final String Q4Column = "Q4";
	/**
	 * Limit - integer
	 */
	static final String Q5Column = "Q5";
	/**
	 * Limit - string
	 */
	static final String Q6Column = "Q6";
	
	/**
	 * Limit - string
	 */
	static final String T1Column = "T1";
    /**
     * Limit - string
     */
	static final String T2Column = "T2";
	/**
	 * Limit - long 
	 */
	static final String T3Column = "T3";
	/**
	 * Limit - long
	 */
	static final String T4Column = "T4";
	/**
	 * Limit - long
	 */
	static final String T5Column = "T5";
	/**
	 * Limit - long
	 */
	static final String T6Column = "T6";
	
	/**
	 * Limit - string
	 */
	static final String T10Column = "T10";
		
	/**
	 * Limit - long
	 */
	static final String CdColumn = "CD";
	
	/**
	 * Connection ID of the qos test<br> 
	 * Limit - integer
	 */
	static final String CidColumn = "CID";
	
	/**
	 * Limit - string
	 */
	static final String TQ11Column = "TQ11";
	/**
	 * Limit - long
	 */
	static final String TQ13Column = "TQ13";
	/**
	 * Limit - double
	 */
	static final String TQ14Column = "TQ14";
	/**
	 * Limit - double
	 */
	static final String TQ15Column = "TQ15";
	/**
	 * Limit - integer
	 */
	static final String TQ16Column = "TQ16";
	/**
	 * Limit - long
	 */
	static final String TQ17Column = "TQ17";	
	/**
	 * Limit - long
	 */
	static final String TQ18Column = "TQ18";
	/**
	 * Limit - long
	 */
	static final String TQ19Column = "TQ19";	
	
	/**
	 * Limit - integer
	 */
	static final String TQ20Column = "TQ20";
	/**
	 * Limit - integer
	 */
	static final String TQ21Column = "TQ21";	
	/**
	 * Limit - integer
	 */
	static final String TQ22Column = "TQ22";	
	/**
	 * Limit - integer
	 */
	static final String TQ23Column = "TQ23";	
	/**
	 * Limit - integer
	 */
	static final String TQ24Column = "TQ24";	
	/**
	 * Limit - long
	 */
	static final String TQ25Column = "TQ25";		
	/**
	 * Limit - long
	 */
	static final String TQ26Column = "TQ26";	
	/**
	 * <i>The value corresponding to the trigger causing the qosTest</i><br>
	 * Limit - integer
	 */
	static final String TQ27Column = "TQ27";	
	
	/**
	 * Limit - long
	 */
	static final String TQ28Column = "TQ28";

	/**
	 * Limit - string	  
	 */
	static final String TQ29Column = "TQ29";	
	/**
	 * Limit - string	 
	 */
	static final String TQ30Column = "TQ30";	
	/**
	 * Limit - string	  
	 */
	static final String TQ31Column = "TQ31";	

	/**
	 * Generates the column values
	 */
	static ContentValues  createQosValues(int CID, long Q0, double Q1, double Q2, String Q3, int Q4, int Q5, 
			  String Q6, String T1, String T2, long T3, long T4, long T5, long T6, String T10, long CD, String TQ11, long TQ13, double TQ14, double TQ15, 
			  int TQ16, long TQ17, long TQ18, long TQ19, int TQ20, int TQ21, int TQ22, int TQ23, int TQ24, long TQ25,
			  long TQ26, int TQ27, long TQ28, String TQ29, String TQ30, String TQ31	)
	{
		// Keys are the column constants, so the map can be inserted directly. Null strings are
		// kept as null values and become SQL NULL on insert.
		ContentValues initialValues = new ContentValues();

		// CID ties the row to the connection it was measured on; getLastConnectionInfo reads it
		// back.
		initialValues.put(CidColumn, CID); 
		initialValues.put(Q0Column, Q0);  
		initialValues.put(Q1Column, Q1);  
		initialValues.put(Q2Column, Q2); 
		initialValues.put(Q3Column, Q3);  
		initialValues.put(Q4Column, Q4);  
		initialValues.put(Q5Column, Q5);  
		initialValues.put(Q6Column, Q6);
		initialValues.put(T1Column, T1);  
		initialValues.put(T2Column, T2); 
		initialValues.put(T3Column, T3);  
		initialValues.put(T4Column, T4);  
		initialValues.put(T5Column, T5);  
		initialValues.put(T6Column, T6); 
		initialValues.put(T10Column, T10); 
		// DataInsertionTask passes the insert time in rounded seconds here, not a value from the
		// test.
		initialValues.put(CdColumn,CD);			    	
		
		initialValues.put(TQ11Column, TQ11);
		initialValues.put(TQ13Column, TQ13); 
		initialValues.put(TQ14Column, TQ14);							
		initialValues.put(TQ15Column, TQ15);
		initialValues.put(TQ16Column, TQ16);
		initialValues.put(TQ17Column, TQ17);
		initialValues.put(TQ18Column, TQ18);
		initialValues.put(TQ19Column, TQ19);
		initialValues.put(TQ20Column, TQ20);
		initialValues.put(TQ21Column, TQ21);
		initialValues.put(TQ22Column, TQ22);
		initialValues.put(TQ23Column, TQ23);
		initialValues.put(TQ24Column, TQ24);
		initialValues.put(TQ25Column, TQ25);
		initialValues.put(TQ26Column, TQ26);
		initialValues.put(TQ27Column, TQ27);
		initialValues.put(TQ28Column, TQ28);
		initialValues.put(TQ29Column, TQ29);
		initialValues.put(TQ30Column, TQ30);
		initialValues.put(TQ31Column, TQ31);
													    
		return initialValues;
	}
	
	/**
	 * Returns the start (Q0) of the last qosTest performed
	 */
	static long getLastQosTestStart(){
		 
		// The default error code is returned for an empty table, a null or empty Q0, or any
		// failure.
		long lastTestTime = TUException.getDefaultErrorCode();		
		
		// Checking for an empty table first avoids reading from a cursor with no rows.
		if(!DatabaseUtils.isTableEmpty(tableName)){
		
			String sqlQuery = "Select " + Q0Column + " FROM " + tableName + " ORDER BY _id DESC LIMIT 1";	
			
			Cursor cursor = null;
			
			try{
				// The query has no placeholders, so the selection arguments are empty.
				cursor = DatabaseUtils.getDatabase().rawQuery(sqlQuery,new String[]{});			
				cursor.moveToFirst();
				
				// Q0 is read as text so that a null or empty value keeps the default; a
				// non-numeric value makes parseLong throw, which the catch handles.
				String lastTestColString = cursor.getString(0);
				if (lastTestColString != null && !lastTestColString.equals("")){ 
					lastTestTime = Long.parseLong(lastTestColString);
				}
			}
			catch(Exception e){
				ErrorReporter.logErrorException(TAG,"Error retrieving start of last qos test",e);
				// Resets to the default so a failure never returns a partly read value.
				lastTestTime = TUException.getDefaultErrorCode();
			}
			finally {	
				// The cursor is null if rawQuery threw; otherwise it is closed here on both the
				// success and the error path.
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}	
		}
		
		return lastTestTime;
	}
	
	/**
	 * Returns the value (TQ27) corresponding to the trigger causing the last qosTest
	 */
	static int getLastQosTestTrigger()
	{
		// This reader uses -1 as its "no value" result, not the default error code used by the
		// other readers.
		int lastQosTestTrigger = -1;
		
		if(!DatabaseUtils.isTableEmpty(tableName)){
		
			String sqlQuery = "Select " + TQ27Column + " FROM " + tableName + " ORDER BY _id DESC LIMIT 1";	
			
			Cursor cursor = null;
			
			try{
				cursor = DatabaseUtils.getDatabase().rawQuery(sqlQuery,new String[]{});			
				cursor.moveToFirst();
				
				lastQosTestTrigger = cursor.getInt(0);				
			}
			catch(Exception e){
				// On error the result stays -1.
				ErrorReporter.logErrorException(TAG,"Error retrieving the last qos test trigger",e);
			}
			finally {	
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}	   
		}
		 
	   return lastQosTestTrigger;
	}

	/**
	 * Returns a bundle keyed by the CID and CD column names, holding the newest QoS row's
	 * connection id and CD time, with the default error code for any value that could not be read.
	 */
	static Bundle getLastConnectionInfo(){
		Bundle bundle = new Bundle();
		
		if(!DatabaseUtils.isTableEmpty(tableName)){
		
			String sqlQuery = "Select " + CidColumn + ", " + CdColumn + " FROM " + tableName + " ORDER BY _id DESC LIMIT 1";						
			Cursor cursor = null;
			
			try{			
				cursor = DatabaseUtils.getDatabase().rawQuery(sqlQuery,new String[]{});			
				cursor.moveToFirst();
				
				// Both columns are read as text so that each can be checked for null or empty
				// before parsing.
				String connection_id = cursor.getString(0);
				String connectionDatetime = cursor.getString(1);
				
				long lastConnectionDatetime = TUException.getDefaultErrorCode();
				if(connectionDatetime != null && !connectionDatetime.equals(""))
					lastConnectionDatetime = Long.parseLong(connectionDatetime); 			
				
				// Each value defaults on its own: a CID of "7" with an empty CD gives CID 7 and CD
				// set to the error code.
				int lastConnectionID = TUException.getDefaultErrorCode();
				if(connection_id !=null && !connection_id.equals("")){
					lastConnectionID = Integer.parseInt(connection_id);
				}
				
				bundle.putInt(CidColumn, lastConnectionID);
				bundle.putLong(CdColumn,lastConnectionDatetime);
			} catch (Exception e) {
				ErrorReporter.logErrorException(TAG,"Error retrieving start and connID of last qos test",e);
				// Bundle values are only written after both parses succeed, so on an exception the
				// bundle is empty until these two defaults are added.
				bundle.putInt(CidColumn, TUException.getDefaultErrorCode());
				bundle.putLong(CdColumn,TUException.getDefaultErrorCode());
			} finally {	
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			
			}				
		}
		else { //If the table is empty set the connID and CD to the default error code
			// An empty table gives the same pair of defaults as a failed read.
			bundle.putInt(CidColumn, TUException.getDefaultErrorCode());
			bundle.putLong(CdColumn,TUException.getDefaultErrorCode()); 
		}
	   return bundle;
		
	}
}
