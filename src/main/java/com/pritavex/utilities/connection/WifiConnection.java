/*
 * Records the Wi-Fi bssid, ssid and frequency for a snapshot and classifies the active network as
 * Wifi, WifiRoaming, Unknown or None. The lookups and classification run only when the caller
 * reports a Wi-Fi connection. Otherwise every field keeps its default and the state passed in
 * stays.
 */
package com.pritavex.utilities.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

public class WifiConnection extends BaseConnection {

  private final static String TAG = "TUConnection_WIFI_Info";
  private String bssid = "";
  private String ssid = "";
  private long latency = TUException.getDefaultTestNotPerformedCode();
  private long throughput = TUException.getDefaultTestNotPerformedCode();
  private int frequency = TUException.getDefaultTestNotPerformedCode();

  /**
   * Latency and throughput are not assigned here and keep the default code.
   */
  WifiConnection(Context ctx, long timestamp, boolean connectedToWifi, TUConnectivityState tuConnectivityState) {
    super(timestamp, tuConnectivityState);
    if (connectedToWifi) {
      // One try covers all three lookups, so a failure leaves the later fields at their defaults;
      // the state is still resolved afterward.
      try {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        this.bssid = TUConnectionInformation.getDeviceBssid(ctx);
        this.ssid = TUConnectionInformation.getDeviceSsid(ctx);
        this.frequency = TUConnectionInformation.getCurrentConnectedWifiFrequency(ctx, wifiManager);
      } catch (Exception e) {
        TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG,
            "Could not retrieve Wifi value when creating WiFi Info object", e);
      }
      this.setConnectivityState(resolveWifiState(ctx));
    }
  }

  private TUConnectivityState resolveWifiState(Context ctx) {
    TUConnectivityState tuConnectivityState;
    ConnectivityManager connManager = (ConnectivityManager) ctx
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    try {
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      // A non-Wi-Fi active network gives Unknown. A null active network or a missing service
      // throws inside the try and is caught, giving None.
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        if (networkInfo.isRoaming()) {
          tuConnectivityState = TUConnectivityState.WifiRoaming;
        } else {
          tuConnectivityState = TUConnectivityState.Wifi;
        }
      } else {
        tuConnectivityState = TUConnectivityState.Unknown;
      }
    } catch (Exception e) {
      tuConnectivityState = TUConnectivityState.None;
    }
    return tuConnectivityState;
  }

  protected String getBssid() {
    return this.bssid;
  }
  
  protected String getSsid() {
    return this.ssid;
  }

  long getLatency() {
    return this.latency;
  }

  long getThroughput() {
    return this.throughput;
  }

  int getFrequency() {
    return this.frequency;
  }
}
