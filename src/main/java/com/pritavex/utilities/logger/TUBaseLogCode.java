package com.pritavex.utilities.logger;

/**
 * The log levels and their int codes. Each level owns the codes from low to high; every code at or
 * above ERROR.low is an error (the coded errors 121 and 190 among them).
 */
public enum TUBaseLogCode {
    DEBUG(1, 9),
    INFO(10, 29),
    WARNING(30, 99),
    ERROR(100, 199);

    public final int low;
    public final int high;

    TUBaseLogCode(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public static boolean isError(int code) {
        return code >= ERROR.low;
    }
}
