/*
 * Collects the serving mobile cell's provider, technology, cellId, lac, mcc, mnc, pci, rfcn and
 * bsic at construction, then sets the connectivity state from the telephony service. Each field
 * starts at the not-performed default code and keeps it if its lookup is never reached.
 * ConnectionInfo reads the values back through the package-level getters.
 */
package com.pritavex.utilities.connection;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * Class to hold all of the information about a cell connection.
 */
public class CellConnection extends BaseConnection {

  private final static String TAG = "TUConnection_Cell_Info";
  private String serviceProvider = "";
  private int cellId = TUException.getDefaultTestNotPerformedCode();
  private int lac = TUException.getDefaultTestNotPerformedCode();
  private int mcc = TUException.getDefaultTestNotPerformedCode();
  private int mnc = TUException.getDefaultTestNotPerformedCode();
  private int pci = TUException.getDefaultTestNotPerformedCode();
  private int technology = TUException.getDefaultTestNotPerformedCode();
  private int rfcn = TUException.getDefaultTestNotPerformedCode();
  private int bsic = TUException.getDefaultTestNotPerformedCode();

  CellConnection(Context ctx, long timestamp, TUConnectivityState tuConnectivityState, boolean connectivityResolvedMobile) {
    super(timestamp,tuConnectivityState);
    int[] mccAndMnc;
    // All lookups share one try, so the first failure stops the rest: fields set before it keep
    // their fetched values and later ones stay at the default code. For example, if getDeviceLac
    // throws, serviceProvider, technology and cellId are filled, while lac and mcc through bsic
    // stay at the default.
    try {
      this.serviceProvider = TUConnectionInformation.getCurrentServiceProvider(ctx);
      this.technology = TUConnectionInformation.getMobileTechnology(ctx).getRepNumber();
      this.cellId = TUConnectionInformation.getDeviceCellId(ctx);
      this.lac = TUConnectionInformation.getDeviceLac(ctx);
      // Index 0 is taken as the mcc and index 1 as the mnc; an array shorter than two throws and
      // is handled by the catch below.
      mccAndMnc = TUConnectionInformation.getCurrentMCCandMNC(ctx);
      this.mcc = mccAndMnc[0];
      this.mnc = mccAndMnc[1];
      this.pci = TUConnectionInformation.getPCI(ctx);
      this.rfcn = TUConnectionInformation.getRfcn(ctx);
      this.bsic = TUConnectionInformation.getBSIC(ctx);
    } catch (Exception e) {
      TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG,
          "Could not retrieve cell info when creating TUCell_Connection_Info object", e);
    }
    // Both branches replace the state given to the constructor, so a caller passing false always
    // ends up with None.
    if (connectivityResolvedMobile) {
      this.setConnectivityState(resolveMobileState(ctx));
    } else {
      this.setConnectivityState(TUConnectivityState.None);
    }
  }

  /**
   * A roaming report from the telephony service gives MobileRoaming, otherwise Mobile; any
   * exception during the lookup falls back to None.
   */
  private TUConnectivityState resolveMobileState(Context ctx) {
    TUConnectivityState tuConnectivityState;
    try {
      TelephonyManager telephonyManager = (TelephonyManager) ctx
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager.isNetworkRoaming()) {
        tuConnectivityState = TUConnectivityState.MobileRoaming;
      } else {
        tuConnectivityState = TUConnectivityState.Mobile;
      }
    } catch (Exception e) {
      tuConnectivityState = TUConnectivityState.None;
    }
    return tuConnectivityState;
  }

  int getTechnology() {
    return this.technology;
  }

  String getServiceProvider() {
    return this.serviceProvider;
  }

  int getCellId() {
    return this.cellId;
  }

  int getLac() {
    return this.lac;
  }

  int getMcc() {
    return this.mcc;
  }

  int getMnc() {
    return this.mnc;
  }

  int getPci() {
    return this.pci;
  }

  int getRfcn() {
    return this.rfcn;
  }

  int getBsic() {
    return this.bsic;
  }
}
