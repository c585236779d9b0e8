package com.pritavex.nat.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.pritavex.utilities.TUException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class will perform a similar function to that on Android with the Application.ActiveCallbacks class 
 * These functions will utilize the Background recognition functions available at the 14 API version
 * 
 *
 */
@SuppressLint("NewApi")
public class TNAT_SDK_BackgroundCheck implements Application.ActivityLifecycleCallbacks
{
    /**
     * This will store a boolean flag describing whether or not the app is currently in the background
     */
    private static boolean inBackground = false;
    /**
     * This will store a flag if the configuration is changing so we can account for that case
     */
    private static boolean configChanging = false;
    /**
     * This will store the component callbacks object
     */
    private static BackgroundCheck componentCallbacks = new BackgroundCheck();

    /**
     * This will store whether the SDK was running when the app entered the background
     */
    private static boolean sdkWasRunning = false;
    /**
     * This will store the states of the activities
     */
    static HashMap activityStates = new HashMap();

    /**
     * The constructor so we call the reset method to set everything up
     */
    public TNAT_SDK_BackgroundCheck()
    {
        // activityStates is static, so building a second instance discards the states tracked so
        // far.
        initActivityStates();

    }

    /**
     * This will create the activity states map to be empty and ready to track states
     */
    private void initActivityStates()
    {
        activityStates = new HashMap();

    }

    /**
     * When registering an application to the callback. 
     * - Verifies that the os version is supported
     * @param application
     * @throws TUException
     */
    static void register(Application application, TNAT_SDK_BackgroundCheck activityCallbackObject) throws TUException
    {

    	if(application == null){
    		throw new TUException("This device is currently not "
                    + "registered. Please register the SDK using the API call provided to continue.");
    	
    	
    	}
    	// Registration happens once. While SdkState reports ready, later calls do nothing, even
    	// with a different application or callback object.
    	if(SdkState.isReady() == false){
    	
    		// registerActivityLifecycleCallbacks needs API 14, so older versions throw instead of
    		// registering.
    		if (android.os.Build.VERSION.SDK_INT >= 14)
    		{
    			SdkState.setApplication(application);
    			application.registerComponentCallbacks(componentCallbacks);
    			application.registerActivityLifecycleCallbacks(activityCallbackObject);
    			SdkState.setReady(true);
    		} else
    		{
    			throw new TUException("This device is currently not supported.");
    		}
    	}
    }
    private static boolean isConfigChanging(){
    	return configChanging;
    
    }
    /**
     * This will test if the app is in the background or not
     * @return
     */
    static boolean isInBackground()
    {
        return inBackground;
    }

    /**
     * This will call a check to see if all of the activities are inactive to see if we should move to background mode
     */
    static boolean allActivitiesStopped()
    {
        // Values are 1 for started and 0 for stopped, keyed by getLocalClassName, so instances of
        // the same class share one entry. An empty map counts as all stopped.
        for (Iterator i = activityStates.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            if ((Integer) activityStates.get(entry.getKey()) == 1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This will check the state of things to see if we should be running the SDK or not
     */
    private static void checkBackgroundState()
    {
        try
        {
            // For example, {Main:0, Settings:1} means an activity is still started, so the app is
            // not in the background.
            if (allActivitiesStopped())
            {
            	ErrorReporter.logInfo("TNAT_SDK_BackgroundCheck","Application has entered background");
                //now we should set the in background to be true
                TNAT_SDK_BackgroundCheck.setInBackground(true);
            	// Records whether collection should resume when an activity next starts.
            	sdkWasRunning = (TNAT_SDK.isRunning() == true || AutomatedCollection.dscUpdatePending == true) ? true : false;
                //we are entering the background so we should be closing now
            	if (!SdkState.isEnabled()){
            		AutomatedCollection.stop(true);
            	}
            } 
            //if some activity is still started then we might need to handle this
            else
            {
            	//did we state that the sdk was running?
            	if (sdkWasRunning){
            		// Cleared before resuming, so later starts in the foreground do not resume
            		// again.
            		sdkWasRunning = false;
            		//call the resume method
            		AutomatedCollection.resumeOnForeground(SdkState.getContext(), SdkState.getDeviceKey());
            	}
            	setInBackground(false);
            }
        } catch (TUException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When unregistering the application from receiving callbacks on the activity lifecycles.
     * - This performs the required checks to support the android api levels
     * @param application
     * @param activityCallbackObject
     * @throws TUException
     */
    static void unregister(Application application, TNAT_SDK_BackgroundCheck activityCallbackObject) throws TUException
    {
        if (application == null)
        {
        	throw new TUException("This device is currently not "
                    + "registered. Please register the SDK using the API call provided to continue.");
        	
        }
        if (SdkState.isReady())
        {
        	if (android.os.Build.VERSION.SDK_INT >= 14)
            {
            	application.unregisterComponentCallbacks(componentCallbacks);
            	application.unregisterActivityLifecycleCallbacks(activityCallbackObject);
            	SdkState.setReady(false);
        	} else
            {
            	throw new TUException("This device is currently not supported.");
            }
        }        
    }
    /**
     * This will set the config changing state
     * @param changing
     */
    static void setConfigChanging(Boolean changing){
    	// Unboxing a null Boolean throws NullPointerException.
    	configChanging = changing;
    }
    /**
     * This will set the app in background 
     * @param value
     */
    static void setInBackground(boolean value)
    {
        inBackground = value;
    }

    /**
     * This will set the sdk initialized boolean
     * @param value
     */
    private static void setSdkInitialized(boolean value)
    {
       // Sets SdkState's initialized flag; inBackground is not touched.
       SdkState.setInitialized(value);
    }

    /**
     * This method will set the public static SDK variable
     * @param running
     */
    public static void setVar(boolean running)
    {
        setSdkInitialized(running);
    }

    /**
     * the activity methods
     */
    @SuppressLint("UseSparseArrays")

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    /**
     * Only the started and stopped callbacks drive background tracking; the others do nothing.
     */
    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    /**
     * After a configuration change, the stops are not recorded and the first start only clears the
     * flag. The map therefore keeps its earlier values, and a recreate does not look like leaving
     * the foreground.
     */
    @Override
    public void onActivityStarted(Activity activity)
    {
    	//check to see if the configuration is being changed
        if (!isConfigChanging()){
        	//set the hashmap value of the class name to this boolean
            activityStates.put(activity.getLocalClassName(), 1);
            //now we need to perform a test
            checkBackgroundState();
        } else {
        	//set the configuration change to be complete this will reset the flag for the next time
        	setConfigChanging(false);
        }
    }
    
    /**
     * we will use activity halter to see if our sdk has entered a background state
     * @param activity
     */
    @Override
    public void onActivityStopped(Activity activity)
    {
    	//check to see if the configuration is being changed
        if (!isConfigChanging()){
	    	//set the hashmap value of the class name to this boolean
	        activityStates.put(activity.getLocalClassName(), 0);
	      //now we need to perform a test
	        checkBackgroundState();
        }
    }

    /**
     * This will store the backgorund check component
     * 
     *
     */
    public static class BackgroundCheck implements ComponentCallbacks2
    {
        /**
         * This will simply make sure to construct this object
         */
        protected BackgroundCheck()
        {

        }
    /**
     * This will check the configuration of the callbacks
     */
        @Override
        public void onConfigurationChanged(Configuration config)
        {       
            // Makes the next onActivityStarted skip recording and clear this flag. Activity stops in
            // between are also not recorded.
            TNAT_SDK_BackgroundCheck.setConfigChanging(true);
            ErrorReporter.logInfo("ConfigurationChanged", "The configurationChanged has changed");
            
        }

        /**
         * Memory callbacks are not used for background tracking.
         */
        @Override
        public void onLowMemory()
        {

        }


        @Override
        public void onTrimMemory(int level)
        {

        }

    }
}
