/*
 * Sends a JSON string to a URL with an HTTP POST through HttpURLConnection, then reports the
 * outcome via ExportCommon.finishExport with the from-start flag set to false. exportJson is the
 * public entry point. postJson returns true unless an exception is thrown while connecting,
 * writing or reading.
 */
package com.pritavex.utilities.export;

import android.content.Context;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ExportJson
{
    private static final String TAG = "TUExportJSON";

    /**
     * Success means only that no exception occurred. The response text is read and logged when
     * empty but otherwise ignored. An HTTP error status surfaces as an IOException from
     * getInputStream and so returns false.
     */
    private static boolean postJson(String urlString, String jsonString) {
        HttpURLConnection connection = null;
        boolean successFlag = true;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length must be the UTF-8 byte count, not the character count. For example,
            // "é" is one character but two bytes.
            byte[] jsonBytes = jsonString.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", Integer.toString(jsonBytes.length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(jsonBytes);
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder responseStringBuilder = new StringBuilder();
            String inputStr;
            // Each line is appended with a carriage return, so only a body with no lines yields
            // the empty string. A single blank line yields a lone carriage return and is not
            // logged as empty.
            while ((inputStr = br.readLine()) != null)
                responseStringBuilder.append(inputStr).append('\r');

            String response = responseStringBuilder.toString();
            if (response.equals("")) {
                TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "No server response", null);
            }
            br.close();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, e.getMessage(), e);
            successFlag = false;
        } finally {
            // Runs after both success and failure, releasing the connection in either case.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return successFlag;
    }

    /**
     * Blocks on the calling thread for the whole POST, then broadcasts the result and returns it.
     */
    public static boolean exportJson(Context context, String jsonServiceUrl, String jsonString) {
        final boolean exportResultFlag = postJson(jsonServiceUrl, jsonString);
        ExportCommon.finishExport(context, exportResultFlag, false);
        return exportResultFlag;
    }
}
