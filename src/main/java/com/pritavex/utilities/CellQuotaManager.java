package com.pritavex.utilities;

import android.content.Context;

import com.pritavex.utilities.dsc.TUUpdaterFactory;

/**
 * This class exists to enforce a maximum monthly limit on data sent over mobile connections. It is quite
 * conservative and will err on the side of overestimating usage based on packet overhead.
 */
public class CellQuotaManager {

    //The variable below can be changed to adjust the length of a given monthly interval (to be longer then 30 days for instance)
  /**@hide*/  static final long QUOTA_PERIOD_DAYS = 30;

    /**
     * Computed in long arithmetic because QUOTA_PERIOD_DAYS is long. 30 days is 2,592,000,000 ms,
     * which is above Integer.MAX_VALUE. The field is not final, so package code can change the
     * period at runtime.
     */
    static long QUOTA_PERIOD_MILLIS = QUOTA_PERIOD_DAYS * 24 * 60 * 60 * 1000;


    /**
     * Overhead added to each export by packetCost.
     */
    private static final int HEADER_BYTES = 28;
    /**
     * Overhead added to each billed packet by billedBytes.
     */
    private static final int TRAILER_BYTES = 40;
    private static final int MAX_PACKET_BYTES = 1500;

    /**
     * Converts the stored start time for the cell quota interval (number of milliseconds
     * since January 1st 1970 GMT as a String), into a long integer object
     *
     * @param context
     * @return A long variable corresponding to the latest time that the MonthlyCellQuotaStartTime preference
     * was updated, or, if no start time was saved yet, the time the method was called (which is then stored)
     */
    private static long getQuotaStartTime(Context context)
    {
        // The first check ever stores the current time, so the first interval starts at that
        // moment. A non-numeric stored value makes Long.parseLong throw NumberFormatException to
        // the caller.
        String startTimeStr = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceMonthlyCellQuotaStartTimeKey);
        long startTime = System.currentTimeMillis();
        if (startTimeStr != null) {
            startTime = Long.parseLong(startTimeStr);
        } else {
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceMonthlyCellQuotaStartTimeKey, String.valueOf(startTime));
        }
        return startTime;
    }

    /**
     * Resets the MonthlyCellQuotaStartTime preference to be the current time in milliseconds as a String
     * @param context
     */
    private static void resetQuotaStartTime(Context context)
    {
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceMonthlyCellQuotaStartTimeKey,
                String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Resets the mobile quota interval if it has been more than the duration of an interval (defaults to 30 days)
     * @param context
     * @return whether or not a reset of the quota occurred
     */
    private static synchronized boolean  resetQuotaIfExpired(Context context) {
      /*
       * Subtract the start time from the current time. If the difference is
       * greater than the length of an interval, reset the start time
       */
            long quotaStartTime = getQuotaStartTime(context);
            boolean resetOccurred = false;
            // A clock set backwards makes this negative, so no reset happens.
            long timeSinceQuotaStart = System.currentTimeMillis() - quotaStartTime;
            if (timeSinceQuotaStart >= QUOTA_PERIOD_MILLIS) {
                // Start time and usage are reset together, so the new interval begins at zero
                // usage.
                resetQuotaStartTime(context);
                resetUsage(context);
                resetOccurred = true;
            }
            return resetOccurred;
    }

    /**
     * Returns the monthly mobile quota from the updater settings
     * @param context
     * @return
     */
    private static long getMonthlyQuota(Context context) {
        return TUUpdaterFactory.getATuUpdater(context).getMobileMonthlyQuota();
    }

    /**
     * Returns the current usage in bytes for the interval
     * @param context
     * @return
     */
    private static long getCurrentUsage(Context context) {
        String usageStr = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceCurrentMonthlyCellUsageKey);
        // A missing value is stored as "0" first, so later reads find a number.
        if(usageStr == null) {
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceCurrentMonthlyCellUsageKey, "0");
            usageStr = "0";
        }
        return Long.parseLong(usageStr);
    }

    /**
     * Returns the remaining quota in bytes for the interval
     * @param context
     * @return
     */
    private static long getRemainingQuota(Context context) {
        // Negative when the monthly quota is lowered below the usage already recorded. In that
        // case every request is refused, even one for zero bytes.
        return getMonthlyQuota(context) - getCurrentUsage(context);
    }

    /**
     * Adds on to the current usage for the interval
     * @param context
     * @param bytes
     */
    private static void addUsage(Context context, long bytes) {
        long vol = getCurrentUsage(context);
        vol += bytes;
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceCurrentMonthlyCellUsageKey, String.valueOf(vol));
    }

    /**
     * Resets the mobile usage in bytes for the interval
     * @param context
     */
    private static void resetUsage(Context context) {
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceCurrentMonthlyCellUsageKey, "0");
    }

    /**
     * Returns the total cost (in bytes) after padding to packet length
     * @param numExport
     * @param avgBytes
     * @param writeBytes
     * @param readBytes
     * @return
     */
    private static long totalCost(int numExport, int avgBytes, long writeBytes, long readBytes) {
        // Exports are charged a header each, while writes and reads are each billed as whole
        // packets.
        long mapping = packetCost(numExport, avgBytes);
        long transfer = paddedSize(writeBytes, readBytes);
        return mapping + transfer;
    }

    private static long paddedSize(long writeBytes, long readBytes) {
        return billedBytes(writeBytes) + billedBytes(readBytes);
    }

    /**
     * Usage quota enforcement entry point. It checks that the usage interval is valid,
     * but otherwise is just a pass-through to {@link #consumeIfAvailable(Context, long)}
     * @param context
     * @param numExport
     * @param avgBytes
     * @param writeBytes
     * @param readBytes
     * @return whether or not the estimated cost of the exports and transfers remains in this interval
     */
    public static boolean tryConsumeQuota(Context context, int numExport, int avgBytes,
                                          long writeBytes, long readBytes)
    {
        // The reset runs before the cost check, so usage from an expired interval never blocks a
        // request.
        resetQuotaIfExpired(context);
        return consumeIfAvailable(context, totalCost(numExport, avgBytes, writeBytes, readBytes));
    }

    /**
     * Usage quota enforcement entry point. It checks that the usage interval is valid,
     * but otherwise is just a pass-through to {@link #consumeIfAvailable(Context, long)}
     * @param context
     * @param numExport
     * @param avgBytes
     * @return whether or not the estimated cost of the exports remains in this interval
     */
    public static boolean tryConsumeQuota(Context context, int numExport, int avgBytes) {
        resetQuotaIfExpired(context);
        return consumeIfAvailable(context, packetCost(numExport, avgBytes));
    }

    /**
     * Returns the total cost in bytes after adding the header length to each export
     * @param numExport
     * @param avgBytes
     * @return
     */
    private static long packetCost(int numExport, int avgBytes) {
        // Cast to long before multiplying so the product cannot overflow int. Example: 10 exports
        // of 100 bytes cost 10 * (100 + 28) = 1280.
        return (long) numExport * (avgBytes + HEADER_BYTES);
    }

    /**
     * Usage quota enforcement entry point. It checks that the usage interval is valid,
     * but otherwise is just a pass-through to {@link #consumeIfAvailable(Context, long)}
     * @param context
     * @param bytes
     * @return whether or not there are at least the billed <code>bytes</code> remaining in this interval
     */
    public static boolean tryConsumeBytes(Context context, long bytes) {
        resetQuotaIfExpired(context);
        return consumeIfAvailable(context, billedBytes(bytes));
    }

    /**
     * Adds on to the stored value for the current interval's usage
     * @param context
     * @param bytes
     * @return whether or not there are at least <code>bytes</code> left in the usage quota for this interval
     */
    private static synchronized boolean consumeIfAvailable(Context context, long bytes) {

        // Synchronized on the class so the check and the addition cannot interleave between
        // threads. A refused request records nothing, and a request equal to the remaining quota
        // is allowed.
        boolean result = false;
        if(bytes <= getRemainingQuota(context)) {
            result = true;
            addUsage(context, bytes);
        }
        return result;
    }

    /**
     * Returns bytes that have been adjusted to account for packetization
     * @param bytes
     * @return
     */
    private static long billedBytes(long bytes) {
        // Zero bytes cost nothing. Any other amount is billed as the payload divided by the packet
        // size, plus four, full packets. Example: 1000 bytes gives 5 packets of 1040 = 5200; 3000
        // bytes gives 6 packets of 1540 = 9240.
        if(bytes != 0) {
            // Packet size is the smaller of the payload and the maximum packet size
            long mtu = MAX_PACKET_BYTES;
            if (bytes <= MAX_PACKET_BYTES) {
                mtu = bytes;
            }
            long newCost = (bytes / mtu) + 1 + 3;
            bytes = (mtu + TRAILER_BYTES) * newCost;
        }
        return bytes;
    }
}
