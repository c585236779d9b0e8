/*
 * Holds the SDK's process-wide state in static fields, each behind a getter and setter: lifecycle
 * flags, session and device keys, timers, system managers, traffic counters and the SQLite
 * database handle. Most accessors read or write their field without locking. Only the
 * background-active flag, the connection id, the database getter and the background-check getter
 * are synchronized on the class. Several getters create their value on first use: the database
 * through DatabaseUtils.initDatabases, the Wi-Fi manager through
 * AutomatedCollection.enableWifiManager, and the poll timer and background check directly. The
 * context comes from the application given to setApplication when there is one, otherwise from
 * setContext.
 */
package com.pritavex.nat.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TU_PhoneStateListener;
import com.pritavex.utilities.connection.ConnectionInfo;
import com.pritavex.utilities.dsc.UpdateManager;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;

import java.util.Timer;

/**
 * Internal SDK state representation
 * 
 * TNAT Internal Class
 * 
 */
class SdkState
{
    /**
     * Synchronized with setBackgroundActive on the class lock, and the field is also volatile, so
     * a change made on one thread is seen by reads on others.
     */
    static synchronized boolean isBackgroundActive()
    {

        return backgroundActive;
    }

    static UpdateManager getUpdateManager()
    {
        return updateManager;
    }

    /**
     * connectionId is read and written under the class lock; the volatile field also covers readers
     * that skip the lock.
     */
    static synchronized int getConnectionId()
    {
        return connectionId;
    }

    static long getTotalTxBytes()
    {
        return totalTxBytes;
    }

    static long getTotalRxBytes()
    {
        return totalRxBytes;
    }

    static TU_PhoneStateListener getPhoneStateListener()
    {
        return phoneStateListener;
    }

    static ConnectionInfo getConnectionMonitor()
    {
        return connectionMonitor;
    }

    static int getLastStatus()
    {
        return lastStatus;
    }

    static String getSessionId()
    {
        return sessionId;
    }

    static String getSessionKey()
    {
        return sessionKey;
    }

    static long getLastTime()
    {
        return lastTime;
    }

    static BroadcastReceiver getReceiver()
    {
        return receiver;
    }

    static Timer getTimer()
    {
        return timer;
    }

    protected static NatConfigurationContainer getState()
    {
        return state;
    }

    static TUGooglePlayLocationServices getLocationServices()
    {
        return locationServices;
    }

    /**
     * With no handle held, DatabaseUtils.initDatabases creates the helper if needed and stores
     * getWritableDatabase's result through setDatabase. If that throws, the error is logged there
     * and this returns null. The class lock means a second caller waiting here finds the handle
     * already set instead of opening it again.
     */
    protected static synchronized SQLiteDatabase getDatabase()
    {
        if (database == null)
        {
            DatabaseUtils.initDatabases();
        }
        return database;
    }

    /**
     * In this class the field is assigned only by setWifiManager, so the lazy path returns a
     * non-null manager only if enableWifiManager sets it that way.
     */
    static WifiManager getWifiManager()
    {
        if (wifiManager == null)
        {
            AutomatedCollection.enableWifiManager();
        }
        return wifiManager;
    }

    static TNAT_DB_Helper getDbHelper()
    {
        return dbHelper;
    }

    static String getDeviceKey()
    {
        return deviceKey;
    }

    static boolean isReady()
    {
        return ready;
    }

    static Application getApplication()
    {
        return application;
    }

    static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Synchronized so that concurrent first calls share one TNAT_SDK_BackgroundCheck instead of
     * each creating one.
     */
    static synchronized TNAT_SDK_BackgroundCheck getBackgroundCheck()
    {
        if (backgroundCheck == null)
        {
            backgroundCheck = new TNAT_SDK_BackgroundCheck();
        }

        return backgroundCheck;
    }

    static void setCpuUsage(double usage)
    {
        cpuUsage = usage;
    }

    /**
     * app must be non-null, since its application context is read here. That context is also kept
     * in thisContext, which getContext falls back to.
     */
    static void setApplication(Application app)
    {
        application = app;
        thisContext = app.getApplicationContext();
    }

    static void setWifiManager(WifiManager manager)
    {
        wifiManager = manager;
    }

    static void setDbHelper(TNAT_DB_Helper helper)
    {
        dbHelper = helper;
    }

    protected static void setState(NatConfigurationContainer state)
    {
        SdkState.state = state;
    }

    static void setConnectionMonitor(ConnectionInfo connectionMonitor)
    {
        SdkState.connectionMonitor = connectionMonitor;
    }

    static void setUpdateManager(UpdateManager updateManager)
    {
        SdkState.updateManager = updateManager;
    }

    static void setLocationServices(TUGooglePlayLocationServices locationServices)
    {
        SdkState.locationServices = locationServices;
    }

    static void setTimer(Timer timer)
    {
        SdkState.timer = timer;
    }

    static synchronized void setBackgroundActive(boolean active)
    {
        backgroundActive = active;
    }

    static synchronized void setConnectionId(int connectionId)
    {
        SdkState.connectionId = connectionId;
    }

    protected static boolean isRunning()
    {
        return running;
    }

    static void setPollTimer(Timer timer)
    {
        SdkState.pollTimer = timer;
    }

    protected static void setRunning(boolean running)
    {
        SdkState.running = running;
    }

    static void setLastStatus(int status)
    {

        lastStatus = status;
    }

    protected static void setContext(Context context)
    {

        SdkState.thisContext = context;
    }

    /**
     * While an application is set, its application context is returned and any value passed to
     * setContext is ignored.
     */
    protected static Context getContext()
    {

        return getApplication() == null ? thisContext : getApplication().getApplicationContext();
    }

    static void setDatabase(SQLiteDatabase database)
    {
        SdkState.database = database;
    }

    static void setSessionId(String sessionId)
    {
        SdkState.sessionId = sessionId;
    }

    static void setInitialized(boolean isInitialized)
    {
        SdkState.isInitialized = isInitialized;
    }

    static void setSessionKey(String key)
    {
        SdkState.sessionKey = key;
    }

    static void setReady(boolean ready)
    {
        SdkState.ready = ready;
    }

    static void setDeviceKey(String deviceKey)
    {
        SdkState.deviceKey = deviceKey;
    }

    static void setEnabled(boolean enabled)
    {
        SdkState.enabled = enabled;
    }

    static TelephonyManager getTelephonyManager()
    {
        return telephonyManager;
    }

    static void setTelephonyManager(TelephonyManager manager)
    {
        telephonyManager = manager;
    }

    static void setTotalTxBytes(long txBytes)
    {
        totalTxBytes = txBytes;
    }

    static void setTotalRxBytes(long rxBytes)
    {
        totalRxBytes = rxBytes;
    }

    static void setLastTime(long time)
    {
        lastTime = time;
    }

    protected static boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * The field starts with a Timer, so a new one is created here only after setPollTimer was
     * given null.
     */
    static Timer getPollTimer()
    {
        if (pollTimer == null)
        {
            pollTimer = new Timer();
        }

        return pollTimer;
    }

    static double getCpuUsage()
    {
        return cpuUsage;
    }

    /**
     * Created when the class is initialized, with the time at that moment, and never replaced
     * because it is final.
     */
    private static final BroadcastReceiver receiver = new WifiScanReceiver(System.currentTimeMillis());

    /**
     * Starts as a default container until setState replaces it.
     */
    private static NatConfigurationContainer state = new NatConfigurationContainer();

    /*
     * Whether the SDK is currently running.
     */
    private static boolean running = false;

    /**
     * Stays the empty string until setDeviceKey is called.
     */
    private static String deviceKey = "";

    /*
     * The id of the current connection row.
     */
    private static volatile int connectionId = -1;

    private static TUGooglePlayLocationServices locationServices = null;

    private static TelephonyManager telephonyManager = null;

    private static TU_PhoneStateListener phoneStateListener = new TU_PhoneStateListener();

    /*
     * The SDK's {@link Context}.
     */
    private static Context thisContext = null;

    /*
     * The helper used to open the SDK SQLite database.
     */
    private static TNAT_DB_Helper dbHelper = null;

    /**
     * Holds -1 until the first setLastStatus call.
     */
    private static int lastStatus = -1;

    private static String sessionId = "";

    private static String sessionKey = "";

    private static long lastTime = 0;

    /**
     * Created when the class is initialized and replaced only through setTimer.
     */
    private static Timer timer = new Timer();

    private static volatile Timer pollTimer = new Timer();

    private static boolean active = true;

    /*
     * Tells whether tnat has been initialized or not. 
     */
    private static boolean isInitialized = false;

    private static ConnectionInfo connectionMonitor = new ConnectionInfo();

    /*
     * The total amount of TX bytes on the devices since last boot.
     */
    private static long totalTxBytes = TrafficStats.getTotalTxBytes();

    /*
     * The total amount of RX bytes on the devices.
     */
    private static long totalRxBytes = TrafficStats.getTotalRxBytes();

    private static UpdateManager updateManager = null;

    private static boolean ready = false;
    /**
     * Set only by setApplication; while it is null, getContext returns thisContext.
     */
    private static Application application = null;

    /**
     * Read once at class load; later changes inside TUException are not seen unless
     * setCpuUsage is called.
     */
    private static double cpuUsage = TUException.getDefaultErrorCode();

    private static boolean enabled = true;

    /**
     * Volatile, and also written and read under the class lock by its synchronized accessors.
     */
    private static volatile boolean backgroundActive = false;

    private static TNAT_SDK_BackgroundCheck backgroundCheck = null;

    /*
     * Tag for logging information for this project.
     */
    static final String logTag = "TNATLogs";

    /**
     * Null until the first getDatabase or setDatabase call; passing null to setDatabase makes the
     * next getDatabase open the database again.
     */
    private static SQLiteDatabase database;

    private static WifiManager wifiManager;
}
