package com.pritavex.utilities.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * A receiver which is responsible for detecting all of the various connectivity state transitions for a device.
 */
public class ConnectivityReceiver {
	private static final String TAG = "TUConnectivityReceiver";
	private static boolean ipAddressObtained = false;
	private static boolean authenticating = false;
	private static boolean connecting = false;
	static boolean connected = false;
	private static boolean supplicantCompleted = false;
	private static long associateTime = TUException.getDefaultErrorCode();
	private static long authenticationTime = TUException.getDefaultErrorCode();
	static long ipObtainingTime = TUException.getDefaultErrorCode();
	static long timeToIp = TUException.getDefaultErrorCode();
	static long connectionDelay = TUException.getDefaultErrorCode();
	private static String connectionKey = "";
	private static int lastNetworkType = TUException.getDefaultErrorCode();
	private static int lastLac = TUException.getDefaultErrorCode();
	private static int lastCellId = TUException.getDefaultErrorCode();
	private static int lastPci = TUException.getDefaultErrorCode();
	private static long lastChangeTime = TUException.getDefaultErrorCode();
	static TUConnectivityState connectivityState = TUConnectivityState.Unknown;
	private static boolean registered = false;

	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// One timestamp per broadcast so every duration derived from this event uses the same
			// instant.
			final long callTime = System.currentTimeMillis();
			try {
				switch (action) {
				case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
					SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					handleWifiState(context, WifiInfo.getDetailedStateOf(supplicantState), supplicantState, callTime);
					break;

				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = networkInfo.getState();
					handleNetworkState(context, state, callTime);
					break;

				case ConnectivityManager.CONNECTIVITY_ACTION:

					ConnectionInfo curConnection = createConnectionInfo(context, callTime,
							TUConnectionInformation.getConnectivityState(context));
					if (curConnection.getConnectivityState() == TUConnectivityState.Wifi
							|| curConnection.getConnectivityState() == TUConnectivityState.WifiRoaming) {
						// An empty BSSID while no CONNECTED event has been accepted means Wi-Fi is
						// reported before association finished, so the event is dropped without
						// updating state or broadcasting.
						if (curConnection.getBssid().equals("") && !connected) {
							break;
						} else {
							// The delay is set only once per attempt (while still the error code
							// or zero), so a later CONNECTIVITY_ACTION does not overwrite it. For
							// example, IP obtained at 1000 and this broadcast at 1450 gives 450.
							if (connectionDelay == TUException.getDefaultErrorCode() || connectionDelay == 0) {
								if (ipObtainingTime != TUException.getDefaultErrorCode()) {
									connectionDelay = callTime - ipObtainingTime;
								} else {
									connectionDelay = TUException.getDefaultErrorCode();
								}
							}
							// With no earlier state there was no observed transition to time, so
							// both figures are marked as not performed rather than error.
							if (connectivityState == TUConnectivityState.Unknown) {
								connectionDelay = TUException.getDefaultTestNotPerformedCode();
								timeToIp = TUException.getDefaultTestNotPerformedCode();
							}
							curConnection.setThroughput(timeToIp);
							curConnection.setLatency(connectionDelay);
							// Timers are cleared only after their values were copied into
							// curConnection; clearing earlier would report the error code.
							resetTimers();
						}
					}
					processConnectionState(context, curConnection);
					break;
				}

			} catch (Exception ex) {
				TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG, "Error in conn receiver: " + ex.getMessage(), ex);
			}

		}
	};

	/**
	 * Registers the connectivity receiver to receive all of the connection state broadcasts.
	 * 
	 * @param context Activity or Service context to be used in creating the receiver.
	 */
	public static void register(Context context) {
		// One static receiver serves the whole process; the flag stops a second registration of
		// the same receiver.
		if (!registered) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(receiver, intentFilter);

			registered = true;
		}
	}

	/**
	 * Unregisters the connectivity receiver so that it will no longer receive any connection state broadcasts.
	 * 
	 * @param context Activity or Service context to be used in unregistering the receiver.
	 */
	public static void unregister(Context context) {
		if (registered) {
			context.unregisterReceiver(receiver);

			// State is cleared so the next register starts from Unknown and the first connection
			// seen is broadcast again.
			connectivityState = TUConnectivityState.Unknown;
			connectionKey = "";
			resetCellParams();
			lastChangeTime = TUException.getDefaultErrorCode();

			registered = false;
		}
	}

	/**
	 * Sets the current cellular connection parameters.
	 * 
	 * @param networkType The network technology being reported.
	 * @param cellId The cell id being reported.
	 * @param lac The location area code being reported.
	 * @param pci The physical cell id being reported.
	 */
	private static void setCellParams(int networkType, int cellId, int lac, int pci) {
		lastNetworkType = networkType;
		lastCellId = cellId;
		lastLac = lac;
		lastPci = pci;
	}

	/**
	 * Updates the current connectivity state.
	 * 
	 * @param changeTime Time of the connection state change.
	 * @param cellId The current cell id.
	 * @param lac The current location area code.
	 * @param networkType The current network technology.
	 * @param pci The current physical cell id.
	 * @param connectionKey The device's current connection key.
	 * @param connectionState The device's current connection state.
	 */
	public static void updateState(long changeTime, int cellId, int lac, int networkType,
			int pci, String connectionKey, TUConnectivityState connectionState) {
		// Seeds the stored state from given values, so the next event is compared against them,
		// and drops any half-timed attempt.
		lastChangeTime = changeTime;
		setCellParams(networkType, cellId, lac, pci);
		ConnectivityReceiver.connectionKey = connectionKey;
		connectivityState = connectionState;
		resetTimers();
	}

	/**
	 * Handles a change in the current Wifi connection state action update broadcast.
	 * 
	 * @param context The context which will be used to broadcast the connection state.
	 * @param detailedState The detailed connection state.
	 * @param supplicantState The general supplicant connection state.
	 * @param changeTime The time that this broadcast was received.
	 */
	private static void handleWifiState(Context context, DetailedState detailedState,
			SupplicantState supplicantState, final long changeTime) {

		// A new association or a full disconnect starts a fresh attempt, discarding timings from
		// the previous one.
		if (detailedState == DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATING) {
			resetTimers();
		}

		if (detailedState == DetailedState.DISCONNECTED && supplicantState == SupplicantState.DISCONNECTED) {
			resetTimers();
		}

		if (detailedState == DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATED) {
			resetTimers();
			associateTime = changeTime;
			authenticating = false;
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "CONNECTING: " + changeTime, null);
		} else {
			if (detailedState == DetailedState.AUTHENTICATING) {
				// Only the first AUTHENTICATING of an attempt is timed, so repeated broadcasts do
				// not move the start later.
				if (authenticating == false) {
					authenticationTime = changeTime;
					authenticating = true;
					TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "AUTHENTICATING: " + changeTime, null);
				}
			} else {
				if (detailedState == DetailedState.OBTAINING_IPADDR) {
					authenticating = false;
					// Only the first OBTAINING_IPADDR of an attempt sets the start time; repeats
					// are ignored until resetTimers.
					if (ipAddressObtained == false) {
						ipAddressObtained = true;
						ipObtainingTime = changeTime;
						TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "OBTAINING IP ADDRESS: " + changeTime, null);
						// Time to IP is measured from authentication when it was seen, else from
						// association. For example, associated at 1000, authenticating at 1200,
						// obtaining IP at 1500 gives 300; with no authentication it gives 500.
						if (authenticationTime != TUException.getDefaultErrorCode()) {
							timeToIp = ipObtainingTime - authenticationTime;
						} else {

							if (associateTime != TUException.getDefaultErrorCode()) {
								timeToIp = ipObtainingTime - associateTime;
							} else {
								timeToIp = TUException.getDefaultErrorCode();
							}
						}
					}
				}
			}
		}
		if (supplicantState == SupplicantState.COMPLETED) {
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "SupplicantState.COMPLETED: " + changeTime, null);
			supplicantCompleted = true;

			// If NETWORK_STATE_CHANGED already reported CONNECTING, the report is left to the
			// CONNECTED handler; otherwise the connection is reported here on supplicant
			// completion.
			if (!connecting) {
				if (connectivityState == TUConnectivityState.Unknown) {
					connectionDelay = TUException.getDefaultTestNotPerformedCode();
					timeToIp = TUException.getDefaultTestNotPerformedCode();
				} else if (ipObtainingTime != TUException.getDefaultErrorCode()) {
					connectionDelay = changeTime - ipObtainingTime;
				} else {
					connectionDelay = TUException.getDefaultErrorCode();
				}
				ConnectionInfo ci = createConnectionInfo(context, changeTime,
						TUConnectionInformation.getConnectivityState(context));
				// Timers are reset and the state processed only when the system actually reports
				// Wi-Fi; otherwise the timings are kept.
				if (ci.getConnectivityState() == TUConnectivityState.Wifi
						|| ci.getConnectivityState() == TUConnectivityState.WifiRoaming) {
					ci.setThroughput(timeToIp);
					ci.setLatency(connectionDelay);
					resetTimers();
					processConnectionState(context, ci);
				}
			}
		}
	}

	/**
	 * Handles a change in the current Wifi connection state action update broadcast.
	 * 
	 * @param context The context which will be used to broadcast the connection state.
	 * @param networkInfo The current network info state.
	 * @param changeTime The time that this broadcast was received.
	 */
	static void handleNetworkState(Context context, NetworkInfo.State state, final long changeTime) {
		if (state == NetworkInfo.State.DISCONNECTING || state == NetworkInfo.State.DISCONNECTED) {
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "NetworkInfo.State.CONNECTING: ", null);
			connected = false;
			connecting = false;
			connectionDelay = TUException.getDefaultTestNotPerformedCode();
		}
		if (state == NetworkInfo.State.CONNECTING) {
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "NetworkInfo.State.CONNECTING: ", null);
			if (!connecting) {
				connecting = true;
			}
		}
		if (state == NetworkInfo.State.CONNECTED) {
			TULog.utilitiesLog(TUBaseLogCode.DEBUG.low, TAG, "NetworkInfo.State.CONNECTED: ", null);
			// CONNECTED is accepted only after CONNECTING or a completed supplicant in this
			// attempt; a bare CONNECTED is not reported.
			if (!connecting && !supplicantCompleted) {
				connected = false;
				connecting = false;
			} else {
				connected = true;
				if (connectivityState == TUConnectivityState.Unknown) {
					connectionDelay = TUException.getDefaultTestNotPerformedCode();
					timeToIp = TUException.getDefaultTestNotPerformedCode();
				} else if (ipObtainingTime != TUException.getDefaultErrorCode()) {
					connectionDelay = changeTime - ipObtainingTime;
				} else {
					connectionDelay = TUException.getDefaultErrorCode();
				}
				ConnectionInfo ci = createConnectionInfo(context, changeTime,
						TUConnectionInformation.getConnectivityState(context));
				if (ci.getConnectivityState() == TUConnectivityState.Wifi
						|| ci.getConnectivityState() == TUConnectivityState.WifiRoaming) {
					ci.setThroughput(timeToIp);
					ci.setLatency(connectionDelay);
					resetTimers();
					processConnectionState(context, ci);
				}
			}
		}

	}

	/**
	 * Processing the current connection state.
	 * 
	 * @param context The context which will be used to broadcast the connection state.
	 * @param conInfo The connection information to use when processing the connection state.
	 */
	public synchronized static void processConnectionState(Context context, ConnectionInfo conInfo) {
		try {
			TUConnectivityState newState = conInfo.getConnectivityState();

			TUConnectivityState curState = connectivityState;

			// The first known state is always stored, even None, but is broadcast only when there
			// is a connection.
			if (curState == TUConnectivityState.Unknown) {
				connectivityState = conInfo.getConnectivityState();
				if (newState != TUConnectivityState.None) {
					connectionKey = conInfo.getBssid();
					setCellParams(conInfo.getTechnology(), conInfo.getCellId(), conInfo.getLac(),
							conInfo.getPci());
					sendBroadcast(context, conInfo);
					TUConnectionInformation.updatePublicIpAddress(context, 0);
				}
			} else {
				switch (newState) {
				case MobileRoaming:
				case Mobile:
					int networkType = conInfo.getTechnology();
					int cellId = conInfo.getCellId();
					int lac = conInfo.getLac();
					int pci = conInfo.getPci();
					// Same mobile state and the same four cell values means no change, so nothing
					// is broadcast.
					if ((curState == TUConnectivityState.Mobile || curState == TUConnectivityState.MobileRoaming)
							&& lastCellId == cellId && lastNetworkType == networkType
							&& lastLac == lac && lastPci == pci) {

					} else {
						connectivityState = newState;
						setCellParams(networkType, cellId, lac, pci);
						// The key is cleared so a later return to the same BSSID counts as a
						// change.
						connectionKey = "";
						sendBroadcast(context, conInfo);
						lastChangeTime = conInfo.getTimestamp();
						TUConnectionInformation.updatePublicIpAddress(context, 0);
					}
					break;
				case Wifi:
				case WifiRoaming:
					String candBSSID = conInfo.getBssid();
					// Staying on the same BSSID is not a change; roaming between Wifi and
					// WifiRoaming on one BSSID is not broadcast either.
					if ((curState == TUConnectivityState.Wifi || curState == TUConnectivityState.WifiRoaming)
							&& connectionKey != null && connectionKey.equals(candBSSID)) {

					} else {
						connectivityState = newState;
						connectionKey = candBSSID;
						// Cell values are cleared so a later switch back to mobile never matches
						// the old cell and is always broadcast.
						resetCellParams();

						sendBroadcast(context, conInfo);
						lastChangeTime = conInfo.getTimestamp();
						TUConnectionInformation.reportConnectionDetails(context);
						TUConnectionInformation.updatePublicIpAddress(context, 0);
					}
					break;
				default:
					networkType = conInfo.getTechnology();
					cellId = conInfo.getCellId();
					lac = conInfo.getLac();
					pci = conInfo.getPci();
					// Other states are deduplicated only against a previous None with identical
					// cell values.
					if (curState == TUConnectivityState.None && lastCellId == cellId
							&& lastNetworkType == networkType && lastLac == lac
							&& lastPci == pci) {

					} else {
						connectivityState = newState;
						setCellParams(networkType, cellId, lac, pci);
						connectionKey = "";
						sendBroadcast(context, conInfo);
						lastChangeTime = conInfo.getTimestamp();
						TUConnectionInformation.updatePublicIpAddress(context, 0);
					}
					break;
				}
			}

		} catch (Exception ex) {
			TULog.utilitiesLog(TUBaseLogCode.ERROR.high, TAG,
					"Error in conn receiver: check conn state: " + ex.getMessage(), ex);
		}
	}

	private static Intent createBroadcastIntent(ConnectionInfo connection) {
		Intent conIntent = new Intent();
		conIntent.setAction(EventNames.getConnectivityChanged_Action());
		conIntent.putExtra(EventNames.getConnectivityChangedType_Extra(), connection.getConnectivityState()
				.getRepNumber());
		conIntent.putExtra(EventNames.getBssid(), connection.getBssid());
		conIntent.putExtra(EventNames.getCid(), connection.getCellId());
		conIntent.putExtra(EventNames.getLac(), connection.getLac());
		conIntent.putExtra(EventNames.getMnc(), connection.getMnc());
		conIntent.putExtra(EventNames.getMcc(), connection.getMcc());
		conIntent.putExtra(EventNames.getWifiFreq(), connection.getFrequency());
		conIntent.putExtra(EventNames.getPci(), connection.getPci());
		conIntent.putExtra(EventNames.getServiceProvider(), connection.getServiceProvider());
		conIntent.putExtra(EventNames.getSsid(), connection.getSsid());
		conIntent.putExtra(EventNames.getTech(), connection.getTechnology());
		conIntent.putExtra(EventNames.getTimeZone(), connection.getTimeZone());
		conIntent.putExtra(EventNames.getDhcpResponseTime(), connection.getLatency());
		conIntent.putExtra(EventNames.getAuthenticationTime(), connection.getThroughput());
		conIntent.putExtra(EventNames.getMobileChannel(), connection.getRfcn());
		conIntent.putExtra(EventNames.getBsic(), connection.getBsic());
		conIntent.putExtra(EventNames.getConnectivityChangedTime_Extra(), connection.getTimestamp());
		return conIntent;
	}

	public static void sendBroadcast(Context context, ConnectionInfo connection) {
		// LocalBroadcastManager delivers the intent only to receivers registered in this app's
		// process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(createBroadcastIntent(connection));
	}

	/**
	 * Creates a connection object which can then be broadcast for the current connection.
	 * 
	 * @param context The context to use for the creation of the connection information.
	 * @param timestamp The time to be used for the creation time of the connection object.
	 * @param connectionType The connection type which the connection object will have.
	 * @return A connection info object which signifies the current connection state information.
	 */
	public static ConnectionInfo createConnectionInfo(Context context, long timestamp,
			TUConnectivityState connectionType) {
		ConnectionInfo connectionInfo;
		if (connectionType == TUConnectivityState.Wifi || connectionType == TUConnectivityState.WifiRoaming) {
			connectionInfo = BaseConnection.buildInfo(context, timestamp, connectionType);
		} else if (connectionType == TUConnectivityState.Mobile
				|| connectionType == TUConnectivityState.MobileRoaming) {
			connectionInfo = BaseConnection.buildInfo(context, timestamp, connectionType, true);
		} else {
			// For None, cellular info is built with false as the last argument; if every
			// identifier is still the error code and the technology is unknown, a plain none
			// object is used instead.
			if (connectionType == TUConnectivityState.None) {
				connectionInfo = BaseConnection.buildInfo(context, timestamp, connectionType, false);
				if (connectionInfo.getCellId() == TUException.getDefaultErrorCode()
						&& connectionInfo.getLac() == TUException.getDefaultErrorCode()
						&& connectionInfo.getMcc() == TUException.getDefaultErrorCode()
						&& connectionInfo.getMnc() == TUException.getDefaultErrorCode()
						&& connectionInfo.getTechnology() == TUConnectionTechnology.UNKNOWN.getRepNumber()) {
					connectionInfo = BaseConnection.buildInfo(timestamp, connectionType);
				}
			} else {
				connectionInfo = BaseConnection.buildInfo(timestamp, connectionType);
			}
		}
		return connectionInfo;
	}

	/**
	 * Resets the current stored cell params to their default values.
	 */
	private static void resetCellParams() {
		lastNetworkType = TUException.getDefaultErrorCode();
		lastCellId = TUException.getDefaultErrorCode();
		lastLac = TUException.getDefaultErrorCode();
		lastPci = TUException.getDefaultErrorCode();
	}

	/**
	 * Resets the current stored timers for associating or getting IP addresses.
	 */
	static void resetTimers() {
		associateTime = TUException.getDefaultErrorCode();
		authenticationTime = TUException.getDefaultErrorCode();
		timeToIp = TUException.getDefaultErrorCode();
		ipObtainingTime = TUException.getDefaultErrorCode();
		connectionDelay = TUException.getDefaultErrorCode();
		authenticating = false;
		connected = false;
		connecting = false;
		supplicantCompleted = false;
		ipAddressObtained = false;
	}

	public static long getLastChangeTime() {
		return lastChangeTime;
	}
}
