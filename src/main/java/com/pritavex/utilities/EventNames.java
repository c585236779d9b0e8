/*
 * Supplies a fixed set of string keys, each beginning with "TU: ", through public static getters,
 * so callers share one spelling for each key without touching the private constants. The class
 * keeps no state. Each getter returns its constant unchanged. Two naming patterns coexist: bare
 * upper-case tags in the first block and "TU: get..." tags in the second. A key's text therefore
 * cannot be worked out from its getter name and has to be read from its constant.
 */
package com.pritavex.utilities;

public class EventNames
{
   
   //Context Information:
   /**@hide*/  private static final String RSRP = "TU: RSRP";
   /**@hide*/  private static final String RSRQ = "TU: RSRQ";
   /**@hide*/  private static final String RSSNR = "TU: RSSNR";
   /**@hide*/  private static final String CQI = "TU: CQI";
   /**@hide*/  private static final String TA = "TU: TA";
   /**@hide*/  private static final String LINK_SPEED = "TU: LINK_SPEED";
   /**@hide*/  private static final String RSSI = "TU: RSSI";
   /**@hide*/  private static final String PUBLIC_IP_ADDRESS = "TU: PUBLIC_IP_ADDRESS";
   /**@hide*/  private static final String PUBLIC_IP_ADDRESS_EXTRA = "TU: PUBLIC_IP_ADDRESS_EXTRA";
   /**@hide*/  private static final String BATTERY_CHANGE = "TU: BATTERY_CHANGE";
   /**@hide*/  private static final String BATTERY_LEVEL = "TU: BATTERY_LEVEL";
   /**@hide*/  private static final String LOCATION_CHANGE = "TU: LOCATION_CHANGE";
   /**@hide*/  private static final String LOCATION_SERVICE_CONNECTED = "TU: LOCATION_SERVICE_CONNECTED";
   /**@hide*/  private static final String LOCATION_CHANGE_EXTRA1 = "TU: LOCATION_CHANGE_EXTRA1";
   /**@hide*/  private static final String DK_VALIDATION_COMPLETE = "TU: DK_VALIDATION_COMPLETE";
   /**@hide*/  private static final String DK_VALIDATION_SUCCESSFUL = "TU: DK_VALIDATION_SUCCESSFUL";
   /**@hide*/  private static final String DEPLOYMENT_KEY_CALLBACK_RECEIVED = "TU: DEPLOYMENT_KEY_CALLBACK_RECEIVED";
   /**@hide*/  private static final String DEPLOYMENT_KEY_SUCCESS = "TU: DEPLOYMENT_KEY_SUCCESS";
   /**@hide*/  private static final String POPULATOR_REQUEST_ID = "TU: POPULATOR_REQUEST_ID";
   
   /**
    * Keys from here on follow the "TU: get<Name>" form instead of the bare upper-case form above.
    * Editing one changes the exact text that any code comparing against it must match. The
    * parentheses around the literals do not change the values, and they stay compile-time
    * constants.
    */
   private static final String AUTHENTICATION_TIME = ("TU: getAuthenticationTime");
   private static final String BSIC = ("TU: getBSIC");
   private static final String BSSID = ("TU: getBSSID");
   private static final String DHCP_RESPONSE_TIME = ("TU: getDHCPResponseTime");
   private static final String LAC = ("TU: getLAC");
   private static final String CID = ("TU: getCID");
   private static final String MNC = ("TU: getMNC");
   private static final String MCC = ("TU: getMCC");
   private static final String MOBILE_CHANNEL = ("TU: getMobileChannel");
   private static final String PCI = ("TU: getPCI");
   private static final String SSID = ("TU: getSSID");
   private static final String TECH = ("TU: getTECH");
   private static final String TZONE = ("TU: getTZONE");
   /**
    * Casing differs between keys ("getWifiFreq" here, "getTZONE" above), and String.equals is
    * case-sensitive, so copy the exact literal when matching a key.
    */
   private static final String WIFI_FREQ = ("TU: getWifiFreq");
   /**@hide*/  private static final String DATABASE_LIMIT_REACHED = ("TU: Database_Limit_Reached");
   /**@hide*/  private static final String SOFT_OR_HARD = ("TU: SOFTorHARD");
    /**@hide*/  private static final String EXPORT_SUCCESS = ("TU: EXPORT_SUCCESS");
   /**@hide*/  private static final String EXPORT_FROM_START = ("TU: EXPORT_FROM_START");
   /**@hide*/  private static final String EXPORT_COMPLETE = ("TU: EXPORT_COMPLETE");
   /**@hide*/  private static final String CONNECTIVITY_CHANGE = ("TU: CONNECTIVITY_CHANGE");
   /**@hide*/  private static final String CONNECTIVITY_TYPE = ("TU: CONNECTIVITY_TYPE");
   /**@hide*/  private static final String CONNECTIVITY_TIME = ("TU: CONNECTIVITY_TIME");
   /**
    * This key sits after the hidden block but uses the "TU: get..." form of the second group.
    */
   private static final String SERVICE_PROVIDER = ("TU: getServiceProvider");
   
   /**
    * All fields and getters are static, so an instance carries nothing and the getters are called
    * on the class itself.
    */
   public EventNames()
   {
      // This explicit call to Object's constructor is the same call the compiler would insert if
      // the line were absent.
      super();
   }
   
   public static String getPci()
   {
      return PCI;
   }
   
   public static String getSsid()
   {
      return SSID;
   }
   
   public static String getTech()
   {
      return TECH;
   }
   
   /**
    * The method name and the key differ: getTimeZone returns "TU: getTZONE", so search by the
    * constant when tracing this key.
    */
   public static String getTimeZone()
   {
      return TZONE;
   }
   
   public static String getWifiFreq()
   {
      return WIFI_FREQ;
   }
   
    public static String getServiceProvider()
    {
      return SERVICE_PROVIDER;
    }
    
    /**
     * This base key and the one returned just below are separate strings. Because "TU:
     * PUBLIC_IP_ADDRESS_EXTRA" starts with "TU: PUBLIC_IP_ADDRESS", a prefix check against the
     * base value would also match the extra.
     */
    public static String getPublicIpAddress()
    {
       return PUBLIC_IP_ADDRESS;
    }
    
    public static String getPublicIpAddressExtra()
    {
       return PUBLIC_IP_ADDRESS_EXTRA;
    }
    
    public static String getLinkSpeed()
    {
       return LINK_SPEED;
    }
    
    public static String getRssi()
    {
       return RSSI;
    }
    
    public static String getRsrp()
    {
       return RSRP;
    }
    
    public static String getRsrq()
    {
       return RSRQ;
    }
    
    public static String getRssnr()
    {
       return RSSNR;
    }
    
    public static String getCqi()
    {
       return CQI;
    }
    
    public static String getTa()
    {
       return TA;
    }
    
    /**
     * The string has the same upper-case form as the other first-block keys, even though it is a
     * request-id key and not a measurement.
     */
    public static String getPopulatorRequestId()
    {
       return POPULATOR_REQUEST_ID;
    }
    
    public static String getDkValidationSuccessful()
    {
       return DK_VALIDATION_SUCCESSFUL;
    }
    
    public static String getDkValidationComplete()
    {
       return DK_VALIDATION_COMPLETE;
    }

    /**
     * The callback-received and success keys are distinct strings, and neither is a prefix of the
     * other, so each needs its own comparison.
     */
    public static String getDeploymentKeyCallbackReceived()
    {
       return DEPLOYMENT_KEY_CALLBACK_RECEIVED;
    }
    
    public static String getDeploymentKeySuccess()
    {
       return DEPLOYMENT_KEY_SUCCESS;
    }
    
    public static String getLocationChange()
    {
       return LOCATION_CHANGE;
    }

    /**
     * The same prefix overlap holds here: "TU: LOCATION_CHANGE_EXTRA1" begins with "TU:
     * LOCATION_CHANGE", so match these two keys with equals and not startsWith.
     */
    public static String getLocationChangeExtra1()
    {
       return LOCATION_CHANGE_EXTRA1;
    }

    public static String getLocationServiceConnected()
    {
       return LOCATION_SERVICE_CONNECTED;
    }


    public static String getBatteryChange()
    {
       return BATTERY_CHANGE;
    }
    
    public static String getBatteryLevel()
    {
       return BATTERY_LEVEL;
    }
    
    /**
     * Only this export key has a getter in this style. The other export keys are reached through
     * the one-line getters at the end of the class.
     */
    public static String getExportFromStart()
    {
       return EXPORT_FROM_START;
    }
    
  /*@hide*/  public static String getAuthenticationTime() {
  return AUTHENTICATION_TIME;
}
    
    public static String getBsic()
    {
       return BSIC;
    }
    
    public static String getBssid()
    {
       return BSSID;
    }
    
  /*@hide*/  public static String getDhcpResponseTime() {
  return DHCP_RESPONSE_TIME;
}
    
    public static String getLac()
    {
       return LAC;
    }
    
    public static String getCid()
    {
       return CID;
    }
    
    public static String getMnc()
    {
       return MNC;
    }
    
    public static String getMcc()
    {
       return MCC;
    }
    
    /**
     * The getters that follow are written on single lines but behave the same way, each returning
     * its constant unchanged.
     */
    public static String getMobileChannel()
    {
       return MOBILE_CHANNEL;
    }
    
    /** @hide **/  public static String getConnectivityChangedTime_Extra(){ return CONNECTIVITY_TIME; }
   
   /** @hide **/  public static String getConnectivityChangedType_Extra(){ return CONNECTIVITY_TYPE; }
   
   /** @hide **/  public static String getConnectivityChanged_Action(){ return CONNECTIVITY_CHANGE; }
   
   /** @hide **/  public static String getExportCompleteSuccess_Extra(){ return EXPORT_SUCCESS; }
   
   /** @hide **/  public static String getExportComplete_Action(){ return EXPORT_COMPLETE; }
   
   /** @hide **/  public static String getMaximumDBFileSizeLimitExceeded_Action(){ return DATABASE_LIMIT_REACHED; }
   
   /** @hide **/  public static String getMaximumDBFileSizeLimitExceeded_Extra(){ return SOFT_OR_HARD; }
}
