/*
 * Checked exception whose message is also kept in a separate exception field, together with fixed
 * message texts for setup and device failures and two derived numeric codes. The String
 * constructor sets both the superclass message and the field. The no-argument constructor leaves
 * getMessage() null, while getException() returns "Exception".
 */
package com.pritavex.utilities;

public class TUException extends Exception {

    /**
     * Fixed message texts; passing one to TUException(String) makes getMessage() and
     * getException() both return it.
     */
    public static final String InitializationException = "Initialization Exception. Please initialize the SDK.";
    public static final String DeviceNotSupported = "This device is currently not supported.";
    public static final String DefaultAPIKeyException = "Your Tutela API Key is an invalid API key. Please initialize with a valid API key.";
    public static final String InvalidAPIKeyException = "Missing API key. Please initialize with a valid API key.";
    public static final String InvalidCertificateException = "The Certificate provided with this SDK has failed, Please update SDK to fix issue";
    public static final String DeviceNotRegisteredException = "This device is currently not registered. Please register the SDK using the API call provided to continue.";
    public static final String SDKAlreadyInitializedException = "SDK has already been initialized. Please set the configuration before calling initialize methods";
    public static final String ConfigMissingException = "TutelaSDKConfig is null. Please add valid TutelaSDKConfig";
    public static final String ServiceMissingException = "Missing TutelaSDKService declaration. Please add the `com.pritavex.sdk.framework.TutelaSDKService` to your app manifest";
    public static final String ApplicationMissingException = "Missing application reference. Please initialize with application reference.";
    public static final String OutOfBoundsException = "Specified value is below minimum or above maximum threshold. See the Documentation for help.";
    public static final String SecurityCheckException = "Device has failed security check";

    /**
     * Package-private and mutable; each constructor assigns it.
     */
    String exception = "Exception";
    /**
     * Base code returned by getDefaultErrorCode; getDefaultTestNotPerformedCode derives its value
     * from this one.
     */
    private static int defaultErrorCode = -32768;

    /**
     * Construct this exception class
     */
    public TUException() {
        // Only the field gets a default; super() has no message here, so getMessage() stays null.
        exception = "Exception";
    }

    /**
     * Construct this exception with a detailed message.
     * 
     * @param message
     *            Detailed explanation of exception cause
     */
    public TUException(String message) {
        super(message);
        // Mirrors the message so getException() matches getMessage(); a null message stays null in
        // both.
        exception = message;
    }

    public String getException() {
        return exception;
    }

    public static int getDefaultErrorCode() {
        return defaultErrorCode;
    }

    public static int getDefaultTestNotPerformedCode() {
        // Integer division: -32768 / 2 = -16384 exactly, so nothing is lost to rounding.
        return defaultErrorCode / 2;
    }
}
