/*
 * Sends one Wi-Fi connection report as a blocking form POST when run: the body carries the device
 * id, deployment key, BSSID and SSID, each URL-encoded, and goes to the url the updater currently
 * reports. Problems are not thrown; a non-2xx status or any caught exception only logs a low
 * warning, and any opened connection is disconnected before run returns.
 */
package com.pritavex.utilities.connection;

import android.content.Context;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports a new Wi-Fi connection (BSSID and SSID, with the device id and deployment key) as a
 * form POST to the updater's connection-change reporting url.
 */
class ConnectionDetailsReporter implements Runnable {

	private static final String TAG = "ConnectionDetailsReporter";
	private final String bssid;
	private final String ssid;
	private final Context context;

	ConnectionDetailsReporter(String bssid, String ssid, Context context) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.context = context;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			// Every value passes through encode, so a null becomes an empty field and separators
			// are escaped; an SSID of My Net&1 is sent as ssid=My+Net%261 and cannot split into an
			// extra parameter.
			String body = "deviceid=" + encode(TUDeviceInfo.getDeviceId(context))
					+ "&deployment=" + encode(TUConfiguration.getDeploymentKey(context))
					+ "&bssid=" + encode(bssid) + "&ssid=" + encode(ssid);
			URL url = new URL(TUUpdaterFactory.getATuUpdater(context).getLatestConnectionChangeReportingUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status from 200 to 299 counts as accepted; 404 or 500, for example, is logged
			// with its code.
			if (status < 200 || status > 299) {
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Connection report refused: " + status, null);
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Could not report connection: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
