package com.pritavex.utilities.tuobject;

/**
 * The groups of fields a TUObject fills.
 */
public enum TUObjectFieldFlags {
    TUObjectCellular,
    TUObjectConnection,
    TUObjectDevice,
    TUObjectLocation,
    TUObjectWiFi
}
