/*
 * Holds one app's identity, byte counters and uptime figures across repeated polls. Start byte
 * counts are fixed at construction; each update call replaces the current count and recomputes the
 * delta from that start, clamping it at 0. updateTotalAppUptime carries uptime across process
 * restarts by banking the previous total whenever a newer start time appears.
 */
package com.pritavex.utilities.applicationdata;

import android.os.SystemClock;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

public class TUApplicationObject {
    private String Name = "";
    private String PackageName = "";
    private int uid = -1;
    /**
     * Latest counts; both the getInitial and getTotal getters return these.
     */
    private long ulBytes = -1;
    private long dlBytes = -1;
    private long ulBytesDelta = -1;
    private long dlBytesDelta = -1;
    /**
     * Counts at construction, never changed later; they are the baseline for the deltas.
     */
    private long ulBytesStart = -1;
    private long dlBytesStart = -1;
    /**
     * Stays -1 until an update arrives while the app is in the foreground.
     */
    private long deltaAppUptime = -1;
    private long TotalAppUptime = -1;
    /**
     * Uptime banked from earlier process lifetimes, added to the current lifetime's uptime.
     */
    private long earlierAppUptime = 0;
    private long firstInstallTime = -1;
    private long lastUpdateTime = -1;
    /**
     * Wall-clock milliseconds at construction, the base for deltaAppUptime.
     */
    private long packageUptime = -1;
    /**
     * Start time of the tracked process in milliseconds since boot, or -1 when unknown.
     */
    private long packageStartTime = -1;

    /**
     * Leaves the install time, update time, start time and total uptime at -1.
     */
    TUApplicationObject(String name, String packageName, int UID, long uploadData, long downloadData) {
        Name = name;
        PackageName = packageName;
        uid = UID;
        ulBytes = uploadData;
        dlBytes = downloadData;
        ulBytesStart = uploadData;
        dlBytesStart = downloadData;
        ulBytesDelta = 0;
        dlBytesDelta = 0;
        packageUptime = System.currentTimeMillis();
    }

    TUApplicationObject(String name, String packageName, int UID, long uploadData, long downloadData,
            long totalAppUptime, long appStartTime, long firstInstallTime, long lastUpdateTime) {
        Name = name;
        PackageName = packageName;
        uid = UID;
        ulBytes = uploadData;
        dlBytes = downloadData;
        ulBytesDelta = 0;
        dlBytesDelta = 0;
        ulBytesStart = uploadData;
        dlBytesStart = downloadData;
        packageUptime = System.currentTimeMillis();
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        packageStartTime = appStartTime;
        TotalAppUptime = totalAppUptime;
    }

    public long getDeltaAppUptime() {
        return deltaAppUptime;
    }

    public long getDownloadBytesDelta() {
        return dlBytesDelta;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    long getInitialDownloadBytes() {
        return dlBytes;
    }

    long getInitialUploadBytes() {
        return ulBytes;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getName() {
        return Name;
    }

    public String getPackageName() {
        return PackageName;
    }

    public long getTotalAppUptime() {
        return TotalAppUptime;
    }

    public long getTotalRxBytes() {
        return dlBytes;
    }

    public long getTotalTxBytes() {
        return ulBytes;
    }

    public int getUID() {
        return uid;
    }

    public long getUploadBytesDelta() {
        return ulBytesDelta;
    }

    /**
     * E.g. created at 1000 and updated at 61000 gives 60000; in the background, the previous value
     * is kept.
     */
    void updateApplicationUptimeDelta(long now, boolean isForeground) {
        if (isForeground) {
            deltaAppUptime = now - packageUptime;
        }
    }

    void updateDownloadBytes(long downloadData) {
        // E.g. start 5000 and current 7500 gives 2500; a current count below the start, such as
        // after a counter reset, gives 0.
        dlBytesDelta = downloadData - dlBytesStart;
        if (dlBytesDelta < 0) {
            dlBytesDelta = 0;
        }
        dlBytes = downloadData;
    }

    void updateLastUpdateTime(long lastUpdate) {
        lastUpdateTime = lastUpdate;
    }

    void updateTotalAppUptime(AndroidAppProcess process) {
        try {
            if (process != null && process.foreground) {
                long appStartTime = (process.stat().starttime() / TUApplicationDataUsage.DEFAULT_CLOCK_TICK) * 1000;
                long now = SystemClock.elapsedRealtime();
                // A newer start time means the process restarted, so the previous total is banked,
                // e.g. 300000 banked plus 20000 since the new start gives 320000. While
                // packageStartTime is -1 this branch never runs, so nothing is banked.
                if (appStartTime > packageStartTime && packageStartTime != -1) {
                    earlierAppUptime = TotalAppUptime;
                    packageStartTime = appStartTime;
                }
                TotalAppUptime = earlierAppUptime + (now - appStartTime);
            }
        }
        catch (Exception e) {
            //If any exception happens assume total app uptime is same as previous
        }
    }

    void updateUploadBytes(long uploadData) {
        // Same rule as downloads: delta from the start count, clamped at 0.
        ulBytesDelta = uploadData - ulBytesStart;
        if (ulBytesDelta < 0) {
            ulBytesDelta = 0;
        }
        ulBytes = uploadData;
    }
}
