package com.pritavex.sdk.framework.extended;

/**
 *         The mode that the SDK will run in. By default, will run as service
 *         in background.
 */

public enum TutelaSDKConfig$TutelaSDKInitMode {
    /**
     * The builder switches on these names, so reordering them does not change its mapping.
     */
    BACKGROUND, FOREGROUND, BACKGROUND_SERVICE, FOREGROUND_SERVICE
}
