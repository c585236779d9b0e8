/*
 * Runs a server response test on a background thread and, when the first bundle asks for it and
 * that test was not stopped, a throughput run. It then merges both result sets into that same
 * bundle and hands it to ThroughputTester on the main thread for broadcasting. ThroughputTester's
 * start methods fill the bundle with the throughput flag, connection ID, trigger and, for
 * throughput, the test size. The server-response-active setting is set around each test and
 * cleared again on failure.
 */
package com.pritavex.qos.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * 
 * Kicks off the Throughput Test procedure. Acts as the Wrapper for the
 * Throughput Tester.
 * 
 */
public class ThroughputTask extends AsyncTask<Bundle, Void, Bundle> {
	/**
	 * One runner serves both the server response test and the throughput run.
	 */
	ServerResponseTester runner = new ServerResponseTester();
	final ThroughputTester tester;
	protected ThroughputTask(ThroughputTester throughputTester) 
	{
		this.tester = throughputTester;
	}
	
	/**
	 * Only the first bundle is read. An empty array fails here before the try block, so no default
	 * results are written.
	 */
	protected Bundle runTests (Bundle... throughputTypeBundles)
	{
		//The first Bundle passed to execute() is always the type 
		//Bundle indicating whether a Throughput test is to occur.
		Bundle typeBundle = throughputTypeBundles[0];
		boolean hasThroughput = typeBundle.getBoolean(QoSSdkConstants.getThroughputTestOccurredKey());
		ThroughputTester.sendTestStartedBroadcast(hasThroughput);
		//Start time in milliseconds
		long startTime = System.currentTimeMillis();
		try {
			// tputResults starts empty so that a skipped throughput run reads as not passed and
			// adds no keys when merged.
			Bundle srResults, tputResults = new Bundle();

			QoSSdkSettings.setServerResponseTestActive(true);
			ServerResponseTester.resetMeasurements();
			srResults = runner.runServerResponseTest(QoSSdkSettings.getServerResponsePacketCount(),
					QoSSdkSettings.getServerResponsePacketSize(),QoSSdkSettings.getServerResponseTimeout());
			QoSSdkSettings.setServerResponseTestActive(false);


			boolean isServerResponseTestStopped = srResults.getBoolean(QoSSdkConstants.getQosTestStoppedKey(), false);
			boolean isServerResponseTestPassed = srResults.getBoolean(QoSSdkConstants.getPassedKey(),false);
			
			// A stopped server response test skips throughput even when it was requested, and the
			// sizes and rates then get the not-performed code.
			if (hasThroughput && !isServerResponseTestStopped) {
				// This key must match the one written by startThroughputAndServerResponseTest.
				TTQoSTestSize.TestSize throughputTestSize = (TTQoSTestSize.TestSize) typeBundle.getSerializable("TEST_SIZE");
				QoSSdkSettings.setServerResponseTestActive(true);
				TestParameters testParameters = new TestParameters(throughputTestSize);
				//Sets Test Information
				typeBundle.putDouble(QoSSdkConstants.getQosTestUltpTestSize(), testParameters.getUploadTestSize());
				typeBundle.putDouble(QoSSdkConstants.getQosTestDltpTestSize(), testParameters.getDownloadTestSize());
				tputResults = runner.runQosTests(tester.thisContext, throughputTestSize);
				QoSSdkSettings.setServerResponseTestActive(false);
			}  
			else
			{
				typeBundle.putDouble(QoSSdkConstants.getQosTestUltpTestSize(), QoSSdkConstants.getDefaultTestNotPerformedCode());
				typeBundle.putDouble(QoSSdkConstants.getQosTestDltpTestSize(), QoSSdkConstants.getDefaultTestNotPerformedCode());
				typeBundle.putDouble(QoSSdkConstants.getQosTestDlTp(), QoSSdkConstants.getDefaultTestNotPerformedCode());
				typeBundle.putDouble(QoSSdkConstants.getQosTestUlTp(), QoSSdkConstants.getDefaultTestNotPerformedCode());
			}
			
			boolean isTputTestPassed = tputResults.getBoolean(QoSSdkConstants.getPassedKey(),false);
			
			// Either test passing is enough: server response passed and throughput failed gives
			// true.
			boolean passedFailureCriteria = isServerResponseTestPassed || isTputTestPassed;

			// Throughput results are merged second, so they overwrite any shared keys. The
			// combined passed flag is written last and replaces both.
			typeBundle.putAll(srResults);
			typeBundle.putAll(tputResults);
			typeBundle.putBoolean(QoSSdkConstants.getPassedKey(), passedFailureCriteria);
			typeBundle.putLong(QoSSdkConstants.getStartTimeKey(), startTime);
			typeBundle.putLong(QoSSdkConstants.getEndTimeKey(), System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
			QoSSdkSettings.setServerResponseTestActive(false);
			// On an exception both result sets are replaced by their defaults and the run is
			// marked as not passed.
			typeBundle.putBoolean(QoSSdkConstants.getPassedKey(),
					false);
			typeBundle
			.putAll(ServerResponseTester
					.createDefaultBundle(false, true));
			typeBundle
			.putAll(ServerResponseTester
					.createThroughputDefaultBundle(false, true));
			
			typeBundle.putLong(QoSSdkConstants.getStartTimeKey(), startTime);
			typeBundle.putLong(QoSSdkConstants.getEndTimeKey(), System.currentTimeMillis());
			
		}
		
		return typeBundle;
	}
		
	@Override
	/**
	 * 
	 * Runs the server response test and, when requested, the throughput tests
	 * 
	 */
	protected Bundle doInBackground(Bundle... bundles) {
		return runTests(bundles);
	}
	
	protected void publishResult(Bundle result)
	{
		// The results are not broadcast when the stopped flag in the bundle is set.
		ThroughputTester.sendTestResultsBroadcast(result);
	}
	
	@Override
	/**
	 * 
	 * Broadcasts the results once the tests have finished
	 * 
	 */
	protected void onPostExecute(Bundle result) {
		publishResult(result);
	}
	
	@Override
	protected void onPreExecute() {
	}
}
