/*
 * Takes a snapshot of network quality measurements. The package-private constructor reads each
 * throughput, jitter, latency and packet figure once from the static getters of TTQoSSDK and
 * stores it in a private field. The public getters then return those stored values. No field is
 * written after construction, so the figures an object reports stay the same even when TTQoSSDK
 * later reports a new measurement.
 */
package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSSDK;

public class NetworkQualityResults
{
	private double downloadThroughput = 0;
	private double uploadThroughput = 0;
	private double averageJitter = 0.0;
	private double maximumJitter = 0.0;
	private double minimumJitter = 0.0;
	private double averageLatency = 0.0;
	private double maximumLatency = 0.0;
	private double minimumLatency = 0.0;
	private int numPacketsSent = 0;
	private int numPacketsLost = 0;
	private double packetLossPercentage = 0.0;
	private double packetDiscardPercentage = 0.0;
	private int packetsDiscarded = 0;
	private int packetsOutOfSequence = 0;
	
	/**
	 * Only code in this package can create an instance. Each field's zero initializer is
	 * overwritten here, so every value is whatever TTQoSSDK reports at the moment of construction,
	 * read in the order shown.
	 */
	NetworkQualityResults()
	{
		downloadThroughput = TTQoSSDK.getDownloadThroughputMeasurement();
		uploadThroughput = TTQoSSDK.getUploadThroughputMeasurement();
		averageJitter = TTQoSSDK.getAverageJitterResults();
		maximumJitter = TTQoSSDK.getMaximumJitterResults();
		minimumJitter = TTQoSSDK.getMinimumJitterResults();
		averageLatency = TTQoSSDK.getAverageLatency();
		maximumLatency = TTQoSSDK.getMaximumLatency();
		minimumLatency = TTQoSSDK.getMinimumLatency();
		numPacketsSent = TTQoSSDK.getNumPacketsSent();
		// Counts and percentages are each read separately from TTQoSSDK and are not computed from
		// one another here, so each one reflects only what that library reports.
		numPacketsLost = TTQoSSDK.getNumberofPacketsLost();
		packetLossPercentage = TTQoSSDK.getPacketLossPercentage();
		packetsDiscarded = TTQoSSDK.getPacketsDiscarded();
		packetDiscardPercentage = TTQoSSDK.getPacketDiscardPercentage();
		packetsOutOfSequence = TTQoSSDK.getPacketsOutOfSequence();
	}
	
	public double getDownloadThroughput()
	{
		return downloadThroughput;
	}
	
	public double getUploadThroughput()
	{
		return uploadThroughput;
	}
	
	public double getAverageJitter()
	{
		return averageJitter;
	}
	
	public double getMaximumJitter()
	{
		return maximumJitter;
	}
	
	public double getMinimumJitter()
	{
		return minimumJitter;
	}
	
	public int getNumPacketsSent()
	{
		return numPacketsSent;
	}
	
	public int getNumPacketsLost()
	{
		return numPacketsLost;
	}
	
	public double getAverageLatency()
	{
		return averageLatency;
	}

	public double getMaximumLatency()
	{
		return maximumLatency;
	}

	public double getMinimumLatency()
	{
		return minimumLatency;
	}

	public double getPacketDiscardPercentage()
	{
		return packetDiscardPercentage;
	}

	public double getPacketLossPercentage()
	{
		return packetLossPercentage;
	}

	public int getPacketsDiscarded()
	{
		return packetsDiscarded;
	}

	public int getPacketsOutOfSequence()
	{
		return packetsOutOfSequence;
	}
}
