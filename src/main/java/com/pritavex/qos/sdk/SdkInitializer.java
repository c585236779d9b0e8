package com.pritavex.qos.sdk;

import android.content.Context;

class SdkInitializer {

    protected static void initialize(Context main) {
        QoSSdkConstants.setContext(main);
        QoSSdkConstants.setInitialized(true);
    }

    protected static boolean isInitialized() {
        return QoSSdkConstants.isInitialized();
    }

    public static void unInitializeSDK() {
        QoSSdkConstants.setInitialized(false);
    }
}
