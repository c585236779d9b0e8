package com.pritavex.utilities.connection;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.TU_PhoneStateListener;
import com.pritavex.utilities.dsc.TUUpdaterFactory;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class TUConnectionInformation {

	private static final int SIGNAL_MAX_VALUE = 268435455;

	private static final String TAG = "TUConnectionInformation";

	private static String publicIpAddress = "0.0.0.0";
	private static boolean checkIP = false;

	static void broadcastPublicIpAddress(Context context, boolean hasChanged, int populatorRequestId) {
		// A null context sends nothing. The broadcast is local to this app.
		if (context != null) {
			Intent i = new Intent();
			i.setAction(EventNames.getPublicIpAddress());
			i.putExtra(EventNames.getPublicIpAddressExtra(), hasChanged);
			i.putExtra(EventNames.getPopulatorRequestId(), populatorRequestId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}

	/**
	 * Returns the Base Station Identity Code of the device. This works only if
	 * it is enabled and registered on a GSM network
	 *
	 * @param context Context from which this method is called
	 */
	public static int getBSIC(Context context) {
		int BSIC = TUException.getDefaultTestNotPerformedCode();

		// Below API 24 the result is test-not-performed. A missing location permission gives the
		// error code, unlike getRfcn.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (!TUUtilityFunctions.checkLocationPermissionAvailability(context)) {
				return TUException.getDefaultErrorCode();
			}

			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (cellInfoList != null && cellInfoList.size() > 0) {
				// There is no break, so if several registered GSM cells are listed, the last one
				// supplies the BSIC.
				for (CellInfo cellInfo : cellInfoList) {
					if (cellInfo instanceof CellInfoGsm) {
						if (cellInfo.isRegistered()) {
							BSIC = ((CellInfoGsm) cellInfo).getCellIdentity().getBsic();
						}
					}
				}
			}
		}
		return BSIC;
	}

	/**
	 * private method to get CellLocation, CID
	 */
	private static int getCIDFromCellLocation(TelephonyManager telephonyManager) {
		CellLocation cell = telephonyManager.getCellLocation();

		// Any CellLocation that is neither GSM nor CDMA yields the error code. For CDMA the base
		// station ID fills the CID slot.
		int CID = TUException.getDefaultErrorCode();

		if (cell == null) {
			return TUException.getDefaultErrorCode();
		} else if (cell instanceof GsmCellLocation) {
			CID = ((GsmCellLocation) cell).getCid();
		} else if (cell instanceof CdmaCellLocation) {
			CID = ((CdmaCellLocation) cell).getBaseStationId();
		}

		return CID;
	}

	/**
	 * Invokes the named getter through reflection on the LTE signal if given,
	 * otherwise on the signal strength.
	 */
	private static int getCellSignal(SignalStrength signalStrength, CellSignalStrengthLte lteSignal, String methodName) {
		try {
			int value;
			Method[] allmethods;
			// A non-null LTE signal takes precedence, and the SignalStrength argument is then
			// ignored. Only when both are null does the method return before reflecting.
			if (lteSignal == null) {
				if (signalStrength == null) {
					return TUException.getDefaultErrorCode();
				}
				allmethods = SignalStrength.class.getMethods();
			} else {
				allmethods = CellSignalStrengthLte.class.getMethods();
			}
			// The first public method with a matching name is invoked with no arguments. A name
			// that matches nothing falls through to the error code, and so does a method that
			// needs arguments, through IllegalArgumentException.
			for (final Method method : allmethods) {
				if (method.getName().equals(methodName)) {
					if (lteSignal == null) {
						value = (Integer) method.invoke(signalStrength);
					} else {
						value = (Integer) method.invoke(lteSignal);
					}
					// Both Integer.MAX_VALUE and SIGNAL_MAX_VALUE are treated as "no reading" and
					// reported as the error code, never as a real signal value.
					if (value == Integer.MAX_VALUE) {
						return TUException.getDefaultErrorCode();
					} else if (value == SIGNAL_MAX_VALUE) {
						return TUException.getDefaultErrorCode();
					} else {
						return value;
					}
				}
			}
		} catch (final SecurityException e1) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Get Cell Signal failed1: " + e1.getMessage(), e1);
		} catch (final IllegalArgumentException e2) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Get Cell Signal failed2: " + e2.getMessage(), e2);
		} catch (final IllegalAccessException e3) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Get Cell Signal failed3: " + e3.getMessage(), e3);
		} catch (final InvocationTargetException e4) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Get Cell Signal failed4: " + e4.getMessage(), e4);
		}
		return TUException.getDefaultErrorCode();
	}

	/**
	 * Get the network subtype of the active mobile data connection. Returns
	 * the default error code if the device is connected to wifi or is not
	 * connected to mobile data.
	 *
	 * @param context Application or activity context
	 */
	public static int getCellularConnectionType(Context context) {
		int toReturn = TUException.getDefaultErrorCode();

		// Wifi takes precedence. The subtype is returned only when the active network is
		// TYPE_MOBILE and not wifi.
		if (!isOnWifi(context) && isOnMobile(context)) {
			final ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			toReturn = activeNetwork.getSubtype();
		}
		return toReturn;
	}

	/**
	 * When called it obtains the information regarding the connection being
	 * used. E.g. this method will return if the device is connected to Mobile
	 * data, Wifi, Mobile data roaming, Wif roaming, etc.
	 *
	 *
	 * @param context Application or activity context
	 */
	public static TUConnectivityState getConnectivityState(Context context) {

		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork;
		try {
			activeNetwork = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return TUConnectivityState.None;
		}

		TUConnectivityState toReturn;
		if (activeNetwork == null) {
			toReturn = TUConnectivityState.None;
		} else {
			final boolean isRoaming = activeNetwork.isRoaming();
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_MOBILE_MMS:
				toReturn = !isRoaming ? TUConnectivityState.Mobile : TUConnectivityState.MobileRoaming;
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				toReturn = !isRoaming ? TUConnectivityState.Mobile : TUConnectivityState.MobileRoaming;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				toReturn = !isRoaming ? TUConnectivityState.Mobile : TUConnectivityState.MobileRoaming;
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				toReturn = !isRoaming ? TUConnectivityState.Mobile : TUConnectivityState.MobileRoaming;
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				toReturn = !isRoaming ? TUConnectivityState.Mobile : TUConnectivityState.MobileRoaming;
				break;
			case ConnectivityManager.TYPE_WIFI:
				toReturn = !isRoaming ? TUConnectivityState.Wifi : TUConnectivityState.WifiRoaming;
				break;
			// WiMAX is reported as Wifi here, while isOnWifi counts only TYPE_WIFI.
			case ConnectivityManager.TYPE_WIMAX:
				toReturn = !isRoaming ? TUConnectivityState.Wifi : TUConnectivityState.WifiRoaming;
				break;
			// Ethernet maps to Unknown. Unlisted types map to None, so None means both "no active
			// network" and "unrecognised type".
			case ConnectivityManager.TYPE_ETHERNET:
				toReturn = TUConnectivityState.Unknown;
				break;
			default:
				toReturn = TUConnectivityState.None;
				break;
			}
		}
		return toReturn;

	}

	public static int getCurrentConnectedWifiFrequency(Context context, WifiManager wifiManager) {
		int Frequency = TUException.getDefaultErrorCode();

		if (wifiManager == null) {
			return TUException.getDefaultErrorCode();
		}
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo == null) {
			return TUException.getDefaultErrorCode();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// The frequency comes from WifiInfo and is in MHz. A non-positive frequency is
			// reported as the error code.
			if (wifiInfo.getFrequency() > 0) {
				Frequency = wifiInfo.getFrequency();
			}
		} else {
			// below API level 21 the frequency is looked up in the wifi scan
			// results, which requires the location permission

			if (!TUUtilityFunctions.checkLocationPermissionAvailability(context)
					|| !TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
				return TUException.getDefaultErrorCode();
			}

			List<ScanResult> scanResults = wifiManager.getScanResults();

			String currentConnectedWifi = wifiInfo.getBSSID();
			if (scanResults == null || scanResults.size() == 0 || currentConnectedWifi == null) {
				return TUException.getDefaultErrorCode();
			}

			// The connected access point is matched by BSSID. The first match with a positive
			// frequency wins.
			for (int i = 0; i < scanResults.size(); i++) {
				if (currentConnectedWifi.equals(scanResults.get(i).BSSID)) {
					if (scanResults.get(i).frequency > 0) {
						Frequency = scanResults.get(i).frequency;
						break;
					}
				}
			}
		}
		return Frequency;
	}

	/**
	 * Get the current mcc mnc of the phone connected
	 * 
	 * @param context Application or activity context
	 * @return first value is the mcc and second value is the mnc
	 */
	public static int[] getCurrentMCCandMNC(Context context) {
		final int[] toReturn = { TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode() };

		final TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		boolean permissionGot = TUUtilityFunctions.checkLocationPermissionAvailability(context);

		if (permissionGot) {
			List<CellInfo> cellInfoList = telManager.getAllCellInfo();
			if (cellInfoList != null && cellInfoList.size() > 0) {
				// The first registered cell in list order wins, whatever its technology. For CDMA
				// the MCC is reported as test-not-performed and the system ID stands in the MNC
				// slot.
				for (CellInfo cellInfo : cellInfoList) {
					if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
						toReturn[0] = ((CellInfoLte) cellInfo).getCellIdentity().getMcc();
						toReturn[1] = ((CellInfoLte) cellInfo).getCellIdentity().getMnc();
						break;
					} else if (cellInfo instanceof CellInfoGsm && cellInfo.isRegistered()) {
						toReturn[0] = ((CellInfoGsm) cellInfo).getCellIdentity().getMcc();
						toReturn[1] = ((CellInfoGsm) cellInfo).getCellIdentity().getMnc();
						break;
					} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo instanceof CellInfoWcdma
							&& cellInfo.isRegistered()) {
						toReturn[0] = ((CellInfoWcdma) cellInfo).getCellIdentity().getMcc();
						toReturn[1] = ((CellInfoWcdma) cellInfo).getCellIdentity().getMnc();
						break;
					} else if (cellInfo instanceof CellInfoCdma && cellInfo.isRegistered()) {
						toReturn[0] = TUException.getDefaultTestNotPerformedCode();
						toReturn[1] = ((CellInfoCdma) cellInfo).getCellIdentity().getSystemId();
						break;
					}
				}
			}
		}
		toReturn[0] = TUUtilityFunctions.normalizeIfError(toReturn[0]);
		toReturn[1] = TUUtilityFunctions.normalizeIfError(toReturn[1]);
		// The operator-string fallback runs when either half is still the error code after
		// normalisation. It may overwrite both values taken from the cell list.
		if (toReturn[0] == TUException.getDefaultErrorCode() || toReturn[1] == TUException.getDefaultErrorCode()) {
			try {
				String network = telManager.getNetworkOperator();
				int phoneType = telManager.getPhoneType();

				if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
					// GSM
					if (network == null || network.length() < 3) {
						return toReturn;
					}
					// The first three digits are the MCC and the rest the MNC. For example,
					// "310260" gives 310 and 260, and "31004" gives 310 and 4, so leading zeros
					// are lost. A string of exactly three characters makes parseInt("") throw,
					// which the catch below turns into two error codes.
					toReturn[0] = Integer.parseInt(network.substring(0, 3));
					toReturn[1] = Integer.parseInt(network.substring(3));
				} else if (permissionGot) { // require the permission to
											// retrieve the location
					// CDMA
					final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telManager
							.getCellLocation();
					toReturn[0] = TUException.getDefaultTestNotPerformedCode();
					// CDMA has no MCC; the system ID is returned in place of
					// the MNC
					if (cdmaCellLocation != null) {
						toReturn[1] = cdmaCellLocation.getSystemId();
					}
				}

			} catch (final Exception e) {
				TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
						"Get network MCCMNC exception: " + e.getMessage(), e);
				toReturn[0] = TUException.getDefaultErrorCode();
				toReturn[1] = TUException.getDefaultErrorCode();
			}
		}
		toReturn[0] = TUUtilityFunctions.normalizeIfError(toReturn[0]);
		toReturn[1] = TUUtilityFunctions.normalizeIfError(toReturn[1]);
		return toReturn;
	}

	/**
	 * Gets the Current service provider - note that the current service
	 * provider and the SIM service provider may differ
	 *
	 * @param context Application or activity context
	 */
	public static String getCurrentServiceProvider(Context context) {

		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// This is the registered network's name, which can differ from the SIM provider's name.
		return tm.getNetworkOperatorName();
	}

	/**
	 * Gets the BSSID (e.g. MAC address) of the device connection. If the device
	 * is on a mobile connection this method returns the default error code as
	 * a string.
	 *
	 * @param context Application or activity context
	 */
	public static String getDeviceBssid(Context context) {
		String BSSID = String.valueOf(TUException.getDefaultErrorCode());
		try {
			if (isOnWifi(context)) {
				final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm == null) {
					return BSSID;
				}
				if (TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
					final WifiInfo wifiInfo = wm.getConnectionInfo();
					if (wifiInfo == null) {
						return BSSID;
					}
					BSSID = wifiInfo.getBSSID();
				}
			}
			// A null BSSID becomes an empty string, so callers never receive null. Off wifi, or
			// without the permission, the result is the error code as text.
			if (BSSID == null) {
				BSSID = "";
			}
		} catch (final Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
					"Exception during obtaining BSSID: " + e.getMessage(), e);
		}
		return BSSID;
	}

	/**
	 * Get the current cell ID to which the device is registered. It will get
	 * the CI (LTE), Basestation ID (CDMA), or CID (GSM/WCDMA). Returns the
	 * default error code if it could not be obtained.
	 *
	 * @param context Application or activity context
	 */
	public static int getDeviceCellId(Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		int CellID = TUException.getDefaultErrorCode();

		if (!TUUtilityFunctions.checkLocationPermissionAvailability(context)) {
			return TUException.getDefaultErrorCode();
		}

		CellID = getCIDFromCellLocation(telephonyManager);
		// Values from the legacy cell location that normalise to the error code trigger a scan of
		// registered cells. Each cell-type branch retries the legacy location if its own value is
		// invalid. A null or empty list leaves the error code.
		if (TUUtilityFunctions.normalizeIfError(CellID) == TUException.getDefaultErrorCode()) {
			CellID = TUException.getDefaultErrorCode();
			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (cellInfoList != null && cellInfoList.size() > 0) {
				for (CellInfo cellInfo : cellInfoList) {
					if (cellInfo instanceof CellInfoGsm && cellInfo.isRegistered()) {
						CellID = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
						if (TUUtilityFunctions.normalizeIfError(CellID) == TUException.getDefaultErrorCode()) {
							CellID = getCIDFromCellLocation(telephonyManager);
						}
						break;
					} else if (cellInfo instanceof CellInfoCdma && cellInfo.isRegistered()) {
						CellID = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
						if (TUUtilityFunctions.normalizeIfError(CellID) == TUException.getDefaultErrorCode()) {
							CellID = getCIDFromCellLocation(telephonyManager);
						}
						break;
					} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo instanceof CellInfoWcdma
							&& cellInfo.isRegistered()) {
						CellID = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
						if (TUUtilityFunctions.normalizeIfError(CellID) == TUException.getDefaultErrorCode()) {
							CellID = getCIDFromCellLocation(telephonyManager);
						}
						break;
					} else if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
						CellID = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
						if (TUUtilityFunctions.normalizeIfError(CellID) == TUException.getDefaultErrorCode()) {
							CellID = getCIDFromCellLocation(telephonyManager);
						}
						break;
					}
				}
				return TUUtilityFunctions.normalizeIfError(CellID);
			}
		}
		return CellID;
	}

	/**
	 * Get the current location area code. Will get the appropriate LAC from GSM
	 * or CDMA. Returns the default error code if it could not be obtained.
	 *
	 * @param context Application or activity context
	 */
	public static int getDeviceLac(Context context) {
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int deviceLAC = TUException.getDefaultErrorCode();

		if (!TUUtilityFunctions.checkLocationPermissionAvailability(context)) {
			return TUException.getDefaultErrorCode();
		}

		deviceLAC = getLACFromCellLocation(telephonyManager);
		// The same order applies as in getDeviceCellId. The LTE branch supplies the TAC and the
		// CDMA branch the network ID in place of the LAC.
		if (TUUtilityFunctions.normalizeIfError(deviceLAC) == TUException.getDefaultErrorCode()) {
			deviceLAC = TUException.getDefaultErrorCode();
			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (cellInfoList != null && cellInfoList.size() > 0) {
				for (CellInfo cellInfo : cellInfoList) {
					if (cellInfo instanceof CellInfoGsm && cellInfo.isRegistered()) {
						deviceLAC = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
						if (TUUtilityFunctions.normalizeIfError(deviceLAC) == TUException.getDefaultErrorCode()) {
							deviceLAC = getLACFromCellLocation(telephonyManager);
						}
						break;
					} else if (cellInfo instanceof CellInfoCdma && cellInfo.isRegistered()) {
						deviceLAC = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
						if (TUUtilityFunctions.normalizeIfError(deviceLAC) == TUException.getDefaultErrorCode()) {
							deviceLAC = getLACFromCellLocation(telephonyManager);
						}
						break;
					} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo instanceof CellInfoWcdma
							&& cellInfo.isRegistered()) {
						deviceLAC = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
						if (TUUtilityFunctions.normalizeIfError(deviceLAC) == TUException.getDefaultErrorCode()) {
							deviceLAC = getLACFromCellLocation(telephonyManager);
						}
						break;
					} else if (cellInfo instanceof CellInfoLte && cellInfo.isRegistered()) {
						deviceLAC = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
						if (TUUtilityFunctions.normalizeIfError(deviceLAC) == TUException.getDefaultErrorCode()) {
							deviceLAC = getLACFromCellLocation(telephonyManager);
						}
						break;
					}
				}
				return TUUtilityFunctions.normalizeIfError(deviceLAC);
			}
		}
		return deviceLAC;
	}

	/**
	 * Returns the current RSSI of the device. If for example there is no
	 * network or if an exception occurs when trying to measure RSSI this method
	 * will return the default error code.
	 *
	 * @param context Application or activity context
	 */
	public static int getDeviceRssi(Context context) {
		int rssi = TUException.getDefaultErrorCode();
		try {
			if (isOnWifi(context)) {
				final WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
					rssi = wm.getConnectionInfo().getRssi();
					// A wifi RSSI of -127 or below is taken as no reading. A null WifiManager or
					// WifiInfo throws, and the catch then returns the error code.
					if (rssi <= -127) {
						return TUException.getDefaultErrorCode();
					}
				}
				return rssi;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				SignalStrength tempStrength = TU_PhoneStateListener.getCellularSignalStrength();

				if (hasLTE(context)) {
					// RSSI is not derived here on LTE
					return rssi;
				} else {
					final TUConnectionTechnology technology = getMobileTechnology(context);
					// If fails and is CDMA, use DBM CDMA/EVDO to fill RSSI
					final TelephonyManager tel = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					List<CellInfo> cellInfoList = null;

					if (TUUtilityFunctions.checkLocationPermissionAvailability(context)) {
						cellInfoList = tel.getAllCellInfo();
					}
					if (cellInfoList != null) {
						for (int i = 0; i < cellInfoList.size(); i++) {

							CellInfo cellInfo = cellInfoList.get(i);
							// Only the first entry is read whether or not it is registered. Later
							// entries are read only if registered. The loop stops at the first
							// registered cell, so an unregistered first entry is kept only when no
							// registered cell follows.
							if (i != 0 && !cellInfo.isRegistered()) {
								continue;
							}
							if (cellInfo instanceof CellInfoGsm) {
								rssi = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
							} else if (cellInfo instanceof CellInfoCdma) {
								CellSignalStrengthCdma css = ((CellInfoCdma) cellInfo)
										.getCellSignalStrength();

								if (technology == TUConnectionTechnology.CDMA) {
									rssi = css.getCdmaDbm();
								} else if (technology == TUConnectionTechnology.EVDO0
										|| technology == TUConnectionTechnology.EVDOA
										|| technology == TUConnectionTechnology.EVDOB) {
									rssi = css.getEvdoDbm();
								} else {
									rssi = css.getDbm();
								}

								// A zero technology-specific dBm is treated as missing and
								// replaced by the generic dBm.
								if (rssi == 0) {
									rssi = css.getDbm();
								}
							} else {
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo instanceof CellInfoWcdma) {
									CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfo;
									CellSignalStrengthWcdma cellSignalStrengthWcdma = cellinfowcdma
											.getCellSignalStrength();
									rssi = cellSignalStrengthWcdma.getDbm();
									// A WCDMA dBm of -113 or lower is treated as unusable and
									// replaced by the ASU-derived GSM value.
									if (rssi <= -113) {
										rssi = getGSMNetworkRSSI(tempStrength);
									}
								} else if (cellInfo instanceof CellInfoLte) {
									// This uses the same derivation as getSignalInfoAsBundle. For
									// example, RSRP -100 and RSRQ -10 give -100 + 17 + 10 = -73.
									// If either reflective read gives the error code, RSSI is the
									// error code too.
									final int rsrp = getCellSignal(tempStrength, null, "getLteRsrp");
									final int rsrq = getCellSignal(tempStrength, null, "getLteRsrq");
									rssi = (rsrp == TUException.getDefaultErrorCode() || rsrq == TUException.getDefaultErrorCode())
											? TUException.getDefaultErrorCode() : rsrp + 17 - rsrq;
								} else {
									if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
										rssi = getGSMNetworkRSSI(tempStrength);
									} else {
										// On any API level other than 17 an unrecognised cell type
										// aborts the read. The catch then returns whatever RSSI
										// was set before.
										throw new Exception(
												"Unknown type of cell signal! tech:"
														+ getMobileTechnology(context).name());
									}
								}
							}
							if (cellInfo.isRegistered()) {
								break;
							}
						}
					}

					// This fallback uses the cached SignalStrength only if the cell list produced
					// nothing. For non-GSM it keeps the lower of the CDMA and EVDO dBm readings.
					if (rssi == TUException.getDefaultErrorCode()) {
						if (tempStrength != null) {
							if (technology == TUConnectionTechnology.CDMA) {
								rssi = getCellSignal(tempStrength, null, "getCdmaDbm");
							} else if (technology == TUConnectionTechnology.EVDO0
									|| technology == TUConnectionTechnology.EVDOA
									|| technology == TUConnectionTechnology.EVDOB) {
								rssi = getCellSignal(tempStrength, null, "getEvdoDbm");
							} else {
								if (tempStrength.isGsm()) {
									rssi = getGSMNetworkRSSI(tempStrength);
								} else {
									rssi = tempStrength.getCdmaDbm();
									final int rssi2 = tempStrength.getEvdoDbm();
									if (rssi >= rssi2) {
										rssi = rssi2;
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
					"Error to retrieve RSSI: " + e.getMessage(), e);
			return rssi;
		}
		// Signal readings in dBm are negative, so zero or a positive result is reported as the
		// error code. The exception path above returns before this check.
		if (rssi >= 0) {
			rssi = TUException.getDefaultErrorCode();
		}
		return rssi;
	}

	/**
	 * Gets the SSID (e.g. network name) of the device connection. If the device
	 * is on a mobile connection this method returns an empty string.
	 *
	 * @param context Application or activity context
	 */
	public static String getDeviceSsid(Context context) {
		String SSID = "";

		if (isOnWifi(context)) {

			final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String networkSsid;
			if (TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
				if (wm == null) {
					return SSID;
				} else {
					final WifiInfo wifiInfo = wm.getConnectionInfo();
					if (wifiInfo == null) {
						return SSID;
					}
					networkSsid = wifiInfo.getSSID();
					// The system wraps UTF-8 SSIDs in double quotes, and these are stripped. For
					// example, "\"Home\"" becomes Home.
					if (networkSsid.startsWith("\"")) {
						networkSsid = networkSsid.substring(1, networkSsid.length() - 1);
					}
				}
				SSID = networkSsid;
			}
		}
		return SSID;
	}

	private static int getGSMNetworkRSSI(SignalStrength tempStrength) {
		int rssi = TUException.getDefaultErrorCode();
		if (tempStrength != null && tempStrength.getGsmSignalStrength() != 99
				&& tempStrength.isGsm()) {
			// This converts the GSM ASU reading to dBm as 2 * ASU - 113. For example, ASU 15 gives
			// -83 dBm. ASU 99 is excluded above because the conversion must not apply to it.
			rssi = (tempStrength.getGsmSignalStrength() * 2) - 113;
		}
		return rssi;
	}

	private static int getLACFromCellLocation(TelephonyManager telephonyManager) {
		int lac = TUException.getDefaultErrorCode();
		final CellLocation cell = telephonyManager.getCellLocation();

		if (cell == null) {
			return TUException.getDefaultErrorCode();
		} else if (cell instanceof GsmCellLocation) {
			lac = ((GsmCellLocation) cell).getLac();
		} else if (cell instanceof CdmaCellLocation) {
			lac = ((CdmaCellLocation) cell).getNetworkId();
		}

		return lac;

	}

	protected static CellIdentityLte getLTEIdentity(Context context) {
		CellIdentityLte info = null;
		try {
			boolean hasLocationPermission = TUUtilityFunctions
					.checkLocationPermissionAvailability(context);
			// The result is null off LTE, without location permission, when no registered LTE cell
			// is listed, or on any exception.
			if (hasLTE(context) && hasLocationPermission) {
				// the LTE cell identity is read from the registered CellInfoLte
				// returned by getAllCellInfo()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					final TelephonyManager tel = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tel == null) {
						return null;
					}

					if (tel.getAllCellInfo() != null) {
						for (CellInfo cellinfo : tel.getAllCellInfo()) {

							if (cellinfo instanceof CellInfoLte) {
								if (cellinfo.isRegistered()) {
									CellInfoLte cellinfolte = (CellInfoLte) cellinfo;
									info = cellinfolte.getCellIdentity();
									break;
								}

							}

						}
					}
				}
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
					"Error retrieve LTE cell identity: " + e.getMessage(), e);
		}

		return info;
	}

	private static CellSignalStrengthLte getLTESignal(Context context) {
		CellSignalStrengthLte info = null;
		try {
			boolean hasLocationPermission = TUUtilityFunctions
					.checkLocationPermissionAvailability(context);
			// The result is null under the same conditions as getLTEIdentity. Only the first
			// registered LTE cell is used.
			if (hasLTE(context) && hasLocationPermission) {
				// the LTE signal strength is read from the registered
				// CellInfoLte returned by getAllCellInfo()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					final TelephonyManager tel = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tel == null) {
						return null;
					}

					if (tel.getAllCellInfo() != null) {
						for (CellInfo cellinfo : tel.getAllCellInfo()) {
							if (cellinfo instanceof CellInfoLte) {
								if (cellinfo.isRegistered()) {
									CellInfoLte cellinfolte = (CellInfoLte) cellinfo;
									info = cellinfolte.getCellSignalStrength();
									break;
								}
							}

						}
					}
				}
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
					"Error retrieve LTE signal: " + e.getMessage(), e);
		}
		return info;
	}

	/**
	 * Returns the mobile technology employed at that time as a
	 * TUConnectionTechnology; UNKNOWN if the network type is not mapped.
	 *
	 * @param context Application or activity context
	 */
	public static TUConnectionTechnology getMobileTechnology(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return TUConnectionTechnology.XRTT;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return TUConnectionTechnology.CDMA;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return TUConnectionTechnology.EDGE;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return TUConnectionTechnology.EVDO0;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return TUConnectionTechnology.EVDOA;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return TUConnectionTechnology.GPRS;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return TUConnectionTechnology.HSDPA;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return TUConnectionTechnology.HSPA;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return TUConnectionTechnology.HSUPA;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return TUConnectionTechnology.UMTS;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return TUConnectionTechnology.EHRPD;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return TUConnectionTechnology.EVDOB;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return TUConnectionTechnology.HSPAP;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return TUConnectionTechnology.IDEN;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return TUConnectionTechnology.LTE;

		default:
			// GSM, IWLAN and TD-SCDMA are looked up only on API 25 and above. On older levels such
			// values fall through to UNKNOWN.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				switch (tm.getNetworkType()) {

				case TelephonyManager.NETWORK_TYPE_GSM:
					return TUConnectionTechnology.GSM;
				case TelephonyManager.NETWORK_TYPE_IWLAN:
					return TUConnectionTechnology.IWLAN;
				case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
					return TUConnectionTechnology.TD_SCDMA;
				}
			}
			return TUConnectionTechnology.UNKNOWN;

		}
	}

	/**
	 * Retrieves the PCI of the registered LTE cell, only in LTE technological
	 * context. The default test-not-performed code will be returned on every
	 * other context.
	 *
	 * @param context Application or activity context
	 */
	public static int getPCI(Context context) {
		int PCI = 0;

		if (hasLTE(context)) {
			final CellIdentityLte cellLte = getLTEIdentity(context);
			if (cellLte == null) {
				PCI = TUException.getDefaultErrorCode();
			} else {
				// On LTE, a missing registered LTE identity gives the error code. Off LTE the
				// result is test-not-performed, and the initial 0 is never returned.
				PCI = cellLte.getPci();
			}
		} else {
			PCI = TUException.getDefaultTestNotPerformedCode();
		}
		return PCI;
	}

	/**
	 * @return the publicIpAddress
	 */
	public static String getPublicIpAddress() {
		return publicIpAddress;
	}

	/**
	 * Get the ARFCN, UARFCN or EARFCN of the registered cell. Returns the
	 * default test-not-performed code if it is not available, or the default
	 * error code if the reported value is invalid.
	 *
	 * @param context Application or activity context
	 */
	public static int getRfcn(Context context) {
		int rfcn = TUException.getDefaultTestNotPerformedCode();

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// A missing permission gives test-not-performed here, not the error code as in
			// getBSIC.
			if (!TUUtilityFunctions.checkLocationPermissionAvailability(context)) {
				return TUException.getDefaultTestNotPerformedCode();
			}

			rfcn = TUException.getDefaultTestNotPerformedCode();
			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (cellInfoList != null && cellInfoList.size() > 0) {
				for (CellInfo cellInfo : cellInfoList) {

					if (cellInfo instanceof CellInfoGsm) {
						if (cellInfo.isRegistered()) {
							rfcn = ((CellInfoGsm) cellInfo).getCellIdentity().getArfcn();
							break;
						}
					} else if (cellInfo instanceof CellInfoCdma) {
						if (cellInfo.isRegistered()) {
							// CDMA has no channel number read here, so a registered CDMA cell
							// yields test-not-performed.
							rfcn = TUException.getDefaultTestNotPerformedCode();
							break;
						}
					} else if (cellInfo instanceof CellInfoWcdma) {
						if (cellInfo.isRegistered()) {
							rfcn = ((CellInfoWcdma) cellInfo).getCellIdentity().getUarfcn();
							break;
						}
					} else if (cellInfo instanceof CellInfoLte) {
						if (cellInfo.isRegistered()) {
							rfcn = ((CellInfoLte) cellInfo).getCellIdentity().getEarfcn();
							break;
						}
					}
				}
			}
			// Integer.MAX_VALUE from any branch is reported as the error code.
			if (rfcn == Integer.MAX_VALUE) {
				rfcn = TUException.getDefaultErrorCode();
			}
		}
		return rfcn;
	}

	/**
	 * Gets the SIM MCC, MNC
	 *
	 * @param context Application or activity context
	 * @return first value is the mcc and second value is the mnc
	 */
	public static int[] getSIMMCCandMNC(Context context) {
		final int[] phoneMccMnc = { TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode() };

		// The configuration MCC and MNC are only a starting value and are used only when both are
		// nonzero. A SIM that is not ready overrides them with test-not-performed.
		final int unknownMcc = context.getResources().getConfiguration().mcc;
		final int unknownMnc = context.getResources().getConfiguration().mnc;
		try {
			if ((unknownMcc != 0) && (unknownMnc != 0)) {
				phoneMccMnc[0] = unknownMcc;
				phoneMccMnc[1] = unknownMnc;
			}
			final TelephonyManager tel = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (tel.getSimState() != TelephonyManager.SIM_STATE_READY) {
				phoneMccMnc[0] = TUException.getDefaultTestNotPerformedCode();
				phoneMccMnc[1] = TUException.getDefaultTestNotPerformedCode();
			} else {
				final String sim_mccmnc = tel.getSimOperator();
				// The same three-digit split applies as for the network operator. Exactly three
				// characters throw on parseInt(""), and zero values leave the earlier
				// configuration values in place.
				if (sim_mccmnc.length() >= 3) {
					final int tmpMCC = Integer.parseInt(sim_mccmnc.substring(0, 3));
					final int tmpMNC = Integer.parseInt(sim_mccmnc.substring(3));
					if ((tmpMCC != 0) && (tmpMNC != 0)) {
						phoneMccMnc[0] = tmpMCC;
						phoneMccMnc[1] = tmpMNC;
					}
				}
			}
		} catch (final Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG,
					"Get SIM MCC MNC exception: " + e.getMessage(), e);
			phoneMccMnc[0] = TUException.getDefaultErrorCode();
			phoneMccMnc[1] = TUException.getDefaultErrorCode();
		}
		return phoneMccMnc;
	}

	/**
	 * Gets the Service Provider inserted in the sim card
	 *
	 * @param context Application or activity context
	 */
	public static String getSIMServiceProvider(Context context) {

		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String serviceProvider = "";

		// An empty string is returned unless the SIM is ready.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			serviceProvider = tm.getSimOperatorName();
		}

		return serviceProvider;
	}

	/**
	 * Collects link speed, RSSI and LTE RSRP, RSRQ, RSSNR, CQI and timing advance into one Bundle
	 * keyed by EventNames. Every key is always present, holding either a value or an error or
	 * test-not-performed code.
	 */
	public static Bundle getSignalInfoAsBundle(Context context, WifiManager wifimanager) {

		int rsrp = TUException.getDefaultTestNotPerformedCode();
		int rsrq = TUException.getDefaultTestNotPerformedCode();
		int rssnr = TUException.getDefaultTestNotPerformedCode();
		int cqi = TUException.getDefaultTestNotPerformedCode();
		int ta = TUException.getDefaultTestNotPerformedCode();

		boolean isOnWiFi = false;

		int linkSpeed = TUException.getDefaultTestNotPerformedCode();
		// If LinkSpeed is -1, get ERROR

		if (TUUtilityFunctions.advancedCheckforPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
			isOnWiFi = isOnWifi(context);
			if (isOnWiFi && wifimanager != null) {
				WifiInfo wifiInfo = wifimanager.getConnectionInfo();
				linkSpeed = wifiInfo != null ? wifiInfo.getLinkSpeed() : -1;
				// A link speed of -1, including a null WifiInfo, becomes the error code. Link
				// speed stays test-not-performed when the wifi-state permission is missing or the
				// device is not on wifi.
				linkSpeed = linkSpeed == -1 ? TUException.getDefaultErrorCode() : linkSpeed;
			}
		}


		int rssi = getDeviceRssi(context);
		// The values -2147483647 and Integer.MAX_VALUE are treated as invalid RSSI here, on top of
		// the checks inside getDeviceRssi.
		rssi = (rssi == -2147483647 || rssi == Integer.MAX_VALUE) ? TUException.getDefaultErrorCode() : rssi;

		// LTE fields are filled only on LTE and off wifi. Otherwise they stay test-not-performed,
		// which is distinct from the error code used for failed reads.
		if (hasLTE(context) && !isOnWiFi) {
			SignalStrength tempStrength = TU_PhoneStateListener.getCellularSignalStrength();
			CellSignalStrengthLte cellSignalStrengthLte = getLTESignal(context);

			rsrp = getCellSignal(tempStrength, null, "getLteRsrp");
			if (rsrp == TUException.getDefaultErrorCode()) {
				// CellSignalStrengthLte.getDbm is used as the RSRP fallback only when the
				// reflective read yielded the error code.
				rsrp = cellSignalStrengthLte != null ? cellSignalStrengthLte.getDbm() : rsrp;
			}

			rsrq = getCellSignal(tempStrength, null, "getLteRsrq");
			if (rsrq == TUException.getDefaultErrorCode()) {
				// When the LTE cell signal is null, getCellSignal queries SignalStrength for
				// "getRsrq" instead. The result is the error code if SignalStrength has no method
				// of that name.
				rsrq = getCellSignal(tempStrength, cellSignalStrengthLte, "getRsrq"); // read
																						// from
																						// cell
																						// signal
			}

			rssnr = getCellSignal(tempStrength, null, "getLteRssnr");
			// -200 also triggers the fallback read, and 300 is then mapped to the error code. Any
			// other value is passed through as read.
			if (rssnr == TUException.getDefaultErrorCode() || rssnr == -200) {
				rssnr = getCellSignal(tempStrength, cellSignalStrengthLte, "getRssnr"); // read
																						// from
																						// cell
																						// signal
			}
			rssnr = (rssnr == 300) ? TUException.getDefaultErrorCode() : rssnr;

			cqi = getCellSignal(tempStrength, null, "getLteCqi");
			// Valid CQI values range between 1 and 15.
			cqi = (cqi < 1 || cqi > 15) ? TUException.getDefaultErrorCode() : cqi;
			ta = cellSignalStrengthLte != null ? cellSignalStrengthLte.getTimingAdvance() : ta;
			ta = (ta == Integer.MAX_VALUE || ta == SIGNAL_MAX_VALUE) ? TUException.getDefaultErrorCode() : ta;

			// derive RSSI from RSRP and RSRQ when both are available
			if (rsrp != TUException.getDefaultErrorCode() && rsrq != TUException.getDefaultErrorCode()) {
				// This override replaces the RSSI from getDeviceRssi whenever both RSRP and RSRQ
				// are valid. For example, RSRP -95 and RSRQ -12 give -95 + 17 - (-12) = -66.
				rssi = rsrp + 17 - rsrq;
			}
		}

		Bundle signalInfo = new Bundle();
		signalInfo.putInt(EventNames.getLinkSpeed(), linkSpeed);
		signalInfo.putInt(EventNames.getRssi(), rssi);
		signalInfo.putInt(EventNames.getRsrp(), rsrp);
		signalInfo.putInt(EventNames.getRsrq(), rsrq);
		signalInfo.putInt(EventNames.getRssnr(), rssnr);
		signalInfo.putInt(EventNames.getCqi(), cqi);
		signalInfo.putInt(EventNames.getTa(), ta);
		return signalInfo;
	}

	private static boolean hasLTE(Context context) {
		return getMobileTechnology(context) == TUConnectionTechnology.LTE;
	}

	/**
	 * Returns true if the device has a mobile data connection (e.g. is
	 * connected to mobile data), false otherwise.
	 *
	 * @param context Application or activity context
	 */
	public static boolean isOnMobile(Context context) {

		boolean toReturn = false;
		try {

			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				// Only TYPE_MOBILE counts. The MMS, SUPL, DUN and HIPRI types that
				// getConnectivityState maps to Mobile return false here.
				if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected()) {
					toReturn = true;
				}
			}
		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Error verify if on Mobile: " + e.getMessage(), e);
		}
		return toReturn;
	}

	/**
	 * Returns true if the device has a wifi connection (e.g. is connected to
	 * wifi), false otherwise.
	 *
	 * @param context Application or activity context
	 */
	public static boolean isOnWifi(Context context) {

		boolean toReturn = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if (activeNetwork != null) {
				// Only TYPE_WIFI counts, so WiMAX returns false. Exceptions are logged and give
				// false.
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
					toReturn = true;
				}
			}

		} catch (Exception e) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Error recognize if on WIFI connection: " + e.getMessage(), e);
		}
		return toReturn;
	}

	/**
	 * When called this methods report connection details
	 * {@link ConnectionDetailsReporter}
	 *
	 * @param context Application or activity context
	 */
	static void reportConnectionDetails(Context context) {
		// The report is sent only when the updater enables connection-change reporting. BSSID and
		// SSID are read on the calling thread and the send is queued.
		if (TUUpdaterFactory.getATuUpdater(context).getLatestOnConnectionChangeReporting()) {
			String bssid = getDeviceBssid(context);
			String ssid = getDeviceSsid(context);

			ConnectionDetailsReporter cdr = new ConnectionDetailsReporter(bssid, ssid, context);
			NetworkQueueController.enqueueOperation(cdr, "CONNECTION_REPORTING");
		}
	}


	/**
	 * Use this to enable checking of the public IP manually, even when the
	 * updater's check IP flag is off.
	 * @param checkIp set to true if you want the IP to be checked
	 */
	public static void setCheckIp(boolean checkIp) {
		// The flag is static, so it applies process-wide until set again.
		checkIP = checkIp;
	}

	/**
	 * @param publicIpAddress the publicIpAddress to set
	 */
	static void setPublicIpAddress(String publicIpAddress) {
		TUConnectionInformation.publicIpAddress = publicIpAddress;
	}

	/**
	 * Determines whether the IP address needs to be updated and will only
	 * update it if it is necessary
	 * 
	 * @param context
	 *            Application or activity context
	 */
	public static void updatePublicIpAddress(Context context, int populatorRequestId) {
		// Do not request the public IP address if neither the updater flag nor the manual check is set
		if (!TUUpdaterFactory.getATuUpdater(context).getLatestCheckIPFlag() && !checkIP) {
			setPublicIpAddress("0.0.0.0");
			broadcastPublicIpAddress(context, false, populatorRequestId);
		} else {
			PublicIpAddressRetriever ipARunnable = new PublicIpAddressRetriever(populatorRequestId, context);
			NetworkQueueController.enqueueOperation(ipARunnable, "RETRIEVE_IP_ADDRESS");
		}
	}

}
