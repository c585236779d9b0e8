/*
 * Captures a connectivity snapshot: a state, a caller-supplied timestamp and the time zone read at
 * construction, with cell and Wi-Fi subclasses adding network details. The three package-level
 * buildInfo overloads pick which kind of connection to construct from their argument list. Each
 * one wraps the result straight away in a ConnectionInfo that copies the values out, so callers
 * get the flat record rather than the connection object.
 */
package com.pritavex.utilities.connection;

import android.content.Context;

import com.pritavex.utilities.TUUtilityFunctions;

public class BaseConnection {

  /**
   * Subclass constructors may overwrite this through setConnectivityState after super returns, so
   * the value passed in is only a starting point.
   */
  private TUConnectivityState connectivityState = TUConnectivityState.None;
  private long timestamp = 0;
  private int timeZone = 0;

  BaseConnection(long timestamp,TUConnectivityState instantiatedConnectivityState) {
    this.connectivityState = instantiatedConnectivityState;
    this.timestamp = timestamp;
    // The zone is read once here, so it reflects when the object was built, not when the supplied
    // timestamp was taken.
    this.timeZone = TUUtilityFunctions.getCurrentTimeZone();
  }
  
  private static CellConnection createCellConnection(Context ctx, long timestamp, TUConnectivityState tuConnectivityState, boolean connectivityResolvedMobile) {
      return new CellConnection(ctx, timestamp,tuConnectivityState, connectivityResolvedMobile);
  }
  
  private static BaseConnection createConnection(long timestamp, TUConnectivityState instantiatedConnectivityState) {
      return new BaseConnection(timestamp,instantiatedConnectivityState);
  }
  
  private static WifiConnection createWifiConnection(Context ctx,long timestamp, TUConnectivityState tuConnectivityState) {
      // The result decides whether the WifiConnection queries its network details; when false, it
      // keeps its default fields and the given state.
      if(TUConnectionInformation.isOnWifi(ctx)) {
          return new WifiConnection(ctx, timestamp, true, tuConnectivityState);
      } 
      return new WifiConnection(ctx, timestamp, false, tuConnectivityState);
  }
  static ConnectionInfo buildInfo(long timestamp, TUConnectivityState instantiatedConnectivityState) {
      return new ConnectionInfo(createConnection(timestamp,instantiatedConnectivityState));
  }
  static ConnectionInfo buildInfo(Context ctx,long timestamp, TUConnectivityState tuConnectivityState) {
      return new ConnectionInfo(createWifiConnection(ctx,timestamp,tuConnectivityState));
  }
  static ConnectionInfo buildInfo(Context ctx, long timestamp, TUConnectivityState tuConnectivityState, boolean connectivityResolvedMobile) {
      return new ConnectionInfo(createCellConnection(ctx, timestamp,tuConnectivityState, connectivityResolvedMobile));
  }

  void setConnectivityState(TUConnectivityState newState) {
    this.connectivityState = newState;
  }

  TUConnectivityState getConnectivityState() {
    return this.connectivityState;
  }

  int getTimeZone() {
    return this.timeZone;
  }

  long getTimestamp() {
    return this.timestamp;
  }
}
