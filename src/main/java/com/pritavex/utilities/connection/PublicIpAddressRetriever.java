/*
 * Looks up the public IP address when run, stores it in TUConnectionInformation and broadcasts it
 * with a changed flag and the caller's request id. The address is the trimmed first line of the
 * GET reply, and the store and broadcast happen even when the lookup fails.
 */
package com.pritavex.utilities.connection;

import android.content.Context;

import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the device's public IP address from the updater's check-IP url (a GET answered with the
 * address as plain text), stores it and broadcasts whether it changed.
 */
class PublicIpAddressRetriever implements Runnable {

	private static final String TAG = "PublicIpAddressRetriever";
	private final int populatorRequestId;
	private final Context context;

	PublicIpAddressRetriever(int populatorRequestId, Context context) {
		this.populatorRequestId = populatorRequestId;
		this.context = context;
	}

	@Override
	public void run() {
		String ip = "0.0.0.0";
		HttpURLConnection connection = null;
		try {
			URL url = new URL(TUUpdaterFactory.getATuUpdater(context).getLatestCheckIPUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = br.readLine();
			br.close();
			if (line != null && !line.trim().isEmpty()) {
				ip = line.trim();
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Could not retrieve public IP: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		boolean changed = !ip.equals(TUConnectionInformation.getPublicIpAddress());
		TUConnectionInformation.setPublicIpAddress(ip);
		TUConnectionInformation.broadcastPublicIpAddress(context, changed, populatorRequestId);
	}
}
