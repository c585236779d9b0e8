/*
 * Turns a JSON array of server descriptions into QtServer objects holding a server name, two
 * throughput strings and a coordinate pair. parseQtServers fills each object through the private
 * setters. Missing text fields become null, and missing coordinates get TUException's default
 * error code, the same value the constructor starts with. toString writes the fields back out as
 * JSON-like text.
 */
package com.pritavex.nat.sdk;

import com.pritavex.utilities.TUException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QtServer {

	private String server, downloadThroughput, uploadThroughput;
	private double latitude, longitude;

	/**
	 * Coordinates start at TUException's default error code. An object with no coordinates can
	 * therefore be told apart from one with real values.
	 */
	protected QtServer() {
		latitude = TUException.getDefaultErrorCode();
		longitude = TUException.getDefaultErrorCode();
	}

	/*
	 * Helper functions
	 */

	static ArrayList parseQtServers(JSONArray array) {
        ArrayList list = new ArrayList();

		// Add the JSON elements to the QT server object
        try {
        	for (int i = 0; i < array.length(); i ++) {
        		JSONObject qtServer = array.getJSONObject(i);
        		if(qtServer != null) {
        			QtServer server = new QtServer();

        			if (qtServer.has("server")) {
        				server.setServer(qtServer.getString("server"));
        			} else {
        				server.setServer(null);
        			}

        			if (qtServer.has("downloadThroughput")) {
        				server.setDownloadThroughput(qtServer.getString("downloadThroughput"));
        			} else {
        				server.setDownloadThroughput(null);
        			}

        			if (qtServer.has("uploadThroughput")) {
        				server.setUploadThroughput(qtServer.getString("uploadThroughput"));
        			} else {
        				server.setUploadThroughput(null);
        			}

        			if (qtServer.has("latitude")) {
        				server.setLatitude(qtServer.getDouble("latitude"));
        			} else {
        				server.setLatitude(TUException.getDefaultErrorCode());
        			}

        			if (qtServer.has("longitude")) {
        				server.setLongitude(qtServer.getDouble("longitude"));
        			} else {
        				server.setLongitude(TUException.getDefaultErrorCode());
        			}

        			list.add(server);
        		}
        	}
        } catch (JSONException je) {
        	ErrorReporter.logErrorMessage("TNAT_SDK_ConfigurationContainer", " JSONException getting QT server array: ", je.getLocalizedMessage());
        }

        return list;
	}

	/*
	 * Getters & Setters
	 */
	private void setServer(String server) {
		this.server = server;
	}

	private void setDownloadThroughput(String downloadThroughput) {
		this.downloadThroughput = downloadThroughput;
	}

	private void setUploadThroughput(String uploadThroughput) {
		this.uploadThroughput = uploadThroughput;
	}

	private void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	private void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	String getServer() {
		return server;
	}

	String getDownloadThroughput() {
		return downloadThroughput;
	}

	String getUploadThroughput() {
		return uploadThroughput;
	}

	double getLatitude() {
		return latitude;
	}

	double getLongitude() {
		return longitude;
	}

	/**
	 * Field values are placed between quotes without escaping, and a null string field prints as
	 * "null" inside the quotes. The coordinates are written unquoted.
	 */
	@Override
	public String toString() {
		return "{" +
				"\"server\": \"" + getServer() + "\"," +
				"\"downloadThroughput\": \"" + getDownloadThroughput() + "\"," +
				"\"uploadThroughput\": \"" + getUploadThroughput() + "\"," +
				"\"longitude\": " + getLongitude() + "," +
				"\"latitude\": " + getLatitude() +
				"}";
	}

}
