/*
 * Flat record of one connection snapshot that merges the fields of BaseConnection and its cell and
 * Wi-Fi subclasses into a single shape. It is filled either field by field through the public
 * constructor or from a connection object. In the second case the base values are copied first,
 * then only the block matching the runtime subclass. Fields the source does not supply keep their
 * defaults: Unknown state, UNKNOWN technology, empty strings and the not-performed code. Latency
 * and throughput are the only values with setters, so they are the only ones that can change after
 * construction.
 */
package com.pritavex.utilities.connection;

import com.pritavex.utilities.TUException;

public class ConnectionInfo {
  /**
   * These defaults are what the no-argument constructor leaves, and what a snapshot keeps for
   * fields its source type does not carry, for example frequency for a cell snapshot.
   */
  private TUConnectivityState           connectivityState       = TUConnectivityState.Unknown;
  private int                           technology              = TUConnectionTechnology.UNKNOWN.getRepNumber();
  private String                        serviceProvider         = "";
  /**
   * The int default code is widened to long here and in latency and throughput.
   */
  private long                          timestamp               = TUException.getDefaultTestNotPerformedCode();
  private int                           cellId                  = TUException.getDefaultTestNotPerformedCode();
  private int                           lac                     = TUException.getDefaultTestNotPerformedCode();
  private String                        bssid                   = "";
  private String                        ssid                    = "";
  private long                          latency                 = TUException.getDefaultTestNotPerformedCode();
  private long                          throughput              = TUException.getDefaultTestNotPerformedCode();
  private int                           mcc                     = TUException.getDefaultTestNotPerformedCode();
  private int                           mnc                     = TUException.getDefaultTestNotPerformedCode();
  private int                           timeZone                = TUException.getDefaultTestNotPerformedCode();
  private int                           pci                     = TUException.getDefaultTestNotPerformedCode();
  private int                           rfcn                    = TUException.getDefaultTestNotPerformedCode();
  private int                           frequency               = TUException.getDefaultTestNotPerformedCode();
  private int                           bsic                     = TUException.getDefaultTestNotPerformedCode();
  
  /**
   * Default Constructor.
   */
  public ConnectionInfo(){
    
  }
  
  /**
   * Constructor to initialize the fields that this getter class is built with. 
   */
  public ConnectionInfo(
      TUConnectivityState connectivityState,
      int technology,
      String serviceProvider,
      long timestamp,
      int cellId,
      int lac,
      String bssid,
      String wifiName,
      long latency,
      long throughput,
      int mcc,
      int mnc,
      int timeZone,
      int pci,
      int rfcn,
      int frequency,
      int bsic){
    // Each argument is stored as given, with no checks; the wifiName parameter lands in the ssid
    // field.
    this.connectivityState = connectivityState;
    this.technology = technology;
    this.serviceProvider = serviceProvider;
    this.timestamp = timestamp;
    this.cellId = cellId;
    this.lac = lac;
    this.bssid = bssid;
    this.ssid = wifiName;
    this.latency = latency;
    this.throughput = throughput;
    this.mcc = mcc;
    this.mnc = mnc;
    this.timeZone = timeZone;
    this.pci = pci;
    this.rfcn = rfcn;
    this.frequency = frequency;
    this.bsic = bsic;
  }
  
  /**
   * Package-level entry point used by the BaseConnection.buildInfo overloads.
   */
  ConnectionInfo(BaseConnection base){
    // Base values go first, so the state, timestamp and time zone are set whatever the subclass; a
    // plain BaseConnection stops here and leaves every cell and Wi-Fi field at its default.
    this.copyFromBase(base);
    // Only one subclass block is copied, so a cell snapshot keeps empty bssid and ssid and a Wi-Fi
    // snapshot keeps the default cell fields.
    if(base instanceof CellConnection){
      this.copyFromCell((CellConnection) base);
    } else if (base instanceof WifiConnection){
      this.copyFromWifi((WifiConnection) base);
    }
  }
  
  /**
   * Copies the nine cell values; frequency is not among them and stays at its default.
   */
  private void copyFromCell(CellConnection cellBase){
    this.technology = cellBase.getTechnology();
    this.serviceProvider = cellBase.getServiceProvider();
    this.cellId = cellBase.getCellId();
    this.lac = cellBase.getLac();
    this.mcc = cellBase.getMcc();
    this.mnc = cellBase.getMnc();
    this.pci = cellBase.getPci();
    this.bsic = cellBase.getBsic();
    this.rfcn = cellBase.getRfcn();
  }
  
  private void copyFromBase(BaseConnection base){
    this.connectivityState = base.getConnectivityState();
    this.timestamp = base.getTimestamp();
    this.timeZone = base.getTimeZone();
  }
  
  /**
   * The WifiConnection constructor never assigns latency and throughput, so they arrive here as
   * the default code unless changed later through setLatency and setThroughput.
   */
  private void copyFromWifi(WifiConnection wifiBase){
    this.bssid = wifiBase.getBssid();
    this.ssid = wifiBase.getSsid();
    this.latency = wifiBase.getLatency();
    this.throughput = wifiBase.getThroughput();
    this.frequency = wifiBase.getFrequency();
  }
  
  public int getTechnology(){
    return this.technology;
  }
  
  public String getServiceProvider(){
    return this.serviceProvider;
  }
  
  public int getCellId(){
    return this.cellId;
  }
  
  public int getLac(){
    return this.lac;
  }
  
  public int getMcc(){
    return this.mcc;
  }
  
  public int getMnc(){
    return this.mnc;
  }
  
  public int getPci(){
    return this.pci;
  }
  
  public int getBsic(){
    return this.bsic;
  }
  
  public TUConnectivityState getConnectivityState(){
    return this.connectivityState;
  }
  
  public int getTimeZone(){
    return this.timeZone;
  }
  
  public long getTimestamp(){
    return this.timestamp;
  }
  
  public String getBssid(){
    return this.bssid;
  }
  
  public String getSsid(){
    return this.ssid;
  }
  
  public long getLatency(){
    return this.latency;
  }
  
  public long getThroughput(){
    return this.throughput;
  }
  
  public int getRfcn() {
    return rfcn;
  }

  public int getFrequency() {
    return frequency;
  }
  
  /**
   * Lets a caller record a measured latency after the snapshot is built; no range check is
   * applied.
   */
  public void setLatency(long latency) {
    this.latency = latency;
  }

  public void setThroughput(long throughput) {
    this.throughput = throughput;
  }
}
