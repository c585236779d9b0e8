/*
 * Uploads one local file to a server as a multipart/form-data POST and reports whether the server
 * accepted it. uploadFile takes a server URL from the updater and passes it to postFile. postFile
 * opens an HTTP or HTTPS connection and sets headers, including a hash built from the file, the
 * deployment key and the device id. It then streams the file followed by deviceid, deployment and
 * report fields, and reads the reply. A non-200 status, a missing file, a reply with no line
 * containing "Success", or an exception while writing or reading the body makes the result false.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.os.Build;

import com.pritavex.utilities.deviceinformation.DeviceIdStore;
import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.dsc.TUUpdater;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.security.TUSecurity;
import com.pritavex.utilities.security.TUUploadSaltGenerator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileUploader
{
   /**@hide*/  private static final String TAG = "TUUploadFile"; 
   
   /**
    * result starts true and each failure path clears it. The finally block below checks that flag
    * to decide whether the connection is still needed for reading the response.
    */
   private static boolean postFile(Context context, String deploymentKey, String report, File fileToUpload, String serverUrl)
   {
      boolean result = true;
      HttpURLConnection urlConnection = null;
      DataOutputStream outputStream = null;
      FileInputStream fileInputStream = null;
      // The boundary appears in the Content-Type header and in every part delimiter: "--*****"
      // between parts and "--*****--" at the end, so both uses must change together.
      String boundary = "*****";
      
      // isFile is false for missing paths and for directories, so no connection is opened and the
      // method returns false.
      if (!fileToUpload.isFile()) 
      { 
    	 result = false;
         TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "FileNotFound - Source File Does not exist", null); 
      } 
      else
      {
         try
            { 
               // A malformed URL throws here, and the catch below turns that into a false result.
               URL url = new URL(serverUrl);
               
               // Open a HTTP connection to the URL
               
               if(url.getProtocol().toLowerCase().equals("https")) {
            	   // The cast holds because the protocol was just checked to be https.
            	   HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            	   // Hosts containing the fixed host string get a socket factory from
            	   // getSSLFactory(null). Other hosts get a factory built from a raw resource
            	   // whose id comes from the certificate lookup. When that lookup returns null,
            	   // the connection keeps its default socket factory.
            	   if(url.getHost().contains("sdk-vendor.example")) {
            		   https.setSSLSocketFactory(TUSecurity.getSSLFactory(null));
            	   } else if(TUSecurity.getNonTutelaUploadDataCertificate(context) != null){
            		   String certResId = TUSecurity.getNonTutelaUploadDataCertificate(context);
            		   if(certResId == null) {
            			   return false;
            		   }
            		   // The resource id is stored as a string. A non-numeric value throws
            		   // NumberFormatException, which the generic catch turns into false.
            		   int certId = Integer.parseInt(certResId);
            		   https.setSSLSocketFactory(TUSecurity.getSSLFactory(context.getResources().openRawResource(certId)));
            	   }
            	   
            	   urlConnection = https;
                  }else{
            	  // Plain http URLs get no socket factory setup.
            	  urlConnection = (HttpURLConnection) url.openConnection();
               }
                 
               int bytesRead; 
               int bufferAvailable;
               int bufferSize;
               byte[] buffer;
               //Can adjust the maximum buffer size
               int maxBufferSize = 1*1024*1024; 
               // The stream is opened before any request header is set and is closed in the
               // finally block whether or not the upload succeeds.
               fileInputStream = new FileInputStream(fileToUpload);

               //Allow Inputs & Outputs
               urlConnection.setDoInput(true);
               urlConnection.setDoOutput(true);
               urlConnection.setUseCaches(false);
               
               //Enable POST method
               urlConnection.setRequestMethod("POST");
               
               urlConnection.setRequestProperty("Connection", "Keep-Alive");
               urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
               urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
             
               // setRequestProperty replaces an earlier value for the same header, so above API
               // level 13 (HONEYCOMB_MR2) the Connection header goes out as "close" instead of
               // "Keep-Alive".
               if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                  //Close the connection after the request on newer platforms
                  urlConnection.setRequestProperty("Connection", "close");
               }

               //Set the device id for getting the proper checksum
               String deviceId = DeviceIdStore.getStoredDeviceId(context);

               //Fall back to the device info lookup when no stored id exists
               if(deviceId == null)
                 deviceId = TUDeviceInfo.getDeviceId(context);

               //Now set the appropriate HASH header
               urlConnection.setRequestProperty("hash",  TUUploadSaltGenerator.getSalt(fileToUpload, 
                                                                                        deploymentKey,
                                                                                        deviceId));

               // Getting the output stream connects the request, and a setRequestProperty call
               // after this point throws IllegalStateException. The hash header must therefore be
               // set before this line.
               outputStream = new DataOutputStream( urlConnection.getOutputStream() );
               outputStream.writeBytes("--" + boundary + "\r\n");
               // The filename is File.toString, so the path is sent exactly as the File was built,
               // directory parts included.
               outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfilelocation\";filename=\""
                                           + fileToUpload + "\"" + "\r\n");
               outputStream.writeBytes("\r\n");

               // The buffer is sized to the whole file, capped at Integer.MAX_VALUE. For example,
               // a 10,240-byte file gets a 10,240-byte buffer that the first read can fill. A
               // zero-length file gets a zero-length buffer, the first read returns 0, and the
               // file part is left empty.
               bufferSize = (fileToUpload.length() > Integer.MAX_VALUE) ?
                       Integer.MAX_VALUE : (int)fileToUpload.length();
               
               //Create a buffer the size of the file
               buffer = new byte[bufferSize];            
               
               int totalBytesWritten = 0;
               // Read file
               bytesRead = fileInputStream.read(buffer, 0, bufferSize);
               
               // Later reads ask for at most available() bytes, capped at 1 MiB (1*1024*1024). A
               // request for zero bytes returns 0, which ends the loop.
               while (bytesRead > 0)
               {
                  outputStream.write(buffer, 0, bytesRead);
                  totalBytesWritten += bytesRead;
                  bufferAvailable = Math.min(fileInputStream.available(), maxBufferSize);
                  bytesRead = fileInputStream.read(buffer, 0, bufferAvailable);
               }

              TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "File:" + fileToUpload.getName() + "Id:"+deviceId, null);
              TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "Bytes written = " + totalBytesWritten, null);
               
               // This CRLF ends the file content before the next boundary line starts the deviceid
               // part.
               outputStream.writeBytes("\r\n");                  
               outputStream.writeBytes("--" + boundary + "\r\n");

               outputStream.writeBytes("Content-Disposition: form-data; name=\"deviceid\"" + "\r\n");
               outputStream.writeBytes("\r\n");
               // DataOutputStream.writeBytes writes only the low byte of each char, so these text
               // fields go out one byte per character.
               outputStream.writeBytes(deviceId);
               outputStream.writeBytes("\r\n");

               outputStream.writeBytes("--" + boundary + "\r\n");

               outputStream.writeBytes("Content-Disposition: form-data; name=\"deployment\"" + "\r\n");
               outputStream.writeBytes("\r\n");
               outputStream.writeBytes(deploymentKey);
               outputStream.writeBytes("\r\n");

               outputStream.writeBytes("--" + boundary + "\r\n");


               outputStream.writeBytes("Content-Disposition: form-data; name=\"report\"" + "\r\n");
               outputStream.writeBytes("\r\n");
               outputStream.writeBytes(report);
               outputStream.writeBytes("\r\n");
               
               // The trailing "--" after the boundary marks the end of the multipart body.
               outputStream.writeBytes("--" + boundary + "--" + "\r\n");
            }catch(Exception e)
               {
                  // Any failure while connecting or writing, such as a socket error or a
                  // certificate problem, lands here and blocks the response handling.
                  result = false;
                  TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Upload file to server error: " + e.getMessage(), e);
               }finally{
                  try
                  {
                     if (fileInputStream != null)
                        fileInputStream.close();
                     // Flushing before close pushes any buffered body bytes to the connection.
                     if (outputStream != null){
                        outputStream.flush();
                        outputStream.close();
                     }
                  }catch(IOException ex)
                     {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "IOException during cleanup: " + ex.getMessage(), ex);
                     }
                  // A failed request skips the response handling below, so its connection is
                  // released here.
                  if (result == false && urlConnection != null) {
                     urlConnection.disconnect();
                  }
               }
            
          // Only a request whose body was written completely goes on to read the server's reply.
          if(result == true) {

             // Responses from the server (code and message)
             int serverResponseCode = -1;

             try
             {
                // A non-200 status disconnects and returns false at once. An IOException here is
                // only logged, so control falls through to reading the body with result still
                // true.
                serverResponseCode = urlConnection.getResponseCode();

                //Checking server response
                if(serverResponseCode != HttpURLConnection.HTTP_OK)
                {
                   urlConnection.disconnect();
                   return false;
                }
                else{
                   TULog.utilitiesLog(TUBaseLogCode.INFO.low, TAG, "Server response: " + serverResponseCode, null);
                }

             }catch (IOException ex)
             {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "IOException: " + ex.getMessage(), ex);
             }

             try
             {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                int i = 0;
                // The first line containing "Success" sets true and stops reading, and every other
                // line sets false. A reply of "ok" then "Success" gives true. A reply of "Success"
                // then "error" also gives true because of the break.
                while ((line = reader.readLine()) != null)
                {
                   i++;
                   if(line.contains("Success")){
                      result = true;
                      break;
                   }else{
                      result = false;
                   }
                }

                // An empty reply has no lines to inspect, so it counts as a failure.
                if(i == 0){
                   result = false;
                }
                reader.close();
             } catch (IOException ex)
             {
                result = false;
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "UploadIOException: " + ex.getMessage(), ex);
             } finally {
                // The connection is released on every path through the reply reading, including
                // the IOException path.
                urlConnection.disconnect();
             }

          }
            
      }
          return result;
   }  
   
   /**
    * When logToDefaultServer is true the file goes to the default logging URL, otherwise to the
    * export log server URL. Both URLs are read from the updater fresh on each call.
    */
   public static boolean uploadFile(Context context, String deploymentKey, String report, File fileToUpload, boolean logToDefaultServer)
   {
       TUUpdater updater = TUUpdaterFactory.getATuUpdater(context);
       if(logToDefaultServer){
           return postFile(context, deploymentKey, report, fileToUpload, updater.getLatestLogDefaultLoggingUrl());
       }else{
           return postFile(context, deploymentKey, report, fileToUpload, updater.getLatestExportLogServerUrl());
       }
   }
}
