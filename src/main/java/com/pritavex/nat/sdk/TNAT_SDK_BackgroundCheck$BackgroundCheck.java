package com.pritavex.nat.sdk;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * This will store the backgorund check component
 * 
 *
 */
public class TNAT_SDK_BackgroundCheck$BackgroundCheck implements ComponentCallbacks2
{
    /**
     * This will simply make sure to construct this object
     */
    protected TNAT_SDK_BackgroundCheck$BackgroundCheck()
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
    public void onTrimMemory(int arg0)
    {

    }

}
