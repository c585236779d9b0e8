package com.pritavex.qos.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Runs the upload and download throughput tests and broadcasts the test
 * results.
 */
class ThroughputTester {
	private static final String TAG = "TTQoSFileIO";
	/**
	 * The byte counters, previous samples and stable counts are static, so every call shares them.
	 * Each test resets its own current-byte counter, previous sample and stable count at the start,
	 * so nothing carries over from one run to the next.
	 */
	private static long dlCurrentBytes, ulCurrentBytes,
			prevDlBytes, prevUlBytes;
	private static double prevDlValue = 0, prevUlValue = 0;
	private static int dlStableCount, ulStableCount;
	private static Random random = new Random();
	Context thisContext;
	
	/**
	 * Initialize the tester by setting its current context
	 *
	 */
	ThroughputTester(Context context) {
		this.thisContext = context;
	}

	/**
	 * Retrieves the number of bytes received for a specific application's UID or the total bytes for the system (as a backup in case the UID-specific data is unavailable)
	 * 
	 * @param dataSrc - The source of the data (1 = UID, 2 = total device bytes received, 3 = not available)
	 * @param targetUid - The target UID of the application
	 * @return rxBytes - The appropriate number of bytes received by the target UID (or device, if UID is unavailable)
	 */
	private static long getRxBytes(int dataSrc, int targetUid) {
		// A dataSrc of 3, or any value other than 1 or 2, leaves the default error code. Callers
		// compare against that code and skip the measurement.
		long rxBytes = TUException.getDefaultErrorCode();
		switch (dataSrc) {
		case 1:
			rxBytes = TrafficStats.getUidRxBytes(targetUid);
			break;
		case 2:
			rxBytes = TrafficStats.getTotalRxBytes();
			break;
		case 3:
		default:
			break;
		}
		return rxBytes;
	}

	/**
	 * Upload throughput Test
	 * 
	 * 
	 * @param totalDataSize
	 *            - Size of the upload test
	 * @param uploadtestURL
	 *            - URL of server to perform upload test with
	 * @param context
	 *            - Current Context
	 * @return bundleResult - bundle that contains the result of the upload test
	 */
	static Bundle runUploadTest(int totalDataSize, String uploadtestURL,
			Context context, boolean publishPartialResults) {

		int packetSize = 1024;
		DataOutputStream out = null;
		long startTime = 0, endTime = 0;
		Bundle bundleResult = new Bundle();
		// Every result field starts at the error code and the host fields start empty, so an early
		// exit or exception reports a failed test rather than a missing key.
		bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultErrorCode());
		bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
		bundleResult.putString(QoSSdkConstants.getQoSTestUploadThroughputDNS(),"");
		bundleResult.putString(QoSSdkConstants.getQoSTestUploadThroughputIP(),"");
		// The finally block clears this flag, so it is reset on every exit path, including the
		// early returns inside the write loop.
		QoSSdkSettings.setServerResponseTestActive(true);
		try {
			
			int uid = TUUtilityFunctions.getUidFromName(context);			
			int dataSrc = getDataSource(uid);
			// UID 0 always uses device-wide totals, whatever getDataSource found.
			if (uid == 0) {

				dataSrc = 2;
			}

			// With no traffic counters available the test is not attempted and the default error
			// values are returned.
			if (dataSrc != 3) {
				ulCurrentBytes = 0;
				prevUlValue = 0;
				ulStableCount = 0;
				URL url = new URL(uploadtestURL);
				
				bundleResult.putString(QoSSdkConstants.getQoSTestUploadThroughputDNS(),url.getHost());
				// A failed DNS lookup is only logged. The host name stays recorded, the IP stays
				// empty, and the test continues.
				try
				{
					InetAddress addr = InetAddress.getByName(url.getHost());
					bundleResult.putString(QoSSdkConstants.getQoSTestUploadThroughputIP(),addr.getHostAddress());
				}
				catch(Exception ex)
				{
					TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Network resolution failed:1", ex);
				}
				
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

				if (httpConn instanceof HttpsURLConnection) {
					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, null, new SecureRandom());
					((HttpsURLConnection) httpConn).setSSLSocketFactory(sc
							.getSocketFactory());

				}

				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("PUT");

				httpConn.setRequestProperty("Content-Type", "text/plain");
				httpConn.setRequestProperty("Content-Length",""+totalDataSize);

				// Fixed-length streaming sends the body without buffering it first. The number of
				// bytes written must then equal totalDataSize.
				httpConn.setFixedLengthStreamingMode(totalDataSize);
				
				httpConn.setConnectTimeout(QoSSdkSettings.getServerResponseConnectTimeout()); 
				httpConn.setReadTimeout(QoSSdkSettings.getServerResponseReadTimeout());
				// The payload is built and filled before timing starts, so generating the random
				// bytes is not counted in the measured time. There is one row per 1024-byte packet;
				// only part of the last one is sent when the size is not a whole multiple.
				byte[][] packetArray = new byte[(totalDataSize + packetSize - 1) / packetSize][packetSize];
				for (int i = 0; i < packetArray.length; i++) {
					packetArray[i] = new byte[packetSize];
					random.nextBytes(packetArray[i]);
				}
				int tempSize = totalDataSize;
				int j = 0;
				long initialBytes = getTxBytes(dataSrc, uid);
				// A failed counter read skips the test and leaves the error defaults in place.
				if (initialBytes != TUException.getDefaultErrorCode()) {
					startTime = System.nanoTime();

					long startMillis = System.currentTimeMillis();
					long checkTime = startMillis;
					long prevUlCheckTime = startTime;
					prevUlBytes = initialBytes;
					// The deadline is absolute wall-clock time. On a mobile connection it is
					// extended by the default server response timeout.
					long timeOut = startMillis + QoSSdkSettings.getUploadThroughputTimeout();
					if (TUConnectionInformation.isOnMobile(QoSSdkConstants.getContext()))
						timeOut += QoSSdkConstants.getDefaultServerResponseTestTimeout();
					out = new DataOutputStream(httpConn.getOutputStream());

					while (tempSize > 0) {
						long stepTimeCheck = System.currentTimeMillis();
						out.write(packetArray[j], 0, Math.min(packetSize, tempSize));
						j++;
						tempSize = tempSize-packetSize;

						// Checked after each packet. When isStopRequested() reports true,
						// the test is abandoned and null is returned instead of a bundle. A
						// timeout returns the error defaults instead.
						if (System.currentTimeMillis() >= timeOut|| QoSSdkSettings.isStopRequested()) {
							if (QoSSdkSettings.isStopRequested()) {
								out.flush();
								out.close();
								return null;
							} else {
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),QoSSdkConstants.getDefaultErrorCode());
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
								out.flush();
								out.close();

								TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP was canceled due to TIMEOUT", null);
								return bundleResult;
							}
						}
						else if (publishPartialResults && stepTimeCheck - checkTime >= QoSSdkSettings.getJitterThresholdMs()) {
							// A partial rate is taken at most once per jitter threshold interval.
							// A non-null result ends the test early, but only after the early
							// stop delay has passed since the start. Before that, the result is ignored
							// and sampling continues.
							Bundle partialResult = evaluateUploadSpeed(prevUlCheckTime,dataSrc, uid,bundleResult,totalDataSize);
							// The next partial sample counts bytes and time from this point on.
							prevUlBytes = ulCurrentBytes;
							prevUlCheckTime = System.nanoTime();
							if (stepTimeCheck - startMillis < QoSSdkSettings.getEarlyStopDelayMillis() || partialResult==null)
								checkTime = System.currentTimeMillis();
							else
								return partialResult;
						}

					}

					out.flush();
					out.close();
					endTime = System.nanoTime();
					// The counter is read after closing the stream, so every packet handed to the
					// connection is included. The server response code is awaited afterwards.
					ulCurrentBytes = getTxBytes(dataSrc, uid);
					if (ulCurrentBytes != TUException.getDefaultErrorCode()) {
						int responsecode = httpConn.getResponseCode();
						if (responsecode == 200) {
							double bytesDiff = ulCurrentBytes- initialBytes;
							// Kilobits per second from the counter delta. For example, 2,500,000
							// bytes in 4 s is 2500 kB / 4 = 625 kB/s, times 8 = 5000 kbps.
							double connTP = (bytesDiff /1000.0) /((endTime - startTime) / (1000000000.0));
							connTP *= 8;

							// A zero or negative delta means the counter did not advance. It is
							// reported as an error rather than as a zero rate.
							if (connTP <= 0) {
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),QoSSdkConstants.getDefaultErrorCode());
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
								TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,"UL TP ERROR#1", null);
							} else {
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),connTP);
								// The reported data size is the requested size, not the counter
								// delta.
								bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),totalDataSize);
							}
						} else {
							bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),QoSSdkConstants.getDefaultErrorCode());
							bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
							TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP ERROR#2", null);
						}

					}
				} 
			}

		} catch (SocketTimeoutException e) {
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultErrorCode());
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP ERROR#3", e);
		} catch (MalformedURLException e) {
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultErrorCode());
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP ERROR#4", e);
		} catch (UnknownHostException e) {
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultErrorCode());
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP ERROR#5", e);
		} catch (Exception e) {
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultErrorCode());
			bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG,"UL TP ERROR#6", e);
		} finally {
			QoSSdkSettings.setServerResponseTestActive(false);
			if (out != null) {
				try {
					out.close();
				} 
				catch (IOException e) {
					TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "UL TP Error#7", e);
				}
			}
		}
		return bundleResult;

	}

	/**
	 * Evaluates Download Speed
	 * Checks for jitter to early stop download test when possible
	 * 
	 * @return Result Bundle for download throughput test
	 */
	private static Bundle evaluateDownloadSpeed(long prevDlCheckTime,int dataSrc, int uid, int readSize, Bundle bundleResult,boolean publishPartialResults) {
		// Elapsed time is measured in milliseconds from prevDlCheckTime. The byte delta runs from
		// prevDlBytes, which the caller advances after each sample.
		double timeDiff = System.currentTimeMillis() - prevDlCheckTime;
		dlCurrentBytes = getRxBytes(dataSrc, uid);
		if (dlCurrentBytes != TUException.getDefaultErrorCode()) {
			double bytesDiff = dlCurrentBytes - prevDlBytes;
			// The counter delta is never taken below readSize, so a lagging traffic counter cannot
			// report less data than the stream delivered.
			if (bytesDiff < readSize)
				bytesDiff = readSize;

			if (bytesDiff > 0) {
				double dlConn, seconds = timeDiff / 1000.0;
				// Guards the division below when no whole millisecond has passed.
				if (seconds == 0) {
					bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(),QoSSdkConstants.getDefaultErrorCode());
					bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
				} else {
					dlConn = (bytesDiff / 1000.0) / seconds;
					dlConn *= 8;
					bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(),dlConn);
					bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(),bytesDiff);
					if(publishPartialResults){
						// The change from the previous sample, as a percentage of this one. For
						// example, 400,000 then 500,000 bytes gives |100 × 100,000 / 500,000| =
						// 20. When prevDlValue is 0 the result is always 100.
						double percentage = Math.abs((100 * (bytesDiff - prevDlValue) / bytesDiff));			
						prevDlValue = bytesDiff;
						// A sample within the threshold adds to the stable count, and any other
						// sample resets it. Null means keep downloading; the bundle is returned
						// once the count reaches the limit.
						if (percentage <= QoSSdkSettings.getStabilityThresholdPercent()) {
							dlStableCount++;
							if (dlStableCount >= QoSSdkSettings.getStableSampleLimit())
								return bundleResult;
						} else
							dlStableCount = 0;
						return null;
					}

				}			
			} else {
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(),QoSSdkConstants.getDefaultErrorCode());
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
				dlStableCount = 0;
			}
		}
		return bundleResult;
	}


	/**
	 * Evaluates Upload Speed
	 * Checks for jitter to early stop upload test when possible
	 * 
	 * @return Result Bundle for upload throughput test
	 */
	private static Bundle evaluateUploadSpeed(long prevUlCheckTime,int dataSrc, int uid, Bundle bundleResult, int totalDataSize)
	{

		// prevUlCheckTime must be a System.nanoTime value, since it is subtracted from this one.
		// Returns null to keep uploading. Returns the bundle to stop, either on an error value or
		// once the stable count reaches the limit.
		long ulCheckTime = System.nanoTime();
		ulCurrentBytes = getTxBytes(dataSrc, uid);

		if (ulCurrentBytes != TUException.getDefaultErrorCode()) 
		{
			double bytesDiff = ulCurrentBytes - prevUlBytes;
			// Same kilobits-per-second formula as the final upload rate, with nanoseconds
			// converted to seconds.
			double connTP = (bytesDiff / 1000.0) / ((ulCheckTime - prevUlCheckTime) / (1000000000.0));
			connTP *= 8;
			if (connTP <= 0) 
			{
				bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),QoSSdkConstants.getDefaultErrorCode());
				bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
				ulStableCount = 0;
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "UL TP Error#8", null);
			} else {
				bundleResult.putDouble(QoSSdkConstants.getQosTestUlTp(),connTP);
				bundleResult.putDouble(QoSSdkConstants.getQosTestUlTpDataSize(),totalDataSize);  
				// Same stability rule as the download check. For example, 300,000 then 240,000
				// bytes gives |100 × 240,000 / 240,000| = 100 if the previous value was 0, and 25
				// otherwise.
				double percentage = Math.abs((100 * (bytesDiff - prevUlValue) / bytesDiff));			
				prevUlValue = bytesDiff;

				if (percentage <= QoSSdkSettings.getStabilityThresholdPercent()) {
					ulStableCount++;
					if (ulStableCount >= QoSSdkSettings.getStableSampleLimit())
						return bundleResult;	
				} else
					ulStableCount = 0;

				return null;
			}
		}

		return bundleResult;
	}




	/**
	 * Retrieves the number of bytes uploaded for a specific application's UID or the total bytes for the system (as a backup in case the UID-specific data is unavailable)
	 * 
	 * @param dataSrc - The source of the data (1 = UID, 2 = total device bytes sent, 3 = not available)
	 * @param targetUid - The target UID of the application
	 * @return txBytes - The appropriate number of bytes uploaded by the target UID (or device, if UID is unavailable)
	 */
	private static long getTxBytes(int dataSrc, int targetUid)
	{
		long txBytes = TUException.getDefaultErrorCode();
		switch (dataSrc)
		{
		case 1:
			txBytes = TrafficStats.getUidTxBytes(targetUid);
			break;
		case 2:
			txBytes = TrafficStats.getTotalTxBytes();
			break;
		case 3:
		default:
			break;
		}
		return txBytes;
	}

	/**
	 * Download throughput Test
	 * 
	 * @param downloadtestURL
	 *            - URL of server to perform download test with
	 * @param context
	 *            - Current Context
	 * @return bundleResult - bundle that contains the result of the download
	 *         test
	 */
	static Bundle runDownloadTest(Context context, String downloadtestURL, boolean publishPartialResults) {

		InputStream input = null;
		Bundle bundleResult = new Bundle();
		bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(), QoSSdkConstants.getDefaultErrorCode());
		bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
		bundleResult.putString(QoSSdkConstants.getQoSTestDownloadThroughputDNS(),"");
		bundleResult.putString(QoSSdkConstants.getQoSTestDownloadThroughputIP(),"");
		// As in the upload test, UID 0 forces device-wide totals.
		int dataSrc, uid = TUUtilityFunctions.getUidFromName(context);
		dataSrc = getDataSource(uid);
		if (uid == 0) {

			dataSrc = 2;
		}

		if (dataSrc != 3) {
			dlCurrentBytes = 0;
			prevDlValue = 0;
			dlStableCount = 0;
			try {
				URL url = new URL(downloadtestURL);
				bundleResult.putString(QoSSdkConstants.getQoSTestDownloadThroughputDNS(),url.getHost());
				try
				{
					InetAddress addr = InetAddress.getByName(url.getHost());
					bundleResult.putString(QoSSdkConstants.getQoSTestDownloadThroughputIP(),addr.getHostAddress());
				}
				catch(Exception ex)
				{
					TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Network resolution failed:2", ex);
				}
				URLConnection ucon = url.openConnection();

				if (ucon instanceof HttpsURLConnection) {
					SSLContext sc = SSLContext.getInstance("TLS");

					sc.init(null, null, new SecureRandom());
					((HttpsURLConnection) ucon).setSSLSocketFactory(sc
							.getSocketFactory());

				}

				ucon.setConnectTimeout(QoSSdkSettings.getThroughputConnectTimeout());
				
				ucon.setReadTimeout(QoSSdkSettings.getThroughputReadTimeout());   
				byte[] smallByteArray = new byte[1024];
				long initialBytes = getRxBytes(dataSrc, uid);

				if (initialBytes != TUException.getDefaultErrorCode()) {
					// The deadline starts from the configured timeout, is extended on mobile, and
					// is then made absolute by adding the start time.
					long timeOut = QoSSdkSettings.getDownloadThroughputTimeout();
					if (TUConnectionInformation.isOnMobile(QoSSdkConstants.getContext()))
						timeOut += QoSSdkConstants.getDefaultServerResponseTestTimeout();
					long startMillis = System.currentTimeMillis();
					long prevDlCheckTime = startMillis;
					timeOut += startMillis;
					prevDlBytes = initialBytes;
					InputStream stream = ucon.getInputStream();
					// Each loop reads at most 1024 bytes through an 8 KB buffer. The loop ends
					// only at end of stream, timeout, cancellation or an early stop.
					input = new BufferedInputStream(stream, 8192);
					int readSize = 0, totalReadSize = 0;
					while ((readSize = input.read(smallByteArray)) != -1) {
						totalReadSize = (totalReadSize + (readSize));
						long stepTimeCheck = System.currentTimeMillis();
						// Same stop rules as the upload test: null when isStopRequested()
						// reports true, error defaults on timeout.
						if (stepTimeCheck >= timeOut || QoSSdkSettings.isStopRequested()) {
							if (QoSSdkSettings.isStopRequested()) {
								return null;
							} else {
								bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(),QoSSdkConstants.getDefaultErrorCode());
								bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(),QoSSdkConstants.getDefaultErrorCode());
								return bundleResult;
							}

						} else if (publishPartialResults && stepTimeCheck - prevDlCheckTime >= QoSSdkSettings.getJitterThresholdMs()) {
							// A partial result ends the download early only after the early stop delay
							// has passed since the start.
							Bundle partialResult = evaluateDownloadSpeed(startMillis,dataSrc, uid, totalReadSize,bundleResult,true);
							prevDlBytes = dlCurrentBytes;
							if (stepTimeCheck - startMillis < QoSSdkSettings.getEarlyStopDelayMillis() || partialResult == null)
								prevDlCheckTime = System.currentTimeMillis();
							else
								return partialResult;
						}
					}
					stream.close();
					// The final rate covers the whole transfer. It is taken without the stability
					// check, so a download that ends before stability still reports its rate.
					bundleResult = evaluateDownloadSpeed(startMillis,dataSrc, uid, totalReadSize,bundleResult,false);
				}
			} catch (IOException e) {
				TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "DL TP IOException: "	+ e.getMessage(), e);
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(), QoSSdkConstants.getDefaultErrorCode());
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			} catch (Exception e) {
				TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "DL TP Exception: "+ e.getMessage(), e);
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTp(), QoSSdkConstants.getDefaultErrorCode());
				bundleResult.putDouble(QoSSdkConstants.getQosTestDlTpDataSize(), QoSSdkConstants.getDefaultErrorCode());
			} finally {
				if (input != null) {     
					try {
						input.close();
					} 
					catch (IOException e) {
						e.printStackTrace();						
					}
				}
			}
		}
		return bundleResult;

	}

	/**
	 * Sends a broadcast notifying any interested applications that a test has started
	 *
	 * @param hasTp - True if a throughput test is about to be performed
	 */
	static void sendTestStartedBroadcast(Boolean hasTp){
		QoSSdkSettings.setServerResponseTestActive(true);
		// The start time is sent in milliseconds.
		Intent intent = new Intent();
		intent.setAction(QoSSdkConstants.getQosTestStartedAction());
		intent.putExtra(QoSSdkConstants.getQoSTestStartedExtraHasTp(), hasTp);
		intent.putExtra(QoSSdkConstants.getStartTimeKey(), System.currentTimeMillis());
		LocalBroadcastManager.getInstance(QoSSdkConstants.getContext()).sendBroadcast(intent);
	}

	/**
	 * Stores the time of the last test and sends a broadcast containing the
	 * results of the test together with the device traffic counters
	 * 
	 * @param testResultsBundle
	 *            - Bundle that contains information on the results of the
	 *            throughput test
	 */
	static void sendTestResultsBroadcast(Bundle testResultsBundle) {
		// Stored in seconds, as a string.
		String lastThroughputTestCompletionTime = Long.toString(System.currentTimeMillis() / 1000);

		if (testResultsBundle != null){
			// The key depends on whether a throughput test ran. The time is stored even when the
			// stopped flag suppresses the broadcast below.
			if (testResultsBundle.getBoolean(QoSSdkConstants.getThroughputTestOccurredKey())){
				TUConfiguration.setValueFromPreferenceKey(QoSSdkConstants.getContext(),
						QoSSdkConstants.lastThroughputTestTimeKey, lastThroughputTestCompletionTime);
			}
			else{
				TUConfiguration.setValueFromPreferenceKey(QoSSdkConstants.getContext(),
						QoSSdkConstants.lastServerResponseTestTimeKey, lastThroughputTestCompletionTime);
			}

			// Broadcast the results unless the stopped flag is set
			if (!testResultsBundle.getBoolean(QoSSdkConstants.getQosTestStoppedKey(), false)) {
				Intent intent = new Intent();

				String action = QoSSdkConstants.getQosTpActionKey();
				// Device-wide counters are read at broadcast time, not per UID.
				long endTxByteCount = TrafficStats.getTotalTxBytes();
				long endRxByteCount = TrafficStats.getTotalRxBytes();
				long endTxPacketCount = TrafficStats.getTotalTxPackets();
				long endRxPacketCount = TrafficStats.getTotalRxPackets();
				String endTxByteKey = QoSSdkConstants.getQosTestEndTxByteCount();
				String endRxByteKey = QoSSdkConstants.getQosTestEndRxByteCount();
				String endTxPacketKey = QoSSdkConstants.getQosTestEndTxPacketCount();
				String endRxPacketKey = QoSSdkConstants.getQosTestEndRxPacketCount();
				String connectionId = QoSSdkConstants.getQosConnectionID();

				intent.setAction(action);

				intent.putExtras(testResultsBundle);
				intent.putExtra(endTxByteKey, endTxByteCount);
				intent.putExtra(endRxByteKey, endRxByteCount);
				intent.putExtra(endTxPacketKey, endTxPacketCount);
				intent.putExtra(endRxPacketKey, endRxPacketCount);
				// Copies the connection ID. getInt gives 0 if the bundle lacks it.
				intent.putExtra(connectionId,
						testResultsBundle.getInt(connectionId));

				LocalBroadcastManager.getInstance(QoSSdkConstants.getContext()).sendBroadcast(intent);
			}
		}
	}

	// Source of the traffic counters: 1 = per UID, 2 = device totals, 3 = unavailable
	private static int getDataSource(int uid) {

		int dataSrc;
		// TrafficStats returns -1 for an unsupported counter. Per-UID counters are preferred, then
		// device totals, else 3.
		long rxBytes = TrafficStats.getUidRxBytes(uid);
		if (rxBytes == -1){
			long totalRxBytes = TrafficStats.getTotalRxBytes();
			if (totalRxBytes == -1)
				dataSrc = 3;
			else
				dataSrc = 2;
		}
		else
			dataSrc = 1;

		return dataSrc;
	}

	synchronized boolean startServerResponseTest(int connectionID,int trigger, Bundle dataBundle) {
		// Returns false only if setup or scheduling throws. Test outcomes arrive through the
		// results broadcast.
		boolean success = true;
		try {
		// Sets up the basic Throughput test
			ThroughputTask tputTask = new ThroughputTask(this);
			// The throughput flag is false here, so the task runs only the server response test.
			dataBundle.putBoolean(QoSSdkConstants.getThroughputTestOccurredKey(), false);
			dataBundle.putInt(QoSSdkConstants.getQosConnectionID(), connectionID);
			dataBundle.putInt(QoSSdkConstants.getQosTestTrigger(),  trigger);
			TUUtilityFunctions.executeConcurrentAsync(tputTask, new Bundle[]{dataBundle});
		} catch (Exception ex) {
			success=false;
		}
		return success;
	}
	
	
	synchronized boolean startThroughputAndServerResponseTest(TTQoSTestSize.TestSize testSize,int connectionID,int trigger, Bundle dataBundle) {
		boolean success = true;
		try {
		// Sets up the basic Throughput test
			ThroughputTask tputTask = new ThroughputTask(this);
			dataBundle.putBoolean(QoSSdkConstants.getThroughputTestOccurredKey(), true);
			// "TEST_SIZE" is the key ThroughputTask reads the size back from.
			dataBundle.putSerializable("TEST_SIZE", testSize);
			dataBundle.putInt(QoSSdkConstants.getQosConnectionID(), connectionID);
			dataBundle.putInt(QoSSdkConstants.getQosTestTrigger(),  trigger);
			TUUtilityFunctions.executeConcurrentAsync(tputTask, new Bundle[]{dataBundle});
		} catch (Exception ex) {
			success=false;
		}
		return success;
	}
}
