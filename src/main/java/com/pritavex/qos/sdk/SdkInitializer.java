/*
 * Marks the SDK ready by storing the Android Context and an initialized flag in QoSSdkConstants;
 * unInitializeSDK clears only the flag, not the stored context.
 */
package com.pritavex.qos.sdk;

import android.content.Context;

class SdkInitializer {

    protected static void initialize(Context context) {
        QoSSdkConstants.setContext(context);
        QoSSdkConstants.setInitialized(true);
    }

    protected static boolean isInitialized() {
        return QoSSdkConstants.isInitialized();
    }

    public static void unInitializeSDK() {
        QoSSdkConstants.setInitialized(false);
    }
}
