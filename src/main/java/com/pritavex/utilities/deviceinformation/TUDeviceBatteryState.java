/*
 * Numeric battery-state codes reported by BatteryReceiver. They differ from BatteryManager's
 * status numbers, so BatteryReceiver translates between the two.
 */
package com.pritavex.utilities.deviceinformation;

public enum TUDeviceBatteryState {

    TUDeviceBatteryStateUnknown(1),

    TUDeviceBatteryStateCharging(4),

    TUDeviceBatteryStateDischarging(2),

    TUDeviceBatteryStateNotCharging(3),

    TUDeviceBatteryStateFull(5);

    private int value;

    TUDeviceBatteryState(int value) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }
}
