package com.pritavex.nat.sdk;

import com.pritavex.utilities.TUException;

/**
 * The SDK's public class: a host app calls these static members, each handing on to the class
 * that holds the work.
 */
public class TNAT_SDK {

    /**
     * The location request priorities. The configuration selects one by its 1-based index, so the
     * order stays.
     */
    public enum TTNATLocationRequestType {
        PRIORITY_BALANCED_POWER_ACCURACY, PRIORITY_HIGH_ACCURACY, PRIORITY_LOW_POWER
    }

    public static boolean isRunning() {
        return SdkState.isRunning();
    }

    public static boolean isInitialized() {
        return SdkState.isInitialized();
    }

    public static void stop() throws TUException {
        AutomatedCollection.fullStop2();
    }

    public static int getDefaultErrorCode() {
        return TUException.getDefaultErrorCode();
    }

    public static int getDefaultTestNotPerformedCode() {
        return TUException.getDefaultTestNotPerformedCode();
    }

    public static String getInitializationCompleteAction() {
        return NatSdkConstants.getInitCompleteTag();
    }

    public static String getInitializationComplete_SuccessExtra() {
        return NatSdkConstants.getInitSuccessTag();
    }

    public static String getIncomingDSC_Extra() {
        return NatSdkConstants.getInitIncomingDscTag();
    }
}
