package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSTestSize;

/**
 * Class which handles the retrieval and setting of QoS test configuration
 * details stored in the preferences.
 * 
 */
public class TNAT_SDK_QOS_Configuration
{
	/**
	 * Sets the throughput test's size.
	 * 
	 * @param type
	 *            the amount of data used for the throughput test
	 */
	static void setThroughputTestSize(TTQoSTestSize.TestSize type)
	{
		int size = type.getNumberValue();
		// Stores the numeric size, not the enum. getThroughputTestSize converts it back with
		// getTestSizeFromInt, so both must use the same key and numbering.
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()", size);
	}

	/**
	 * Retrieves the amount of time (in milliseconds) that will elapse before a
	 * server response test will timeout.
	 * 
	 * @return millisecond time
	 */
	static int getServerResponseTestTimeOut()
	{
		// When the key has never been set, the constant minimum is returned. Each getter and its
		// setter share one literal key string, which must stay identical in both places.
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", NatSdkConstants.minResponseTimeout);
	}

	/**
	 * Retrieves the amount of time (in milliseconds) that will elapse before a
	 * throughput test's download will timeout.
	 * 
	 * @return millisecond time
	 */
	static int getThroughputTestDownloadTimeOut()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", NatSdkConstants.minDownloadTimeout);
	}

	/**
	 * Retrieves the amount of time (in milliseconds) that will elapse before a
	 * throughput test's upload will timeout.
	 * 
	 * @return millisecond time
	 */
	static int getThroughputTestUploadTimeOut()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", NatSdkConstants.minUploadTimeout);
	}

	/**
	 * Finds the amount of data that will be sent and received (for download and
	 * upload of the throughput test).
	 * 
	 * @return The throughput test's size type.
	 */
	static TTQoSTestSize.TestSize getThroughputTestSize()
	{
		// Unset sizes fall back to the number of the default test size, which is then converted
		// back to an enum.
		return TTQoSTestSize.TestSize.getTestSizeFromInt(PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()",
				NatSdkConstants.throughputTestSize.getNumberValue()));
	}

	/**
	 * Finds the number of packets sent during a server response test.
	 * 
	 * @return the number of packets
	 */
	static int getNumberOfServerResponseTestPackets()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", NatSdkConstants.minPackets);
	}

	/**
	 * Finds the delay (in milliseconds) between each packet sent during a
	 * server response test.
	 * 
	 * @return the millisecond delay between server response packets
	 */
	static int getServerResponseTestPacketDelay()
	{
		// This key ends in DelayBetweenPackets, not the getter's name.
		// setServerResponseTestPacketDelay writes the same key.
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", NatSdkConstants.defaultPacketDelay);
	}

	/**
	 * Finds the size (in bytes) of each packet transmitted during a server
	 * response test.
	 * 
	 * @return The packet size in bytes
	 */
	static int getServerResponseTestPacketSize()
	{
		return PreferenceStore.getIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", NatSdkConstants.minResponsePacketSize);
	}

	/*
	 * Setters
	 */
	/**
	 * Sets the amount of time (in milliseconds) that will elapse before a
	 * server response test will timeout.
	 */
	static void setServerResponseTestTimeOut(int milliseconds)
	{
		// No range check is done here, so the value is stored exactly as passed.
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", milliseconds);
	}

	/**
	 * Sets the amount of time (in milliseconds) that will elapse before a
	 * throughput test's download will timeout.
	 */
	static void setThroughputTestDownloadTimeOut(int milliseconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", milliseconds);
	}

	/**
	 * Sets the amount of time (in milliseconds) that will elapse before a
	 * throughput test's upload will timeout.
	 */
	static void setThroughputTestUploadTimeOut(int milliseconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", milliseconds);
	}

	/**
	 * Sets the number of packets sent during a server response test.
	 */
	static void setNumberOfServerResponseTestPackets(int numOfPackets)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", numOfPackets);
	}

	/**
	 * Sets the delay (in milliseconds) between each packet sent during a server
	 * response test.
	 */
	static void setServerResponseTestPacketDelay(int milliseconds)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", milliseconds);
	}

	/**
	 * Sets the size (in bytes) of each packet transmitted during a server
	 * response test.
	 */
	static void setServerResponseTestPacketSize(int bytes)
	{
		PreferenceStore.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", bytes);
	}
}
