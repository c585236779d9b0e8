/*
 * Gathers device memory, disk and CPU figures from /proc files, ActivityManager and StatFs.
 * getMemoryInfo and getDiskInfo return Bundles keyed by the public constants, while
 * getTotalMemory, getTotalMemoryString and getCpuUsage return single values. The private helpers
 * do the file parsing, mount filtering and block arithmetic. Caught failures are logged through
 * TULog and replaced by 0, null or the default error code.
 */
package com.pritavex.utilities.deviceinformation;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceMetrics {

    private static final String TAG = "TUDeviceMetrics";
    private static final String DISK_TOTAL_KEY = "DISK_TOTAL";
    public static final String MEMORY_FREE_KEY = "MEMORY_FREE";
    public static final String MEMORY_USED_KEY = "MEMORY_USED";
    public static final String MEMORY_TOTAL_KEY = "MEMORY_TOTAL";
    public static final String DISK_FREE_KEY = "DISK_FREE";

    public DeviceMetrics() { }

    /**
     * Used memory is computed as total minus free. Before Jelly Bean the figures are kilobytes
     * parsed from /proc/meminfo; from Jelly Bean on they are bytes from
     * ActivityManager.MemoryInfo, whose totalMem field first appears there. If the file read
     * fails, all three values stay 0.
     */
    public static Bundle getMemoryInfo(Context context) {
        long totalMemory = 0;
        long usedMemory = 0;
        long freeMemory = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo"), "UTF-8"), 8192);
                StringBuilder sb = new StringBuilder();
                // Only the first two lines are read, which /proc/meminfo gives as MemTotal and
                // MemFree. Each line gets a leading space so the two stay separated once joined.
                for (int i = 0; i < 2; i++) {
                    sb.append(" ");
                    sb.append(bufReader.readLine());
                }

                String meminfo = sb.toString();
                // The leading space yields an empty first field. So " MemTotal: 2048 kB MemFree:
                // 512 kB" splits into "", "MemTotal:", "2048", "kB", "MemFree:", "512", "kB",
                // which puts total at index 2 and free at index 5.
                String[] fields = meminfo.split("\\s+");
                totalMemory = Long.parseLong(fields[2]);
                freeMemory = Long.parseLong(fields[5]);
                usedMemory = totalMemory - freeMemory;

                bufReader.close();
            } catch (IOException e) {
                TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, e.getMessage(), e);
            }

        } else {
            ActivityManager actManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            totalMemory = memInfo.totalMem;
            freeMemory = memInfo.availMem;
            usedMemory = totalMemory - freeMemory;
        }

        Bundle memoryInfo = new Bundle();
        memoryInfo.putLong(MEMORY_FREE_KEY, freeMemory);
        memoryInfo.putLong(MEMORY_USED_KEY, usedMemory);
        memoryInfo.putLong(MEMORY_TOTAL_KEY, totalMemory);
        return memoryInfo;
    }

    /**
     * Adds the internal data directory, primary external storage and other /storage mounts into
     * one free figure and one total figure, in bytes. Any part that fails is logged and
     * contributes 0.
     */
    public static Bundle getDiskInfo(Context context){
        long internalStoreTotal = 0;
        long internalStoreFree = 0;
        long primaryExternalTotal = 0;
        long primaryExternalFree = 0;
        long adoptTotal = 0;
        long adoptFree = 0;

        try{
            internalStoreTotal = getTotalSpace(Environment.getDataDirectory().toString());
            internalStoreFree = getFreeSpace(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Internal data storage not accessible: " + e.getMessage(), e);
        }

        boolean requested = true;
        // requested stays true unless both checkPermissionRequested calls return false, for the
        // write and the read storage permission.
        if (!TUUtilityFunctions.checkPermissionRequested(context, "android.permission.WRITE_EXTERNAL_STORAGE") && !TUUtilityFunctions.checkPermissionRequested(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            requested = false;
        }

        boolean primaryExternalPermissions = false; //standard android storage
        // When requested is false, external storage is measured with no further check. Otherwise
        // advancedCheckforPermission must pass for write or, failing that, for read.
        if (!requested) {
            primaryExternalPermissions = true;
        } else if (TUUtilityFunctions.advancedCheckforPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
            primaryExternalPermissions = true;
        } else if (TUUtilityFunctions.advancedCheckforPermission(context, "android.permission.READ_EXTERNAL_STORAGE")){
            primaryExternalPermissions = true;
        }

        List<String> secondaryStoreMounts = null;
        if (primaryExternalPermissions) {
            try {
                secondaryStoreMounts = getExternalStoragePaths();
            }catch (Exception e){
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Accessing proc/mounts failed: " + e.getMessage(), e);
            }

            //getting storage size for primary external storage and adopted storage
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Emulated primary storage counts as 0, so space already measured through the
                    // internal data directory is not added twice.
                    if (Environment.isExternalStorageEmulated()) {
                        primaryExternalTotal = 0;
                        primaryExternalFree = 0;
                    } else {
                        primaryExternalTotal = getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                        primaryExternalFree = getFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                } else {
                    // Before Lollipop, the same case is recognised by the word "emulated" in the
                    // external storage path.
                    if (((Environment.getExternalStorageDirectory().getAbsoluteFile()).toString()).contains("emulated")) {
                        primaryExternalTotal = 0;
                        primaryExternalFree = 0;
                    } else {
                        primaryExternalTotal = getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                        primaryExternalFree = getFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Getting primary storage size failed: " + e.getMessage(), e);
            }

            // Each secondary mount is summed inside its own try, so one unreadable path is logged
            // and skipped without losing the others.
            if (secondaryStoreMounts != null && secondaryStoreMounts.size() != 0){
                for (String path : secondaryStoreMounts) {

                    try {
                        adoptTotal = adoptTotal + getTotalSpace(path);
                        adoptFree = adoptFree + getFreeSpace(path);
                    } catch (IllegalArgumentException iae) {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "External SD card path not accessible1: " + iae.getMessage(), iae);
                    } catch (Exception e) {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "External SD card path not accessible2: " + e.getMessage(), e);
                    }
                }
            }
        }

        long total = internalStoreTotal + primaryExternalTotal + adoptTotal;
        long free = internalStoreFree + primaryExternalFree + adoptFree;
        // Free and total are checked separately, and each sum of 0 is reported as the default
        // error code.
        if(free == 0) {
            free = TUException.getDefaultErrorCode();
        }
        if(total == 0) {
            total = TUException.getDefaultErrorCode();
        }

        Bundle diskInfo = new Bundle();
        diskInfo.putLong(DISK_FREE_KEY, free);
        diskInfo.putLong(DISK_TOTAL_KEY, total);
        return diskInfo;
    }

    /**
     * Returns MemTotal from /proc/meminfo as whole kilobytes. When reading or parsing fails, it
     * returns the default error code instead.
     */
    public static long getTotalMemory(){
        long totalMemory;
        try{
            totalMemory = readTotalMemoryKb().longValue();
        }catch(Exception e){
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            totalMemory = TUException.getDefaultErrorCode();
        }
        return totalMemory;
    }

    static String getTotalMemoryString(){
        String returnVal;
        try{
            returnVal = formatBytes(readTotalMemoryKb().doubleValue());
        }catch(Exception e){
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Takes the last run of digits on the first line, so "MemTotal: 3882180 kB" gives 3882180. An
     * IOException leaves the default error code. A line with no digits leaves value empty, and the
     * parseDouble failure reaches the caller's catch.
     */
    private static Double readTotalMemoryKb() {
        double total = TUException.getDefaultErrorCode();
        String regex = "(\\d+)";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            total = Double.parseDouble(value);
        } catch (IOException ex) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, ex.getMessage(), ex);
        }
        return total;
    }

    /**
     * Returns the busy share of all CPU time over about 360 ms, rounded to two decimals. On
     * failure, or when the ratio falls outside 0 to 1, it returns the default error code. It
     * sleeps on the calling thread, so it blocks for at least that long.
     */
    public static double getCpuUsage() {

        double percent;
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The aggregate line starts with "cpu" and two spaces, so splitting on runs of spaces
            // puts user, nice and system at 1 to 3, idle at 4, and iowait, irq and softirq at 5 to
            // 7. Every field read except idle counts as busy.
            String[] toks = load.split(" +");  // Split on one or more spaces

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            Thread.sleep(360);

            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);


            // This divides the busy delta by the total delta. Busy counters of 1000 then 1050 and
            // idle counters of 3000 then 3150 give 50 / (4200 - 4000) = 0.25.
            double raw = ((double) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)));
            if (raw < 0 || raw > 1){
                percent = TUException.getDefaultErrorCode();
            } else {
                // Rounds to two decimals, for example 0.2467 becomes 0.25.
                percent = new BigDecimal(raw).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        } catch (IOException ex) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, ex.getMessage(), ex);
            percent = TUException.getDefaultErrorCode();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            percent = TUException.getDefaultErrorCode();
        } finally {
            // An interrupted sleep or a parse failure skips the close above.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, ex.getMessage(), ex);
            }
        }

        return percent;
    }

    /**
     * Collects mount points under /storage/ from /proc/mounts. It excludes the primary external
     * storage path, any path containing "emulated" or "self", and duplicates. If /proc/mounts does
     * not exist, it returns an empty list.
     */
    private static List getExternalStoragePaths() throws IOException {
        InputStream is;
        List<String> secondaryPaths = new ArrayList<String>();

        File mountsFile = new File("/proc/mounts");
        if (mountsFile.exists()) {
            is = new FileInputStream(mountsFile);
        } else {
            return secondaryPaths;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String line;
        while ((line = br.readLine()) != null) {
            if (line.contains(" /storage/")) {
                // The second space-separated field is the mount point, so "/dev/block/x
                // /storage/sdcard1 vfat rw 0 0" yields "/storage/sdcard1". The leading space in
                // the test above matches /storage/ only at the start of a field.
                String mountPoint = line.split(" ")[1];
                if (!mountPoint.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    if (!mountPoint.contains("emulated") && !mountPoint.contains("self")) {
                        if (!secondaryPaths.contains(mountPoint)) {
                            secondaryPaths.add(mountPoint);
                        }
                    }
                }
            }
        }

        br.close();

        return secondaryPaths;
    }

    /**
     * Computes total bytes as block count times block size, using the long getters from API 18 on.
     * In the older branch the int results are widened to long before multiplying, so 1,000,000
     * blocks of 4096 bytes give 4,096,000,000 without int overflow.
     */
    private static long getTotalSpace(String path) {
        long totalsize;
        StatFs stat_fs = new StatFs(path);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long totalBlocks = stat_fs.getBlockCountLong();
            long blockSize = stat_fs.getBlockSizeLong();
            totalsize = totalBlocks * blockSize;
        } else {
            long totalBlocks = stat_fs.getBlockCount();
            long blockSize = stat_fs.getBlockSize();
            totalsize = blockSize * totalBlocks;
        }

        return totalsize;
    }

    /**
     * Takes kilobytes and picks the largest unit whose value is strictly above 1, with up to two
     * decimals. 3882180 gives "3.7 GB", while exactly 1048576 gives "1024 MB" because 1 GB is not
     * above 1. The default error code gives null.
     */
    private static String formatBytes(double kilobytes) {
        if(kilobytes == TUException.getDefaultErrorCode()) {
            return null;
        }
        String formatted = null;
        try {
            DecimalFormat f = new DecimalFormat("#.##");
            double megabytes = kilobytes/1024;
            double gigabytes = kilobytes/1048576;
            double terabytes = kilobytes/1073741824;

            if (terabytes > 1) {
                formatted = f.format(terabytes) + " TB";
            } else if (gigabytes > 1) {
                formatted = f.format(gigabytes) + " GB";
            } else if (megabytes > 1) {
                formatted = f.format(megabytes) + " MB";
            } else {
                formatted = f.format(kilobytes) + " KB";
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
        }
        return formatted;
    }

    /**
     * Works like getTotalSpace but counts available blocks, meaning those usable by applications,
     * rather than all blocks.
     */
    private static long getFreeSpace(String path) {
        long availSize;
        StatFs stat_fs = new StatFs(path);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long blockCount = stat_fs.getAvailableBlocksLong();
            long blockSize = stat_fs.getBlockSizeLong();
            availSize = blockSize * blockCount;
        } else {
            @SuppressWarnings("deprecation") long blockCount  = stat_fs.getAvailableBlocks();
            @SuppressWarnings("deprecation") long blockSize = stat_fs.getBlockSize();
            availSize = blockSize * blockCount;
        }

        return availSize;
    }
}
