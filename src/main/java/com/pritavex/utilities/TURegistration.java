/*
 * Registers the device to obtain a deployment key and validates stored keys, keeping results in
 * static fields and app preferences. Registration runs through DeploymentKeyFetchTask, which calls
 * the blocking POST in retrieveDeploymentKeyGivenKeyBlocking and then
 * sendDeploymentKeyReceivedBroadcast. Validation in isTokenValidBlocking runs a local hash check
 * first and a signed server check second, saving the key under "DeploymentKey" on success and
 * removing it on failure. The online result is cached per key until a server-supplied expiration
 * time, and the static errorCode collects numeric codes from failed steps, is sent with the next
 * online check and is cleared on success.
 */
package com.pritavex.utilities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.deviceinformation.TUDeviceInfo;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.security.TUConversions;
import com.pritavex.utilities.security.TUSecurity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;

import javax.net.ssl.HttpsURLConnection;

public class TURegistration
{
	private static final String TAG = "TURegistration";
	
	/**
	 * Largest allowed gap in seconds (86400 is 24 hours) between device time and the server's
	 * uTimeSeconds header before an online check is rejected.
	 */
	private static final int MAX_HEADER_DATE_DIFFERENCE = 86400;
	
	/**
	 * Sent as the "security" form field of every registration request.
	 */
	private static final String securityKey = "<SECURITY_KEY>";
	/**
	 * Passed to TUSecurity.checkSignature as the key material against which the server's Signature
	 * header is verified.
	 */
	private static String certificate = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApFT5CClGFiJPF3rPDb9FJatQ8fRw/S6ov/t/X/jr9YMD9gPY2TpRviJ7Z1z99tFYOJSKdUgbCVMIxhbqiV/h/1Z/QfGSmxWnLIwxgODSezH6M9EJ0OhIIUbWcCVf/ejWv4nD6d3QZyI1uRy7AgGAcl7cdk72ri5ibSZ8WqOopM6f2hFFSqcRNI+FdRSGpsfel9GSO9lf9oacMJVl1YuAxaq4xF7p7/0jvITnEVfDcJ9yBQd46RXWAA932D/htYDLqYgM4MweW08HiakZXaqGtMzdtxtlzDnz9beQklpQH64IBkDbOBk9qVmOBcxpEo8hgU0T3dmCVqaSuStr/nS7E4rhs+frszY3f+JZMR0GHy7rkswvahBHEkd/DGj1KmSQPKQoNuoPPPnToMEqhQCDzmQzxEeT0H1+KdD933SYkRGpnUDVs1H99TBcoHORL7R9JtHRWW31sTx3LaZMHNAO55Ya1vHzJE1ARbBj9zxlo3W9jDQuFyIF1yVux4lO8mqWJrzDj53LgnzUbxhiJe7axOOl2qQ0ytl7SacARfF1ZtU5hI0uI/u70akZiQFZab7j43n/Ohtopcktehl5hLEHnGgCb3vIm2uWRHMRSKOLw9HJKmVg3GjAtjlRyjcg3W+OMfiUlMlS7lTYXnLBqRmewXbEezLGiveZjm5WBjajoBkCAwEAAQ==";
	
	/**
	 * Key that last passed the signed online check; together with the stored expiration time it
	 * lets onlineDeploymentTokenTest skip the network.
	 */
	private static String lastCheckedDeploymentKey = "";
	/**
	 * Server time in seconds from the uTimeSeconds header of the last passing response, or 0 when
	 * that header was absent.
	 */
	private static long headerDate = 0L;
	/**
	 * Accumulated failure codes, appended to the next online check request and reset to empty
	 * after a successful check or registration.
	 */
	private static String errorCode = "";
	/**
	 * Growth limit that setErrorCode tests against the stored value before replacing it.
	 */
	private static int MAX_ERROR_CODE_LENGTH = 41;
	
	/**
	 * Reads the stored expiration in epoch seconds; a missing, empty or unparsable value yields 0,
	 * which is earlier than the current time and so forces the next online check to contact the
	 * server.
	 */
	public static long getDeploymentKeyExpirationTimeInSeconds(Context context)
	{
		long deploymentKeyExpirationTime = 0L;

		try
		{
			String deploymentKeyExpirationTimeStr = TUConfiguration.getValueFromPreferenceKey(context,
																								"GetDKExpirationTime");

			if (deploymentKeyExpirationTimeStr != null && !deploymentKeyExpirationTimeStr.equals(""))
			{
				deploymentKeyExpirationTime = Long.parseLong(deploymentKeyExpirationTimeStr);
			}
		}
		catch (Exception e)
		{
			TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
		}
		
		return deploymentKeyExpirationTime;
	}
	
	private static String getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Returns the flag stored by setTokenFailedLastAttemptPreference: a missing value gives false,
	 * any text other than "true" (ignoring case) gives false through Boolean.valueOf, and an
	 * exception while reading gives true.
	 */
	public static boolean getTokenFailedLastAttemptPreference(Context context)
	{
		try
		{
			String deploymentKeyAttempted = TUConfiguration.getValueFromPreferenceKey(context,
																							"GetDKExpired");
			
			if(deploymentKeyAttempted != null)
			{
				return Boolean.valueOf(deploymentKeyAttempted);
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	static boolean isDeviceRegistered(Context context)
	{
		String deploymentKey = TUConfiguration.getValueFromPreferenceKey(context, "DeploymentKey");
		
		// A missing stored key gives false without any check; otherwise the full validation runs,
		// which may contact the server and rewrite or remove the stored key.
		return (deploymentKey != null && isTokenValidBlocking(context, deploymentKey)) ? true : false;
	}
	
	
	/**
	 * The offline test runs first so a malformed or mismatched key is rejected and removed without
	 * a network request; only a key passing both tests is written back as the stored preference.
	 * Because the online step can block on network I/O, DeploymentKeyValidateTask calls this from
	 * doInBackground.
	 */
	public static boolean isTokenValidBlocking(Context context, String deploymentKey)
	{
		boolean result = false;

		if(offlineDeploymentTokenTest(context, deploymentKey) == false)
		{
			TUConfiguration.removeValueFromPreferenceKey(context, "DeploymentKey");
		}
		else if(onlineDeploymentTokenTest(context, deploymentKey, null) == false)
		{
			TUConfiguration.removeValueFromPreferenceKey(context, "DeploymentKey");
		}
		else
		{
			setDeploymentKeyAsPreference(context, deploymentKey);

			result = true;
		}
		
		return result;
	}


	/**
	 * Wraps the key and flags in an SdkSettings with no registration key or referrer and runs
	 * DeploymentKeyValidateTask; the result arrives only through the completion broadcast, which
	 * that task sends only when optOut is true.
	 */
	public static void isTokenValidNonBlocking(Application application, String deploymentKey, boolean optOut, boolean optIn, boolean enableDataConnectivity)
	{
		SdkSettings sdkSettings = new SdkSettings(application, deploymentKey, null, optOut, optIn, enableDataConnectivity, null);

		DeploymentKeyValidateTask task = new DeploymentKeyValidateTask();

		TUUtilityFunctions.executeConcurrentAsync(task, new SdkSettings[]{sdkSettings});
	}


	/**
	 * A key has the form token-hash-salt; the SHA-256 of token, salt and package name is
	 * recomputed and compared with the hash part ignoring case. For example "t1-ab12-s9" splits
	 * into three parts and is checked, while "t1-ab12" splits into two and fails.
	 */
	private static boolean offlineDeploymentTokenTest(Context context, String deploymentKey)
	{
		boolean result = false;

		try
		{
			if(deploymentKey == null)
			{
				setErrorCode(getErrorCode() + String.valueOf(6951) + " DK is null");

				return result;
			}
			else
			{
				String[] split = deploymentKey.split("-");

				if(split.length == 3)
				{
					String token = split[0];
					String first24CharsHash = split[1];
					String last24CharsSalt = split[2];

					String computeActualFirst24CharsHash = EncryptionUtils.computeSha256Hash(token, last24CharsSalt, context.getPackageName());

					if(computeActualFirst24CharsHash != null && first24CharsHash.toLowerCase().equals(computeActualFirst24CharsHash.toLowerCase()))
					{
						return true;
					}
				}
				else
				{
					setErrorCode(getErrorCode() + String.valueOf(6851));
				}
			}
		}
		catch (Exception e)
		{
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Offline_DK_Check failed: " + e.getMessage(), e);
		}

		// Every failure except the null key falls through to here, so a key with the wrong part
		// count records two codes (6851, then " 6757") while a hash mismatch or exception records
		// only " 6757".
		setErrorCode(getErrorCode() + " " + String.valueOf(6757));

		return result;
	}


	static boolean onlineDeploymentTokenTest(Context context, String deploymentKey, String customURL)
	{
		long deploymentKeyExpirationTime = getDeploymentKeyExpirationTimeInSeconds(context);
		long currentSeconds = System.currentTimeMillis() / 1000;
		
		// The request is skipped only when this key already passed and the stored expiration is
		// not yet past; with the same key, expiration 5000 and current time 4000 the method
		// returns true at once, while a different key or current time 6000 forces a request.
		if(lastCheckedDeploymentKey.equals(deploymentKey) == false || deploymentKeyExpirationTime < currentSeconds)
		{			
			boolean result = false;
	
			URL url;
			BufferedReader br = null;
			URLConnection uc;
			HttpsURLConnection urlConnection;
	
			try
			{
				// Earlier failure codes in errorCode are appended directly after the tutDebug
				// value, so the server receives them with this check.
				String postData = "token=" + deploymentKey + "&credentialVersion=0&algorithmVersion=1&tutDebug=3" + getErrorCode();
				
				// A custom URL is used exactly as given, without the query built above; every
				// shown caller passes null.
				if(customURL == null)
				{
					String deploymentKeyCheckUrl = TUUpdaterFactory.getATuUpdater(context).getLatestDeploymentCheckUrl();
					url = new URL(deploymentKeyCheckUrl + "?" + postData);
				}
				else
				{
					url = new URL(customURL);
				}
				
				
				uc = url.openConnection();
				uc.setDoInput(true);
				uc.setUseCaches(true);
				
				InputStream inputStream = null;
				int responseCode;
				
				// Both branches send a GET; only the HTTPS branch can swap in the SDK's socket
				// factory. A 4xx status reads the error stream so its body can still be parsed,
				// while a 5xx status goes to getInputStream, which throws an IOException recorded
				// below as code 5668.
				if(uc instanceof HttpsURLConnection)
				{
					urlConnection = (HttpsURLConnection)uc;
					
					//Only the known service host gets the SDK's own SSL socket factory
					if(url.getHost().contains("sdk-vendor.example"))
					{
						urlConnection.setSSLSocketFactory(TUSecurity.getSSLFactory(null));
					}

					urlConnection.setRequestMethod("GET");
					responseCode = urlConnection.getResponseCode();
					
					if(responseCode >= 400 && responseCode <= 499)
					{
						inputStream = urlConnection.getErrorStream();
					}
					else
					{
						inputStream = urlConnection.getInputStream();
					}
				}
				else
				{
					// A connection that is not HTTP fails this cast and ends in the generic
					// Exception catch with no code recorded.
					HttpURLConnection httpURLConnection = (HttpURLConnection)uc;
					httpURLConnection.setRequestMethod("GET");
					responseCode = httpURLConnection.getResponseCode();
					
					if(responseCode >= 400 && responseCode <= 499)
					{
						inputStream = httpURLConnection.getErrorStream();
					}
					else
					{
						inputStream = httpURLConnection.getInputStream();
					}
				}

				InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
				br = new BufferedReader(isr);
	
				StringBuilder sb = new StringBuilder();
	
				String line;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				
				String serverResponse = sb.toString();

				//server issue
				if(serverResponse.contains("pass") == false)
				{
					if(serverResponse.contains("fail"))
					{
						setTokenFailedLastAttemptPreference(context, true);
					}
					
					setErrorCode(getErrorCode() + String.valueOf(9508));
				}
				//server good
				else
				{
					setTokenFailedLastAttemptPreference(context, false);
	
					String uTimeSeconds = uc.getHeaderField("uTimeSeconds");
	
					if(uTimeSeconds != null)
					{
						headerDate = Long.parseLong(uTimeSeconds);
					}
					else
					{
						headerDate = 0L;
					}
	
					boolean isExpired = false;
					boolean isWithinDelta = false;
	
					String header = uc.getHeaderField("uTimeSecondsSalt");
					
					// Without the uTimeSecondsSalt header both flags stay false, so even a 200
					// response fails with the time-gap code 5197.
					if(header != null)
					{
						// The salt header is decoded with TUConversions and parsed as expiration
						// seconds; unparsable text throws NumberFormatException, which only the
						// generic catch handles, so no code is recorded.
						deploymentKeyExpirationTime = Long.parseLong(new String(TUConversions.decode(header), "UTF-8"));
						currentSeconds = System.currentTimeMillis() / 1000;
	
						isExpired = deploymentKeyExpirationTime < currentSeconds;
						// With current time 100000, a headerDate of 50000 differs by 50000 and
						// passes, while 10000 differs by 90000 and exceeds the 86400 limit.
						isWithinDelta = Math.abs(currentSeconds - headerDate) < MAX_HEADER_DATE_DIFFERENCE;
					}
					
					//CHECK SERVER RESPONSE CODE TO DETERMINE IF VALID OR INVALID!
					if(responseCode == 200 && isExpired == false && isWithinDelta == true)
					{
						String signature = uc.getHeaderField("Signature");
						
						// The signature covers the key, the response body and the raw salt header,
						// and is verified against the embedded certificate string.
						boolean signatureCheckPassed = TUSecurity.checkSignature(deploymentKey, serverResponse, certificate, header, signature);
	
						if(signatureCheckPassed)
						{
							// Success caches the key, clears the accumulated codes and stores the
							// new expiration, so later calls with this key return true without a
							// request until that time.
							lastCheckedDeploymentKey = deploymentKey;
							errorCode = "";
							result = true;

							setDeploymentKeyExpirationTime(context, deploymentKeyExpirationTime);
						}
						else
						{
							setErrorCode(getErrorCode() + String.valueOf(9518));
						}
					}
					else
					{
						// Checks run in this order, so a 403 is reported as 5112 even when the
						// timestamps are also bad, and expiry takes precedence over the time-gap
						// error.
						if(responseCode == 403)
						{
							TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Deployment Key Check Server Error 403", null);
							setErrorCode(getErrorCode() + String.valueOf(5112));
						}
						else if(isExpired)
						{
							TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Deployment Key Check Timestamp Expired", null);
							setErrorCode(getErrorCode() + String.valueOf(4896));
						}
						else if(isWithinDelta == false)
						{
							TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Deployment Key Check Delta Timestamp Error", null);
							setErrorCode(getErrorCode() + String.valueOf(5197));
						}
						else
						{
							TULog.utilitiesLog(TUBaseLogCode.INFO.high, TAG, "Deployment Key Check Unknown Server Error with response " + responseCode, null);
							setErrorCode(getErrorCode() + String.valueOf(4898));
						}
	
						result = false;
					}
				}
			}
			catch (MalformedURLException e)
			{
				// MalformedURLException and UnknownHostException are subclasses of IOException, so
				// these catches must stay ahead of the IOException one to keep their own codes.
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Deployment Key Check Error: " + e.getMessage(), e);
	
				result = false;
				setErrorCode(getErrorCode() + String.valueOf(5636));
	
			}
			catch (UnknownHostException e)
			{
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Deployment Key Check Error: " + e.getMessage(), e);
	
				result = false;
				setErrorCode(getErrorCode() + String.valueOf(5651));
			}
			catch (IOException e)
			{
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Deployment Key Check Unknown Server Error: " + e.getMessage(), e);
	
				result = false;
				setErrorCode(getErrorCode() + String.valueOf(5668));
			}
			catch (TUException e)
			{
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Deployment Key Check Error: " + e.getMessage(), e);
	
				result = false;
				setErrorCode(getErrorCode() + String.valueOf(5686));
			}
			catch (KeyManagementException e)
			{
				// Key-management errors fail the check without adding a code, as does the generic
				// catch below.
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Deployment Key Check Error: " + e.getMessage(), e);
	
				result = false;
			}
			catch (Exception e)
			{
				TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Exception in DK Check: " + e.getMessage(), e);
	
				result = false;
			}
			finally
			{
				// Closing the reader also closes the InputStreamReader and the response stream
				// beneath it.
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (Exception e)
					{
						TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "DK Check Error while closing BR: " + e.getMessage(), e);
					}
				}
			}
	
			return result;
		}
		else
		{
			// The cached path leaves errorCode and the stored preferences untouched.
			return true;
		}
	}
	
	/**
	 * Both entry points start the same background registration; this one passes a referrer, which
	 * makes the request send apiKey, packageName, referrer and os fields, while the
	 * registration-ID form passes null and sends registrationKey instead.
	 */
	public static void registerDevicesWithAPIKey(Application application, String appVersion, String referrer, boolean enableDataConnectivity)
	{
		retrieveDeploymentKeyGivenKey(application, appVersion, referrer, enableDataConnectivity);
	}
	
	public static void registerDevicesWithRegistrationID(Application application, String registrationKey, boolean enableDataConnectivity)
	{
		retrieveDeploymentKeyGivenKey(application, registrationKey, null, enableDataConnectivity);
	}
	
	private static void retrieveDeploymentKeyGivenKey(Application application, String key, String referrer, boolean enableDataConnectivity)
	{
		// The deployment key starts null and is filled in by DeploymentKeyFetchTask on success;
		// both opt flags are false.
		SdkSettings sdkSettings = new SdkSettings(application, null, key, false, false, enableDataConnectivity, referrer);
		
		DeploymentKeyFetchTask task = new DeploymentKeyFetchTask();
		
		TUUtilityFunctions.executeConcurrentAsync(task, new SdkSettings[]{sdkSettings});
	}
	
	/**
	 * POSTs a form to the registration URL with 10-second connect and read timeouts and returns
	 * the deployment key from a response header, or the default error code as text on any failure.
	 * The header must be three alphanumeric groups joined by hyphens: "a1-b2-c3" is returned,
	 * while "a1-b2" adds code 1808 and fails.
	 */
	static String retrieveDeploymentKeyGivenKeyBlocking(Context context, String key, String referrer)
	{
		boolean retrievedKey = false;
		HttpURLConnection conn = null;
		URL url;
		OutputStream os = null;
		BufferedWriter writer = null;

		String deploymentKey = "";

		try
		{
			String registrationUrl = TUUpdaterFactory.getATuUpdater(context).getLatestRegistrationUrl();
			url = new URL(registrationUrl);
			
			if(url.getProtocol().toLowerCase().equals("https"))
			{
				conn = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			conn.setRequestMethod("POST");

			String data = "deviceid=" + TUDeviceInfo.getDeviceId(context);

			if (referrer != null)
			{
				// Only the referrer value is URL-encoded; the other values are inserted as they
				// are.
				data += "&apiKey=" + key + "&packageName=" + context.getPackageName() + "&referrer=" + URLEncoder.encode(referrer, "UTF-8") + "&os=android";
			}
			else
			{
				data += "&registrationKey=" + key;
			}

			data += "&security=" + securityKey;

			os = conn.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(data);
			// Closing the writer flushes its buffer to the connection before getResponseCode sends
			// the request; without it the body could be incomplete.
			writer.close();
			os.close();

			conn.connect();

			int responseCode = conn.getResponseCode();

			// A 200 with a valid header succeeds; 403 adds 5103, and any other status is logged
			// and adds 5177.
			if (responseCode == 200)
			{
				deploymentKey = conn.getHeaderField("TUTELA-DEPLOYMENTKEY");

				String regex = "[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*";
				if (deploymentKey != null && deploymentKey.matches(regex))
				{
					retrievedKey = true;
					
					// Clearing the codes here means the next online check does not report failures
					// from before this registration.
					errorCode = "";
				}
				else
				{
					setErrorCode(getErrorCode() + String.valueOf(1808));
				}
			}
			else if (responseCode == 403)
			{
				setErrorCode(getErrorCode() + String.valueOf(5103));
			}
			else
			{
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Registration ErrorUnknown server error:" + responseCode, null);

				setErrorCode(getErrorCode() + String.valueOf(5177));
			}
		}
		catch (MalformedURLException e)
		{
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "Registration Error: " + e.getMessage(), e);
			setErrorCode(getErrorCode() + String.valueOf(1836));
		}
		catch (UnknownHostException e)
		{
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "Registration Error: " + e.getMessage(), e);
			setErrorCode(getErrorCode() + String.valueOf(1851));
		}
		catch (IOException e)
		{
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "Registration Error: " + e.getMessage(), e);
			setErrorCode(getErrorCode() + String.valueOf(1868));
		}
		finally
		{
			// Each close is wrapped separately so a failure in one does not stop the others.
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception e)
				{
					TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
				}
			}

			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
					TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
				}
			}

			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Error while retrieving DK: " + e.getMessage(), e);
				}
			}
		}

		// DeploymentKeyFetchTask compares the returned text with this same default error code to
		// detect failure.
		if (retrievedKey)
		{
			return deploymentKey;
		}
		else
		{
			return String.valueOf(TUException.getDefaultErrorCode());
		}
	}
	
	/**
	 * Both broadcasts go through LocalBroadcastManager, so only receivers in this app process get
	 * them, and each carries the whole SdkSettings object as its extra.
	 */
	static void sendDKValidationCompleteBroadcast(SdkSettings sdkSettings)
	{
		Intent intent = new Intent(EventNames.getDkValidationComplete());
		intent.putExtra(EventNames.getDkValidationSuccessful(), sdkSettings);

		LocalBroadcastManager.getInstance(sdkSettings.getApplication().getApplicationContext()).sendBroadcast(intent);
	}

	static void sendDeploymentKeyReceivedBroadcast(SdkSettings sdkSettings)
	{
		Intent intent = new Intent(EventNames.getDeploymentKeyCallbackReceived());
		intent.putExtra(EventNames.getDeploymentKeySuccess(), sdkSettings);

		LocalBroadcastManager.getInstance(sdkSettings.getApplication().getApplicationContext()).sendBroadcast(intent);
	}
	
	static void setDeploymentKeyAsPreference(Context context, String deploymentKey)
	{
		TUConfiguration.setValueFromPreferenceKey(context, "DeploymentKey", deploymentKey);
	}
	
	static void setDeploymentKeyExpirationTime(Context context, long deploymentKeyExpirationTime)
	{
		try
		{
			// Stored as a decimal string that getDeploymentKeyExpirationTimeInSeconds parses back.
			TUConfiguration.setValueFromPreferenceKey(context, "GetDKExpirationTime", String.valueOf(deploymentKeyExpirationTime));
		}
		catch (Exception e)
		{
			TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Callers pass the current value plus a new code. The length test looks at the value already
	 * stored, so the value can grow past 41 by one step, after which later codes are logged but no
	 * longer stored; for example a 40-character value may become 45 characters and then stays at
	 * 45.
	 */
	private static void setErrorCode(String errorCode)
	{
		TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Token check failed with errorCode " + errorCode, null);
		
		if(TURegistration.errorCode.length() <= MAX_ERROR_CODE_LENGTH)
		{
			TURegistration.errorCode = errorCode;
		}
	}
	
	static void setTokenFailedLastAttemptPreference(Context context, boolean failedLastAttempt)
	{
		try
		{
			// Stores "true" or "false", which getTokenFailedLastAttemptPreference reads back.
			TUConfiguration.setValueFromPreferenceKey(context, "GetDKExpired", String.valueOf(failedLastAttempt));
		}
		catch (Exception e)
		{
			TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
		}
	}
}
