/*
 * Runs one database insert off the main thread, chosen by the "Function" string in the first input
 * bundle, then uses the returned bundle to restart the SDK's collection timers. doInBackground
 * skips the insert while an export or archive is in progress, except for export-triggered QoS
 * records, or while the database file is over its size limit. Otherwise it unpacks the bundle's
 * keyed values and passes them to the matching InsertDataHelper method. Connection inserts also
 * update the shared SdkState connection id and end the previous connection. QoS inserts announce
 * new data with a local broadcast.
 */
package com.pritavex.nat.sdk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUUtilityFunctions;

class DataInsertionTask extends AsyncTask<Bundle,Void,Bundle> {
	private static final String TAG = "TNAT_DB_Insertions";

	/**
	 * Only onPreExecute reads this field; doInBackground takes the function name from the bundle's
	 * "Function" key instead.
	 */
	private String function = "";
	
	DataInsertionTask( String function ) {
		this.function  = function;
	}		

	//Broadcast that new QOS data exist
	static void broadcastQosData( long start, long stop, boolean hasThroughput, boolean passed ){
		// Packs the test's start and stop times and its throughput and pass flags into one intent.
		// LocalBroadcastManager delivers it only to receivers registered in this process, and it
		// needs SdkState to hold a context.
		ErrorReporter.logInfo(TAG,"broadcast new QOS data ");
		Intent qosDataReady = new Intent();
		qosDataReady.setAction(NatSdkConstants.getQoSTPActionTag());			
		qosDataReady.putExtra(TTQoSSDK.getQoSTestExtraStartTime(), start);
		qosDataReady.putExtra(TTQoSSDK.getQosTestExtraEndTime(), stop);
		qosDataReady.putExtra(TTQoSSDK.getQosTestExtraHasThroughput(), hasThroughput);
		qosDataReady.putExtra(TTQoSSDK.getQoSTestExtraPassed(), passed);
		LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(qosDataReady);
	}
	
	@Override
	protected void onPreExecute(){
		
		// Logs only when the task was built with an empty function name.
		if(function.equals("")) {
			ErrorReporter.logInfo(TAG,"In PreExecute of dataInsertion");
		}
		
	}

	@Override
	protected Bundle doInBackground( Bundle... results ) {
		
		//Only the first bundle is read
		String function = results[0].getString("Function");
		Bundle result = new Bundle();
		
		// Both flags are read once, before any insert work; the insert goes ahead only if both end
		// up false.
		boolean midExport = PreferenceStore.isExportInProgress(SdkState.getContext());
		boolean midArchive = PreferenceStore.isArchivingInProgress(SdkState.getContext());
		
		if(function != null) {
			//QoS records triggered by an export are inserted even during the export
			if (function.contains("QoSData") && 
					results[0].getInt("TQ27") == TNAT_SDK_TEST_TRIGGER_ENUM.OnExport.getValue()) {							
				midExport = false;
			}
		}
		
		// When either flag is still set, the else branch returns null, so onPostExecute skips all
		// follow-up work.
		if(!midExport && !midArchive) {
			
			//Don't insert the record if the file size limit has been exceeded
			if(!SqliteUtilities.checkFileSizeLimits(SdkState.getContext(),DatabaseTables.tnDataName)){
	
				// Dispatch uses contains, so the first matching substring wins in this order; a
				// name containing both "ConnectionData" and "QoSData" takes the connection branch.
				if(function != null && function.contains("ScanResultReceiver")){
	
					ErrorReporter.logInfo(TAG,"In Async inserting wifi scan results");
	
					String jsonData = results[0].getString("Location"); 
					long wifiTimestamp = results[0].getLong("TimeStamp");
					
					// The whole bundle goes to the helper along with the location string and scan
					// timestamp.
					result =  InsertDataHelper.insertWifiData(results[0],jsonData,wifiTimestamp);
	
				} else if(function != null  && function.contains("DeviceData")){
	
					ErrorReporter.logInfo(TAG,"In Async inserting device data");
	
					// Each value is read under its own key; a missing key gives null for strings
					// and 0 for numbers, the Bundle getter defaults.
					String UID = results[0].getString("UID");				
					String D0 = results[0].getString("D0");
					String D1 = results[0].getString("D1");		
					String D3 = results[0].getString("D3");				
					String T7 = results[0].getString("T7");							
					int T8 = results[0].getInt("T8");
					long T9 = results[0].getLong("T9");
					long CD = results[0].getLong("CD");	
					String TD10 = results[0].getString("TD10");	
					long TD11 = results[0].getLong("TD11");	
					long TD12 = results[0].getLong("TD12");	
					String TD13 = results[0].getString("TD13");
					String TD14 = results[0].getString("TD14");
					String TD16 = results[0].getString("TD16");
					String TD17 = results[0].getString("TD17");
					String TD18 = results[0].getString("TD18");
					int TD19 = results[0].getInt("TD19");
					int TD20 = results[0].getInt("TD20");
	
					result = InsertDataHelper.insertDeviceRecord(UID,D0,D1,D3,T7,T8,T9,CD,TD10,TD11,TD12,TD13,TD14,TD16,TD17,TD18,TD19,TD20);				
	
				} else if(function != null && function.contains("ConnectionData")){
					// These two flags are copied into the result below so that onPostExecute can
					// choose which timers to restart.
					boolean startConn = results[0].getBoolean("FROM_START_CONN");
					boolean changeConn = results[0].getBoolean("FROM_CONNECTIVITY_RECEIVER");
					ErrorReporter.logInfo(TAG,"In Async inserting connection data");
					
					int C0 = results[0].getInt("C0");				
					int C1 = results[0].getInt("C1");
					String C3 = results[0].getString("C3");			
					long C4 = results[0].getLong("C4");								
					int C6 = results[0].getInt("C6");
					int C7 = results[0].getInt("C7");
					String C8 = results[0].getString("C8");
					String C9 = results[0].getString("C9");
					long T11 = results[0].getLong("T11");
					long T12 = results[0].getLong("T12");
					int TC15 = results[0].getInt("TC15");
					int TC16 = results[0].getInt("TC16");
					int TC17 = results[0].getInt("TC17");
					int TC18 = results[0].getInt("TC18");
					long sctsMilliseconds = results[0].getLong("SCTSMILLISECONDS");
					int TC19 = results[0].getInt("TC19");
					int TC20 = results[0].getInt("TC20");
					int TC21 = results[0].getInt("TC21");
					
					// An insert from the start of collection first restores the connection record.
					// Any other caller must pass needsNewConnection, and only then is the open
					// connection ended at time C4 before the new row is written.
					if(startConn){
						AutomatedCollection.restoreConnectionRecord();
					} else { //If not from start connection make sure it is a relevant change				
						if(!ConnectionDbTable.needsNewConnection(results[0])){
							// This bundle lacks the start and receiver flags, so onPostExecute
							// logs the message but restarts no timers.
							result.putBoolean("Success", false);
							result.putString("MESSAGE", "Conditions For Connection insert failed");
							result.putString("Function", function);
							return result;
						} else {
							DatabaseUtils.endOpenConnection(C4);
						}
					}
				
					// The fifth argument is the constant 0L, not a value from the bundle.
					result = InsertDataHelper.insertConnectionRecord(C0,C1,C3,C4,0L,C6,C7,C8,C9,T11,T12,TC15,TC16,TC17,TC18,TC19,TC20,TC21);	
					// onPostExecute sees only this bundle: the flags choose the timer restart, and
					// C0, C9 and C3 are stored in SdkState on success.
					result.putBoolean("FROM_CONNECTIVITY_RECEIVER", changeConn);
					result.putBoolean("FROM_START_CONN", startConn);
					result.putLong("SCTSMILLISECONDS", sctsMilliseconds);					
					result.putInt("C0", C0);					
					result.putString("C9", C9);
					result.putString("C3", C3);					
					
					int connection_id = result.getInt("CONN_ID");
					//Fall back to the row count of the connection table; 1 identifies the first connection
					if(connection_id == -1) {
						connection_id = SqliteUtilities.getRowCount(SdkState.getDatabase(),DatabaseTables.connectionTable);
						// An empty table gives 0, which is forced to 1 so that the first
						// connection is numbered 1; with 4 rows the id is 4.
						if(connection_id == 0){
							connection_id = 1;
						}
					}
					SdkState.setConnectionId(connection_id);
					// C6 carries the previous connection's id: id 5 gives 4, and the first
					// connection gives 0.
					result.putInt("C6", (SdkState.getConnectionId() - 1));
					
					//If not the first connection make sure previous connection record is finished
					if(!startConn && connection_id != 1){
						// Records the end of connection id-1 at sctsMilliseconds. This is skipped
						// on start and for connection 1, which has no predecessor.
						AutomatedCollection.insertPassiveTest(sctsMilliseconds, false, true, TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionEnd, false, (SdkState.getConnectionId()-1));				
					}
					
					//Kick off current collection for the connection record
					AutomatedCollection.resumeQosTests();
					// The mid-export skip branch below also clears this flag for connection data.
					SdkState.setBackgroundActive(false);
					
				}  else if (function != null && function.contains("QoSData")){
	
					ErrorReporter.logInfo(TAG,"In Async inserting qos data");
					
					int CID = results[0].getInt("CID");
					long Q0 = results[0].getLong("Q0");
					double Q1 = results[0].getDouble("Q1");
					double Q2 = results[0].getDouble("Q2");
					String Q3 = results[0].getString("Q3");
					int Q4 = results[0].getInt("Q4");
					int Q5 = results[0].getInt("Q5");
					String Q6 = results[0].getString("Q6");											
					String T1 = results[0].getString("T1");
					String T2 = results[0].getString("T2");					
					long T3 = results[0].getLong("T3");
					long T4 = results[0].getLong("T4");
					long T5 = results[0].getLong("T5");
					long T6 = results[0].getLong("T6");
					String T10 = results[0].getString("T10");					
					
					// CD is the insert time in rounded seconds, not a value from the bundle.
					long CD = TUUtilityFunctions.getCurrentTimeSecondsRounded(System.currentTimeMillis());
	
					String TQ11 = results[0].getString("TQ11");
					long TQ13 = results[0].getLong("TQ13");
					double TQ14 = results[0].getDouble("TQ14");
					double TQ15 = results[0].getDouble("TQ15");
					int TQ16 = results[0].getInt("TQ16");
					long TQ17 = results[0].getLong("TQ17");
					long TQ18 = results[0].getLong("TQ18");
					long TQ19 = results[0].getLong("TQ19");
					int TQ20 = results[0].getInt("TQ20");
					int TQ21 = results[0].getInt("TQ21");
					int TQ22 = results[0].getInt("TQ22");
					int TQ23 = results[0].getInt("TQ23");
					int TQ24 = results[0].getInt("TQ24");
					long TQ25 = results[0].getLong("TQ25");
					long TQ26 = results[0].getLong("TQ26");	
					int TQ27 = results[0].getInt("TQ27");
					long TQ28 = results[0].getLong("TQ28");
					String TQ29 = results[0].getString("TQ29");
					String TQ30 = results[0].getString("TQ30");
					String TQ31 = results[0].getString("TQ31");
					boolean isPassive = results[0].getBoolean(DatabaseTables.passiveModeKey);
					
					result = InsertDataHelper.insertQoSData(CID, Q0,Q1,Q2,Q3,Q4,Q5,Q6,T1,
							T2,T3,T4,T5,T6,T10,CD,TQ11,TQ13,TQ14,TQ15,TQ16,
							TQ17,TQ18,TQ19,TQ20,TQ21,TQ22,TQ23,TQ24,TQ25,TQ26,TQ27,TQ28,TQ29,TQ30,
							TQ31, isPassive);									
					
					// The broadcast follows the insert call whatever its result, and uses the
					// timing and pass values from the input bundle rather than the stored row.
					broadcastQosData(results[0].getLong(TTQoSSDK.getQoSTestExtraStartTime()), results[0].getLong(TTQoSSDK.getQosTestExtraEndTime()),
							results[0].getBoolean(TTQoSSDK.getQosTestExtraHasThroughput()), results[0].getBoolean(TTQoSSDK.getQoSTestExtraPassed()));
					
				} else if(function != null && function.contains("ApplicationDataUsage")) {
					
					ErrorReporter.logInfo(TAG,"In Async inserting Application Data Usage");
					
					// The session start comes from the CD key and the session id from CID.
					long tsSessionStart = results[0].getLong("CD");
					int sessionId = results[0].getInt("CID");
					boolean isPassive = results[0].getBoolean(DatabaseTables.passiveModeKey);
					int trigger = results[0].getInt("TQ27");
					
					result = InsertDataHelper.insertApplicationDataUsage(tsSessionStart, sessionId, isPassive, trigger);
				}
				
				else {
					ErrorReporter.logInfo(TAG,"In Async with unknown Function: " + function);
					// The Function key is still set below, so onPostExecute can log the unknown
					// name.
					result.putBoolean("Success", false);
				}
				result.putString("Function", function);
			}			
		} 
		else {
			String reason = "Mid export, not inserting " + function + " record because of: midExport= " + midExport + " midArchive= " + midArchive; 
			
			if(function != null){
				if(function.contains("ConnectionData")) {
					SdkState.setBackgroundActive(false);
				}
			}
			
			// Null tells onPostExecute that nothing was inserted.
			result = null; 
			ErrorReporter.logWarning(TAG,reason);
		} 
	
		// When the file size limit is exceeded, this is an empty bundle with no Function key, and
		// onPostExecute finds no flags to act on.
		return result;
	}    

	@Override
	protected void onPostExecute( Bundle results ) {
		
		if(results != null) {
			String result_function = results.getString("Function");
			ErrorReporter.logInfo(TAG,"In Async postExecute just finished " + result_function + " with message: " + results.getString("MESSAGE"));		
			
			// Session state is updated only after a successful insert whose function is exactly
			// "ConnectionData", a stricter test than the contains used in doInBackground.
			if(results.getBoolean("Success", false)){
				if(result_function!= null && result_function.equals("ConnectionData")) {	
					SdkState.setLastStatus(results.getInt("C0"));
					SdkState.setSessionId(results.getString("C9"));
					SdkState.setSessionKey(results.getString("C3"));
				}
			}
			
			// At most one branch runs. Start comes first, then the first connection reported by
			// the connectivity receiver (restart with the OnExport trigger), then any other
			// receiver-driven connection when connectivity-change tests are enabled. CONN_ID is
			// read as the insert helper returned it, and -1 if absent.
			if(results.getBoolean("FROM_START_CONN", false)){			
				AutomatedCollection.cancelCollectionTimer();				
				AutomatedCollection.scheduleTimers(TNAT_SDK_TEST_TRIGGER_ENUM.OnStart,results.getLong("SCTSMILLISECONDS"));				
			} else if ((results.getInt("CONN_ID",-1)) == 1 &&
					results.getBoolean("FROM_CONNECTIVITY_RECEIVER", false)){
				//First connection
				AutomatedCollection.resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM.OnExport,results.getLong("SCTSMILLISECONDS"));
			} else if (SdkState.getState().qosTestOnConnectivityChangeEnabled && 
					results.getBoolean("FROM_CONNECTIVITY_RECEIVER", false)){
				AutomatedCollection.resetAndRestart(TNAT_SDK_TEST_TRIGGER_ENUM.ConnectionChange,results.getLong("SCTSMILLISECONDS"));
			}
		}
		
	}	
	
}
