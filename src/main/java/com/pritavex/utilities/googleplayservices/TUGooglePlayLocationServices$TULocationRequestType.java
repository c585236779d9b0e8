package com.pritavex.utilities.googleplayservices;

/**
 * Each value is passed unchanged as the priority of the location request.
 */
public enum TUGooglePlayLocationServices$TULocationRequestType {
    PRIORITY_BALANCED_POWER_ACCURACY(102),
    PRIORITY_HIGH_ACCURACY(100),
    PRIORITY_LOW_POWER(104);

    private final int requestPriority;

    TUGooglePlayLocationServices$TULocationRequestType (int _requestPriority)
    {
        requestPriority = _requestPriority;
    }

    public int getLocationRequestPriority() {
        return requestPriority;
    }
}
