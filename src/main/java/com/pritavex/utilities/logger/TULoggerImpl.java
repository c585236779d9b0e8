/*
 * Appends log entries as '|'-delimited lines to a log file, alongside a device-information JSON
 * file in the same directory, and exports them when errors occur. log() sets a persisted error
 * flag on errors and calls concludeLogs once the directory passes a soft size limit or an error
 * arrives. When the flag is set, an export runs on a network queue (logRunnable →
 * concludeLogsBlocking) or an AsyncTask (ExportLog). Either route converts the files to JSON,
 * zips, uploads and clears them through parseAndUploadLogs, then recreates them with initialize.
 * Repeated upload failures turn exporting off until a Timer task re-enables it, and the instance
 * lock guards the shared file, size and counter state.
 */
package com.pritavex.utilities.logger;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritavex.utilities.FileUploader;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TULoggerImpl extends TULogger {
	
	private static final String TAG = "TULoggerImpl"; 
	
	/**
	 * Set by addMessageLogsToNetworkQueue just before logRunnable is queued, so the shared static
	 * runnable knows which instance to conclude; the last instance queued is the one used.
	 */
	static TULogger thisLogger = null;
	
	final static boolean isConsoleLoggingTurnedOn = false;
	/**
	 * Read outside the lock by doWifiExport and addMessageLogsToNetworkQueue to avoid starting a
	 * second export; cleared by concludeLogsBlocking and ExportLog.onPostExecute.
	 */
	volatile boolean isExporting = false;
	
	/**
	 * While true, writeToFile drops lines; only initialize, through refreshHardLimit, sets it back
	 * from a fresh directory measurement.
	 */
	private boolean isHardLimitReached;
	/**
	 * Measured from disk in initialize, then raised in writeToFile by each line's character count
	 * plus one, so between rescans it tracks characters rather than encoded bytes.
	 */
	private long logDirectorySize;
	private final TULoggerConfig configuration;
	private BufferedWriter out;
	/**
	 * 1048576 bytes is 1 MiB; 524288 below is 512 KiB.
	 */
	private static final long HARDDIRLIMIT = 1048576; // Emergency Limit
	private static final long SOFTDIRLIMIT = 524288; // Suggestion
	private volatile boolean isInitialized = false;
	
	/**
	 * Delay in milliseconds (one hour) before ResumeExportTask re-enables exporting.
	 */
	private long exportWaitingPeriod = 3600000;
	private int numberOfConsecutiveExportsToAttempt = 3;
	private boolean shouldExport = true;
	/**
	 * Incremented on each failed upload, reset to 0 on success or when the timer fires.
	 */
	int exportFailCount = 0;
	
	private Timer timer;
	
	

	// RUNNABLE THREAD TO RUN OPERATION IN THE BACKGROUND
	private static Runnable logRunnable =  new Runnable() {
		public void run() {
			if (thisLogger != null)
			{
				thisLogger.concludeLogsBlocking(false);
			}
			
			
		}
	};
	
	
	
	/**
	 * Initializes at once; with an invalid configuration isInitialized stays false and every log()
	 * call returns early.
	 */
	TULoggerImpl(TULoggerConfig configuration) {
		this.configuration = configuration;
		this.initialize();
	}

	/**
	 * Example: a non-error call with message "a|b", a null stack trace and tag "Net" writes
	 * "<time>|<type>|a/b||Net|0.0|0.0|0.0", eight fields that loadMessages maps back by position.
	 */
	@Override
	public synchronized void log(int logType, String tag, String message,
			String stackTrace) {
		
		
		if (!isInitialized) {
			logToConsole(TUBaseLogCode.WARNING.low, TAG, "TULogger not initialized correctly.  Logging disabled.");
			return;
		}
		
		boolean isError = TUBaseLogCode.isError(logType);
		if (isError) {	// Mark the error log.
			// Persisted in preferences rather than a field, so a later concludeLogs, even in a new
			// instance, still sees that the current logs hold an error.
			setHasErrorPref(true);
		}

		// Nothing more is written past the hard limit; concludeLogs either exports or clears, and
		// either path reinitializes and rescans the size.
		if (isHardLimitReached) {
			concludeLogs(false);
			return;
		}
		
		long time = System.currentTimeMillis();
		if (stackTrace == null)
			stackTrace = "";
		
		try {
			String NEW_LINE = System.getProperty("line.separator");
			if (NEW_LINE == null) {
				NEW_LINE = "\n";
			}
			// Each entry must stay on one line because loadMessages reads the file line by line.
			// The stack trace has its line breaks replaced here, the message below.
			if (stackTrace.contains(NEW_LINE)) {
				stackTrace = stackTrace.replace(NEW_LINE, " ");
			}
		} catch (Exception e) {
			message += " + (Error getting sys property-NEW_LINE: " + System.getProperty("line.separator") +")";
		}
		// Fields are joined with '|' and loadMessages splits each line on it again, so line breaks
		// in the message become spaces and a '|' in message, stack trace or tag becomes '/'.
		if (message != null) {
			message = message.replace('\r', ' ').replace('\n', ' ').replace('|', '/');
		}
		if (tag != null) {
			tag = tag.replace('|', '/');
		}
		stackTrace = stackTrace.replace('|', '/');
		
		String input;	// Build the string to log/append to the file
		if (isError) {
			// Location is attached only to errors and only if none of the three values equals the
			// default error code; otherwise zeros keep the line at eight fields.
			double lat = TUGooglePlayLocationServices.getLastKnownLatitude();
			double lng= TUGooglePlayLocationServices.getLastKnownLongitude();
			double alt = TUGooglePlayLocationServices.getLastKnownAltitude();
			if (lat != TUException.getDefaultErrorCode() && lng != TUException.getDefaultErrorCode() && alt != TUException.getDefaultErrorCode()) {
				input = String.valueOf(time) + "|" + String.valueOf(logType) + "|" + message+ "|" + stackTrace + "|" + tag + "|" + String.valueOf(lat) + "|" + String.valueOf(lng) + "|" + String.valueOf(alt);
			} else {
				input = String.valueOf(time) + "|" + String.valueOf(logType) + "|" + message+ "|" + stackTrace + "|" + tag + "|" + String.valueOf(0.0) + "|" + String.valueOf(0.0) + "|" + String.valueOf(0.0);
			}
		} else {
			input = String.valueOf(time) + "|" + String.valueOf(logType) + "|" + message+ "|" + stackTrace + "|" + tag + "|" + String.valueOf(0.0) + "|" + String.valueOf(0.0) + "|" + String.valueOf(0.0);
		}
		
		// Size before this line is written; both limits are checked against it.
		long directorySize = logDirectorySize;
		// Example: at exactly 1048576 bytes the flag is set here, so writeToFile drops this line,
		// and because the size is also past the soft limit, concludeLogs runs below.
		if (directorySize >= HARDDIRLIMIT) { // Don't write any more data if it is too large.
			isHardLimitReached = true;
		}

		writeToFile(input);
		
		// Example: a non-error entry at 600000 bytes is written, then concludeLogs clears all logs
		// unless the error flag is set, so soft-limit overflow without errors discards the file.
		if (directorySize >= SOFTDIRLIMIT || isError) {
			concludeLogs(false);
		}
		
		logToConsole(logType, tag, message);
	}

	
	/**
	 * Any exception yields false; logs are cleared only after a confirmed upload, without
	 * rewriting device information, since initialize does that.
	 */
	final synchronized boolean parseAndUploadLogs() {
		boolean success = false;
		try {
			File compressed = smartZipDirectory();
			if (uploadZipFile(compressed)) {
				clearLogs(false);
				success = true;
			}
		} catch (Exception e) {
			logToConsole(TUBaseLogCode.ERROR.high, TAG, e.getMessage());
		}
		
		return success;
	}

	
	@Override
	public void concludeLogs(boolean forceExport) {
		boolean hasErrorInLogs = forceExport || getHasErrorPref();
		if (hasErrorInLogs) {
			addMessageLogsToNetworkQueue();
			return;
		}
		clearLogs(false);
	}

	@Override
	public synchronized void concludeLogsBlocking(boolean forceExport) {
		boolean hasErrorInLogs = forceExport || getHasErrorPref();
		if (hasErrorInLogs) {
			boolean allowExport = shouldExport(false);
			if (TUConnectionInformation.isOnWifi(configuration.getContext()) && allowExport) {
				
				
				this.isExporting = true;
				uploadLogsBlocking();
				this.isExporting = false;
				
			} else {
				this.isExporting = false;
				logToConsole(TUBaseLogCode.WARNING.low, "TULog", "Connect to Wifi To Upload Error Logs");


				
			}
			return;
		}
		clearLogs(false);
		this.isExporting = false;
	
	}

	@Override
	public synchronized void exportAndClearLogs(boolean forceExport) {
		boolean hasErrorInLogs = forceExport || getHasErrorPref();
		if (hasErrorInLogs) {
			doWifiExport();
		} else {
			clearLogs(false);
		}
	}

	@Override
	public synchronized void clearLogs(boolean reloadDeviceInformation) {
		// If listFiles fails or any delete fails, the method returns with this still false, and
		// log() drops entries until initialize runs again.
		isInitialized = false;
		File[] files = this.configuration.getMainLogDirectory().listFiles();
		if (files != null) {
			// Only plain files are deleted; subdirectories and their contents stay and still count
			// in getDirectorySize.
			for (File f : files) {
				if (f.isFile()) {
					if (!f.delete()) {
						return;
					}
				}
			}
			if (reloadDeviceInformation) {
				refreshDeviceInfoFile();
			}
			initialize();
			setHasErrorPref(false);
		}
	}


	/**
	 * Order matters: the directory must exist before the device file is written, and the size is
	 * measured after that rewrite so it includes the new device file.
	 */
	final synchronized void initialize() {
		if (isValidConfiguration()) {
			if (!configuration.getMainLogDirectory().exists()) {
				if (!configuration.getMainLogDirectory().mkdirs()) {
					return;
				}
			}
			if (refreshDeviceInfoFile()) {
				if (reopenMainBuffer()) {
					refreshDirectorySize();
					refreshHardLimit();
					isInitialized = true;
					return;
				}
			}
		}
		logToConsole(TUBaseLogCode.ERROR.low, TAG, "TULogger configuration invalid.  Logger not initialized.");
	}

	/**
	 * Every one of these nine values must be non-null before initialize touches the file system.
	 */
	private boolean isValidConfiguration() {
		if (this.configuration == null
				|| this.configuration.getContext() == null
				|| this.configuration.getDbVer() == null
				|| this.configuration.getDeploymentKey() == null
				|| this.configuration.getMainDeviceInfoFile() == null
				|| this.configuration.getMainLogDirectory() == null
				|| this.configuration.getMainLogFile() == null
				|| this.configuration.getSdkReportingName() == null
				|| this.configuration.getSdkVer() == null) {
			return false;
		}
		
		return true;
	}
	
	final void logToConsole(int code, String tag, String message) {
	}
	
	/**
	 * Overwrites (append false) the device file with a fresh DeviceInformation JSON; an
	 * IOException here leaves the logger uninitialized.
	 */
	private boolean refreshDeviceInfoFile() {
		boolean success = false;
		try {
			OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(configuration.getMainDeviceInfoFile(), false), "UTF-8");
			BufferedWriter brWriter = new BufferedWriter(streamWriter);
			DeviceInformation deviceInfo = new DeviceInformation(this.configuration);
			brWriter.write(deviceInfo.toStringJSON());
			brWriter.flush();
			brWriter.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return success;
	}

	private void refreshDirectorySize() {
		logDirectorySize = getDirectorySize(configuration.getMainLogDirectory());
	}

	private void refreshHardLimit() {
		isHardLimitReached = logDirectorySize > HARDDIRLIMIT;			
	}
	
	/**
	 * Flushing after each line keeps the file complete on disk, since loadMessages reads it
	 * through a separate stream.
	 */
	private synchronized void writeToFile(String line) {

		try {
			if (!isHardLimitReached) {
				out.write(line + "\n");
				logDirectorySize += line.length() + 1; // NOTE: Adds one byte to directory size for \n line separator
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append mode keeps existing lines across re-initialization; after smartZipDirectory deletes
	 * the log file, this creates it again empty.
	 */
	private boolean reopenMainBuffer() {
		boolean success = true;
		try {
			if (this.out != null) {
				this.out.close();
			}
			OutputStreamWriter mWriter = new OutputStreamWriter(new FileOutputStream(configuration.getMainLogFile(), true), "UTF-8"); // Append "true"
			out = new BufferedWriter(mWriter);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * The JSON file is named after the log file plus "_" and the current milliseconds, and the zip
	 * is that name plus ".zip"; returns null if JSON building fails, an exception occurs, or no
	 * zip results.
	 */
	synchronized File smartZipDirectory() {
		// Create files to upload 
		File jsonFile = null;
		File zipFile = null;
		try {				
			// json file
			String jsonLocation = configuration.getMainLogFile().getAbsolutePath() + "_" + System.currentTimeMillis();			
			JSONObject json = getJSONToSend();
			if (json == null) {
				return null;
			}
			
			// The JSON is skipped only when the hard limit is reached and there are no messages to
			// send.
			if (!isHardLimitReached || greaterThanZeroMessages(json)) {
				// write the JSON
				try {
					jsonFile = new File(jsonLocation);
					OutputStreamWriter wr = new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8");
					BufferedWriter jsonOut = new BufferedWriter(wr);
					jsonOut.write(json.toString());
					jsonOut.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (jsonFile != null && jsonFile.isFile() && !jsonFile.delete()) {
						Log.w(TAG, "Could not delete file");
					}
				}
			}
			
			// The raw log and device files are deleted before zipping, so a zip of the directory
			// picks up the JSON rather than the sources it was built from.
			if (!configuration.getMainLogFile().delete()) {
				Log.w(TAG, "Could not delete main config file");
			}
			if (!configuration.getMainDeviceInfoFile().delete()) {
				Log.w(TAG, "Could not delete main info file");
			}

			// Compress all important files:
			String zipLocation = jsonLocation + ".zip";
			zipFile = new File(zipLocation);
			
			// Get all ZIP files in directory
			ArrayList<File> zipFilesinDirectory = TUUtilityFunctions.findFilesWithExtension(configuration.getMainLogDirectory(), "zip");

			// An earlier zip, left by an export that failed, is reused: the new JSON is added and
			// the zip renamed, so older batches go out with this one; with two or more, only the
			// first is reused.
			File oldZipFile = null;
			if (zipFilesinDirectory.size() >= 2) {
				logToConsole(TUBaseLogCode.ERROR.low, "TULog", "Multiple zip files found when only 1 is expected");
				oldZipFile = zipFilesinDirectory.get(0);
			} else if (zipFilesinDirectory.size() == 1) {
				oldZipFile = zipFilesinDirectory.get(0);
			}
			
			File[] fileArray = new File[1];
			fileArray[0] = jsonFile;
			if (oldZipFile != null) {
				TUUtilityFunctions.addFilesToExistingZip(oldZipFile, fileArray);
				if (!oldZipFile.renameTo(zipFile)) {
					Log.w(TAG, "Could not delete oldZipFile"); 
				}
			} else {
				TUUtilityFunctions.zipDirectory(configuration.getMainLogDirectory(), zipFile);
			}

			// The JSON is deleted after zipping because its content now lives in the zip.
			if (jsonFile != null && jsonFile.exists()) {
				if (!jsonFile.delete()) {
					Log.w(TAG, "Could not delete jsonFile");
				}
			}
			if (!zipFile.exists()) {
				zipFile = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return zipFile;
	}
	
	/**
	 * Returns false when "messages" is missing or is not a JSONArray, since the cast failure is
	 * caught too.
	 */
	static boolean greaterThanZeroMessages(JSONObject json) {
		// See if there are any NEW messages in the list.
		JSONArray messageListToSend = null;
		try {
			messageListToSend = (JSONArray) json.get("messages");
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
		
		if (messageListToSend.length() > 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Checks and sets isExporting without the lock; ExportLog.onPreExecute sets it again on the
	 * main thread.
	 */
	void doWifiExport(){
		boolean allowExport = shouldExport(false);
		boolean isOnWifi = TUConnectionInformation.isOnWifi(configuration.getContext());
		if (isOnWifi && allowExport) {
			if (!isExporting) { 
				isExporting = true;
				TUUtilityFunctions.executeConcurrentAsync(new ExportLog(this), new Void[1]);
			}
		} else {
			String msg = "Unable to export at this time";
			if (!isOnWifi) {
				msg = "Connect to Wifi To Upload Error Logs";
			}
			logToConsole(TUBaseLogCode.WARNING.low, "TULog", msg);
		}
	}
	
	
	/**
	 * forceExport re-enables exporting outright. Example: with exportFailCount 3 and shouldExport
	 * true, shutDownExport turns it off, starts the timer and returns false.
	 */
	synchronized boolean shouldExport(boolean forceExport) {
		if (forceExport) {
			return startUpExport();
		}
		// Exports are allowed until exportFailCount reaches the attempt limit (3 by default).
		// After that, shouldExport stays false and every call goes to shutDownExport, which starts
		// the waiting period only on the first refusal.
		if (exportFailCount < getNumberOfConsecutiveExportsToAttempt() && shouldExport) {
			return startUpExport();
		}
		return shutDownExport();
	}
	
	
	
	/**
	 * Stored as the string "true" or "false"; preference failures are logged, not thrown.
	 */
	void setHasErrorPref(boolean hasError) {
		Context c = configuration.getContext();
		if (c != null) {
			String val = String.valueOf(hasError);
			try {
				TUConfiguration.setValueFromPreferenceKey(c, "GetHasErrorInLogs", val);
			} catch (Exception e) {
				String err = "TULog";
				if (e.getMessage() != null) {
					err = e.getMessage();
				}
				Log.e(TAG, err);
			}

		}
	}
	
	/**
	 * Boolean.valueOf yields false for null or any text other than "true" in any case, so a
	 * missing key means no error.
	 */
	boolean getHasErrorPref() {
		boolean toReturn = false;
		Context c = configuration.getContext();
		if (c != null) {
			try {
				toReturn = Boolean.valueOf(TUConfiguration.getValueFromPreferenceKey(c, "GetHasErrorInLogs"));
			} catch (Exception e) {
				// handled by the default returning false
			}
		}
		return toReturn;
	}

	
	private int getNumberOfConsecutiveExportsToAttempt() {
		return numberOfConsecutiveExportsToAttempt;
	}
	
	private boolean shutDownExport() {
		// Later refusals leave the running timer alone, so errors arriving more often than the
		// waiting period cannot push the re-enable back indefinitely.
		if (this.shouldExport) {
			this.shouldExport = false;
			startExportTimer();
		}
		return this.shouldExport;
	}
	
	/**
	 * Re-enables exporting without touching exportFailCount; only resetExportStats clears both.
	 */
	private boolean startUpExport() {
		this.shouldExport = true;
		return true;
	}
	
	int getExportFailCount(){
		return exportFailCount;
	}
	
	void setNumberOfConsecutiveExportsToAttempt(int num){
		this.numberOfConsecutiveExportsToAttempt = num;
	}
	
	/**
	 * Called from the timer thread; synchronized so it cannot interleave with shouldExport on a
	 * logging thread.
	 */
	synchronized void resetExportStats() {
		startUpExport();
		exportFailCount = 0;
	}
	
	/**
	 * The SDK task name is used unless the reporting name is "TNATAppLogs", which selects the app
	 * task name.
	 */
	private void addMessageLogsToNetworkQueue() {
		if (!isExporting) {
			boolean allowExport = shouldExport(false);
			boolean isOnWifi = TUConnectionInformation.isOnWifi(configuration.getContext());
			
			if (isOnWifi && allowExport) {
				
				if (!isExporting) {
					isExporting = true;
					thisLogger = this;
					
					
					logToConsole(TUBaseLogCode.INFO.low, TAG, "Adding to Queue: Export Logs at time: " + System.currentTimeMillis());
					
					String taskName = "EXPORT_LOGS_SDK";
					if (this.configuration.getSdkReportingName().equals("TNATAppLogs")) {
						taskName = "EXPORT_LOGS_APP";
					}
					
					NetworkQueueController.pushOperation(logRunnable, taskName);
				}
				
			} else {
				String msg = "Unable to export at this time";
				if (!isOnWifi) {
					msg = "Connect to Wifi To Upload Error Logs";
				}
				logToConsole(TUBaseLogCode.WARNING.low, "TULog", msg);
			}
		}
	}
	
	/**
	 * Recursively sums file lengths; a missing or unlistable folder counts as 0.
	 */
	private static long getDirectorySize(File folder) {
		long foldersize = 0;

		if (folder.exists()) {
			File[] filelist = folder.listFiles();
			if (filelist != null) {
				for (int i = 0; i < filelist.length; i++) {
					if (filelist[i].isDirectory()) {
						foldersize += getDirectorySize(filelist[i]);
					} else {
						foldersize += filelist[i].length();
					}
				}
			}
		}
		return foldersize;
	}

	/**
	 * Builds {"device": ..., "messages": [...]}; with org.json, put with a null device removes
	 * that key, so an unreadable device file leaves only messages.
	 */
	private JSONObject getJSONToSend() {
		JSONObject deviceInfo = loadDeviceInformation();
		JSONArray messages = loadMessages();
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("device", deviceInfo);
			json.put("messages", messages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * A malformed line is skipped on its own, while an unreadable file gives an empty array.
	 * Example: a null tag was written as the text "null", so className becomes "null".
	 */
	JSONArray loadMessages() {
		JSONArray messages;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.configuration.getMainLogFile()),"UTF-8"));
			messages = new JSONArray();
			String line = null;
			while ((line = br.readLine()) != null) {
				if (!line.isEmpty()) {
					String[] arr = line.split("\\|");
					try {
						Map<String, Object> infoToWrite = new HashMap<String, Object>();
						infoToWrite.put("timestamp", Long.valueOf(arr[0]));
						infoToWrite.put("code", Integer.valueOf(arr[1]));
						infoToWrite.put("message", arr[2]);
						infoToWrite.put("stackTrace", arr[3]);
						infoToWrite.put("className", arr[4]);
						
						Map<String, Object> location = new HashMap<String, Object>();
						location.put("latitude", Double.valueOf(arr[5]));
						location.put("longitude", Double.valueOf(arr[6]));
						location.put("altitude", Double.valueOf(arr[7]));
						
						infoToWrite.put("location", new JSONObject(location));
						
						
						JSONObject jsonLine = new JSONObject(infoToWrite);
						messages.put(jsonLine);
					} catch (Exception e) {
						logToConsole(TUBaseLogCode.ERROR.low, TAG, "Problem reading json line: " + e.getMessage() + " ["+ line + "]");
					}
				}
			}
			br.close();
		} catch (Exception e) {
			logToConsole(TUBaseLogCode.ERROR.low, TAG, "Problem reading main message file: " + e.getMessage());
			messages = new JSONArray();
		}
		return messages;
	}
	
	/**
	 * Joins lines without separators before parsing, which is fine for JSON; returns null on any
	 * read or parse failure.
	 */
	JSONObject loadDeviceInformation() {
		JSONObject jsonLoad = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.configuration.getMainDeviceInfoFile()),"UTF-8"));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = br.readLine()) != null) {
		        sb.append(line);
		    }
		    br.close();
		    jsonLoad = new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonLoad;
	}

	/**
	 * Exceptions from the uploader are turned into false, which counts as a failed export.
	 */
	private boolean uploadZipFile(File file) {
		boolean success = false;
		try {
			success = FileUploader.uploadFile(configuration.getContext(), configuration.getDeploymentKey(), configuration.getSdkReportingName(), file, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * initialize runs whether or not the upload worked, because smartZipDirectory deleted the log
	 * and device files in either case.
	 */
	private void uploadLogsBlocking() {
		
		boolean success = parseAndUploadLogs();
		
		this.initialize();
		
		if (success) {
			logToConsole(TUBaseLogCode.INFO.low, "TULog", "Logs Uploaded Successfully");
			exportFailCount = 0;
		} else {
			logToConsole(TUBaseLogCode.ERROR.low, "TULog", "fully");
			exportFailCount ++;
		}
	}

	/**
	 * Cancelling any pending timer means only the most recent shutdown counts. It is started only
	 * when export turns off, so with the default 3600000 ms, export resumes one hour after the
	 * first refused attempt.
	 */
	private void startExportTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
        // Each Timer runs its own background thread; cancelling the previous one ends its thread
        // and drops its pending resume.
        timer = new Timer();
        timer.schedule(new ResumeExportTask(this), exportWaitingPeriod);
        
        
	}
	
	/**
	 * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the main
	 * thread.
	 */
	static class ExportLog extends AsyncTask<Void, Void, Boolean> {

		final TULoggerImpl logger;

		ExportLog(TULoggerImpl iLogger) {
			super();
			this.logger = iLogger;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// initialize runs whether or not the upload worked, recreating the files
			// smartZipDirectory deleted. Both run under the logger's lock, so no log() call writes
			// to the deleted file in between.
			synchronized (logger) {
				boolean success = logger.parseAndUploadLogs();
				logger.initialize();
				return success;
			}
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			logger.isExporting = false;
			boolean success = result;
			// The counter is shared with the timer and logging threads, so it is updated under the
			// logger's lock.
			synchronized (logger) {
				if (success) {
					logger.logToConsole(TUBaseLogCode.INFO.low, "TULog", "Logs Uploaded Successfully");
					logger.exportFailCount = 0;
				} else {
					logger.logToConsole(TUBaseLogCode.ERROR.low, "TULog", "Logs Failed to Upload Successfully");
					logger.exportFailCount ++;
				}
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			logger.isExporting = true;
		}
	}
	
	/**
	 * One-shot task: it restores exporting and the failure count, then cancels itself so the timer
	 * holds no further work.
	 */
	static class ResumeExportTask extends TimerTask {
		
		final TULoggerImpl logger;

		ResumeExportTask(TULoggerImpl iLogger) {
			super();
			this.logger = iLogger;
			
		}

		@Override
		public void run() {
			logger.resetExportStats();
			this.cancel();
		}
	}
	
}
