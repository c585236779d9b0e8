/*
 * Holds a snapshot of connection, cellular, WiFi, device and location values and turns it into
 * nested JSON. The collecting constructor maps each requested TTObjectFieldFlags onto the matching
 * TUObjectFieldFlags and hands them to a new TUObject. When that object reports it is prepared,
 * every value is copied into the fields through the package-private setters, and then
 * DeviceInfoCallback.onPrepared is called. Until then the getters return defaults: null for text
 * and TUException.getDefaultErrorCode() for numbers. getJsonEncoding reads the getters and,
 * through nullify, writes each default as a JSON null.
 */
package com.pritavex.nat.sdk;

import android.content.Context;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.tuobject.TUObject;
import com.pritavex.utilities.tuobject.TUObjectFieldFlags;
import com.pritavex.utilities.tuobject.TUObjectInterface.TUObjectCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This will be the primary class for encompassing all the device information. 
 * 
 * ALL the fields of this class will be per the model specifications and each field will be null unless the user chooses to have that field populated based
 * on the interests of the developer. This will be setup as the library is encountered.
 *
 */
public class DeviceInfo implements DeviceInfoProvider
{

    /**
     * Text fields start as null and keep that value unless a TUObject supplies one;
     * getJsonEncoding writes null as a JSON null.
     */
    private String connection = null;
    private String ip = null;
    private String bssid = null;
    private String ssid = null;
    /**
     * int and double cannot hold null, so numeric fields use TUException.getDefaultErrorCode() as
     * their no-value marker. nullify turns that marker into a JSON null, so a real reading equal
     * to the marker is also written as null.
     */
    private int cid = TUException.getDefaultErrorCode();
    private int lac = TUException.getDefaultErrorCode();
    private int mcc = TUException.getDefaultErrorCode();
    private int mnc = TUException.getDefaultErrorCode();
    private String provider = null;
    private String technology = null;
    private String manufacturer = null;
    private String model = null;
    private String os = null;
    private String language = null;
    /**
     * The int default code widens to a double here, and nullify compares through doubleValue, so
     * an unset double field matches the marker exactly.
     */
    private double altitude = TUException.getDefaultErrorCode();
    private double verticalAccuracy = TUException.getDefaultErrorCode();
    private double latitude = TUException.getDefaultErrorCode();
    private double longitude = TUException.getDefaultErrorCode();
    private double horizontalAccuracy = TUException.getDefaultErrorCode();
    private String city = null;
    private String region = null;
    private String country = null;
    private String mailCode = null;
    //callback once object has been fully updated
    private DeviceInfoCallback callback = null;
    /**
     * Builds an instance with no callback and no TUObject, so every getter returns its default
     * until the package-private setters are called.
     */
    DeviceInfo(){
    	setNullFields();
    }
    /**
     * The fields hold their defaults until the TUObject callback below fires. With a null cb the
     * values are still filled in, but nobody is notified.
     */
    DeviceInfo(Context context, DeviceInfoCallback cb, TTObjectFieldFlags... fieldFlags){
    	if(cb != null){
    		
    		this.callback = cb;
    	}
    	//we need to convert the enum
    	TUObjectFieldFlags [] convertedFieldFlags = new TUObjectFieldFlags[fieldFlags.length];
    	// i keeps each converted flag at the same index as its source flag. A flag matching none
    	// of the five checks leaves null at that index.
    	int i = 0;
    	//loop through and convert the fields
    	for(TTObjectFieldFlags field : fieldFlags){
    		if(field == TTObjectFieldFlags.TTObjectCellular){
    			convertedFieldFlags[i] = TUObjectFieldFlags.TUObjectCellular;
    		}
    		if(field == TTObjectFieldFlags.TTObjectConnection){
    			convertedFieldFlags[i] = TUObjectFieldFlags.TUObjectConnection;
    		}
    		if(field == TTObjectFieldFlags.TTObjectDevice){
    			convertedFieldFlags[i] = TUObjectFieldFlags.TUObjectDevice;
    		}
    		if(field == TTObjectFieldFlags.TTObjectLocation){
    			convertedFieldFlags[i] = TUObjectFieldFlags.TUObjectLocation;
    		}
    		if(field == TTObjectFieldFlags.TTObjectWiFi){
    			convertedFieldFlags[i] = TUObjectFieldFlags.TUObjectWiFi;
    		}
    		// Incremented for every flag, matched or not, so the converted array keeps the input's
    		// length and order.
    		i++;
    	}
    	// The TUObject is not kept in a field, so its results reach this instance only through the
    	// callback.
    	new TUObject(context, new TUObjectCallback(){

			// This is the only place where the collecting constructor fills the fields.
			@Override
			public void preparedTutelaObject(TUObject tuObject) {
				// All 23 values are copied whatever flags were requested, so groups that were not
				// asked for take whatever the TUObject returns for them. The callback is notified
				// only after the last setter, so onPrepared sees the complete snapshot.
				setConnection(tuObject.getConnection());
				setIp(tuObject.getIp());
				setBssid(tuObject.getBssid());
				setSsid(tuObject.getSsid());
				setCid(tuObject.getCid());
				setLac(tuObject.getLac());
				setMcc(tuObject.getMcc());
				setMnc(tuObject.getMnc());
				setProvider(tuObject.getProvider());
				setTechnology(tuObject.getTechnology());
				setManufacturer(tuObject.getManufacturer());
				setModel(tuObject.getModel());
				setOs(tuObject.getOs());
				setLanguage(tuObject.getLanguage());
				setAltitude(tuObject.getAltitude());
				setVerticalAccuracy(tuObject.getVerticalAccuracy());
				setLatitude(tuObject.getLatitude());
				setLongitude(tuObject.getLongitude());
				setHorizontalAccuracy(tuObject.getHorizontalAccuracy());
				setCity(tuObject.getCity());
				setRegion(tuObject.getRegion());
				setCountry(tuObject.getCountry());
				setMailCode(tuObject.getMailCode());
				//now notify callback
				notifyCallback();
			}
    		
    	}, convertedFieldFlags);
    }
    /**
     * Passes this instance to the stored callback. It does nothing when no callback was given,
     * which is always the case for the no-argument constructor.
     */
    final void notifyCallback(){
    	if(callback != null){
    		callback.onPrepared(this);
    	}
    }
    /**
     * Maps a value to what getJsonEncoding stores. JSONObject.put drops a key when given a Java
     * null, so mapping null to JSONObject.NULL keeps the key present as a JSON null. Strings and
     * other types come back unchanged. Example: a cid that was never set arrives autoboxed as an
     * Integer holding the default code and is returned as JSONObject.NULL.
     */
    private Object nullify(Object value){
		if (value == null) {
			//if null convert the value to JSONObject.NULL
			value = JSONObject.NULL;
		} else if (value instanceof Double || value instanceof Integer){
			// Numbers still at the default error code become null; JSONObject values pass through.
			if (((Number)value).doubleValue() == TUException.getDefaultErrorCode()){
				value = JSONObject.NULL;
			}
		}
    	return value;
    }
    /**
     * The setters store values without checks, including a Java null for text. Being
     * package-private and final, they let only classes in this package change the snapshot.
     */
    final void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    final void setBssid(String bssid)
    {
        this.bssid = bssid;
    }

    final void setCid(int cid)
    {
        this.cid = cid;
    }

    final void setCity(String city)
    {
        this.city = city;
    }

    final void setConnection(String connection)
    {
        this.connection = connection;
    }

    final void setCountry(String country)
    {
        this.country = country;
    }

    final void setHorizontalAccuracy(double horizontalAccuracy)
    {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    final void setIp(String ip)
    {
        this.ip = ip;
    }

    final void setLac(int lac)
    {
        this.lac = lac;
    }
    final void setLanguage(String language){
    	this.language = language;
    }

    final void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    final void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    final void setMailCode(String mailCode)
    {
        this.mailCode = mailCode;
    }

    final void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    final void setMcc(int mcc)
    {
        this.mcc = mcc;
    }

    final void setMnc(int mnc)
    {
        this.mnc = mnc;
    }

    final void setModel(String model)
    {
        this.model = model;
    }
    /**
     * Sets all the fields that are null by default
     */
    private void setNullFields() {
    	// Puts every field back to the same defaults the field initializers give: null for text,
    	// the default error code for numbers.
    	setConnection(null);
    	setIp(null);
    	setBssid(null);
    	setSsid(null);
    	setCid(TUException.getDefaultErrorCode());
    	setLac(TUException.getDefaultErrorCode());
    	setMcc(TUException.getDefaultErrorCode());
    	setMnc(TUException.getDefaultErrorCode());
    	setProvider(null);
    	setTechnology(null);
    	setManufacturer(null);
    	setModel(null);
    	setOs(null);
    	setLanguage(null);
    	setAltitude(TUException.getDefaultErrorCode());
    	setVerticalAccuracy(TUException.getDefaultErrorCode());
    	setLatitude(TUException.getDefaultErrorCode());
    	setLongitude(TUException.getDefaultErrorCode());
    	setHorizontalAccuracy(TUException.getDefaultErrorCode());
    	setCity(null);
    	setRegion(null);
    	setCountry(null);
    	setMailCode(null);
}
	final void setOs(String os)
    {
        this.os = os;
    }

    final void setProvider(String provider)
    {
        this.provider = provider;
    }

    final void setRegion(String region)
    {
        this.region = region;
    }

    final void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    final void setTechnology(String technology)
    {
        this.technology = technology;
    }

    final void setVerticalAccuracy(double verticalAccuracy){
    	this.verticalAccuracy = verticalAccuracy;
    }
    
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getAltitude()
     */
    @Override
	public double getAltitude()
    {
        // Getters return the default error code, not null, for numeric values that were never
        // filled, so callers must compare against TUException.getDefaultErrorCode().
        return altitude;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getBssid()
     */
    @Override
	public String getBssid()
    {
        return bssid;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getCid()
     */
    @Override
	public int getCid()
    {
        return cid;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getCity()
     */
    @Override
	public String getCity()
    {
        return city;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getConnection()
     */
    @Override
	public String getConnection()
    {
        return connection;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getCountry()
     */
    @Override
	public String getCountry()
    {
        return country;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getHorizontalAccuracy()
     */
    @Override
	public double getHorizontalAccuracy()
    {
        return horizontalAccuracy;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getIp()
     */
    @Override
	public String getIp()
    {
        return ip;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getJsonEncoding()
     */
    @Override
	public JSONObject getJsonEncoding()
    {
        // convert all the data into the JSONObject
        // now populate the values of the object
        JSONObject obj = new JSONObject();
        // Each group is built in its own try. A JSONException stops only the remaining puts of
        // that group: keys already added stay, and later groups are still built.
        JSONObject connObj = new JSONObject();
        try
        {
            connObj.put("connectionType", nullify(getConnection()));
            connObj.put("deviceIPAddress", nullify(getIp()));
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        JSONObject cellObj = new JSONObject();
        try
        {
        	// The int getters autobox to Integer; one still at the default error code is written
        	// as null.
        	cellObj.put("cid", nullify(getCid()));
            cellObj.put("lac", nullify(getLac()));
            cellObj.put("mcc", nullify(getMcc()));
            cellObj.put("mnc", nullify(getMnc()));
            cellObj.put("serviceProvider", nullify(getProvider())); // cellular service provider 
            cellObj.put("technology", nullify(getTechnology()));
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        JSONObject wifiObj = new JSONObject();
        try
        {
        	wifiObj.put("bssid", nullify(getBssid()));
        	wifiObj.put("ssid", nullify(getSsid()));
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        JSONObject devObj = new JSONObject();
        try
        {
            devObj.put("deviceManufacturer", nullify(getManufacturer()));
            devObj.put("deviceModel", nullify(getModel()));
            devObj.put("deviceOperatingSystem", nullify(getOs()));
            devObj.put("deviceLanguage", nullify(getLanguage()));
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        JSONObject locObj = new JSONObject();
        try
        {
            // org.json rejects NaN and infinite numbers with a JSONException. A non-finite
            // latitude therefore leaves this group with no keys, while a later non-finite value
            // keeps only the keys put before it.
            locObj.put("latitude", nullify(getLatitude()));
            locObj.put("longitude", nullify(getLongitude()));
            locObj.put("horizontalAccuracy", nullify(getHorizontalAccuracy()));
            locObj.put("altitude", nullify(getAltitude()));
            locObj.put("verticalAccuracy", nullify(getVerticalAccuracy()));
            locObj.put("city", nullify(getCity()));
            locObj.put("region", nullify(getRegion())); // this is state
            locObj.put("country", nullify(getCountry()));
            locObj.put("mailCode", nullify(getMailCode()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            // nullify returns these group objects unchanged, so all five sections are written even
            // when one is empty after a failed put.
            obj.put("connection", nullify(connObj));
            obj.put("cellular", nullify(cellObj));
            obj.put("wifi", nullify(wifiObj));
            obj.put("device", nullify(devObj));
            obj.put("location", nullify(locObj));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // A new object is built from the current fields on each call. Called before onPrepared,
        // every leaf value comes out as JSON null.
        return obj;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getLac()
     */
    @Override
	public int getLac()
    {
        return lac;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getLanguage()
     */
    @Override
	public String getLanguage(){
    	return language;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getLatitude()
     */
    @Override
	public double getLatitude()
    {
        return latitude;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getLongitude()
     */
    @Override
	public double getLongitude()
    {
        return longitude;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getMailCode()
     */
    @Override
	public String getMailCode()
    {
        return mailCode;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getManufacturer()
     */
    @Override
	public String getManufacturer()
    {
        return manufacturer;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getMcc()
     */
    @Override
	public int getMcc()
    {
        return mcc;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getMnc()
     */
    @Override
	public int getMnc()
    {
        return mnc;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getModel()
     */
    @Override
	public String getModel()
    {
        return model;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getOs()
     */
    @Override
	public String getOs()
    {
        return os;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getProvider()
     */
    @Override
	public String getProvider()
    {
        return provider;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getRegion()
     */
    @Override
	public String getRegion()
    {
        return region;
    }

    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getSsid()
     */
    @Override
	public String getSsid()
    {
        return ssid;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getTechnology()
     */
    @Override
	public String getTechnology()
    {
        return technology;
    }
    /* (non-Javadoc)
     * @see com.pritavex.nat.sdk.DeviceInfoProvider#getVerticalAccuracy()
     */
    @Override
	public double getVerticalAccuracy(){
    	return verticalAccuracy;
    }
}
