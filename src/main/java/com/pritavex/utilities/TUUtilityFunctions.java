package com.pritavex.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the SDK packages: task execution, permissions, time, telephony values,
 * zip files and package information.
 */
public class TUUtilityFunctions {

    private static final String ARCHIVE_FILE_NAME = "TEMPZIP.zip";
    private static final String ZIP_EXTENSION = "zip";

    /**
     * Runs the task on the shared thread pool, so it does not wait behind other AsyncTasks.
     */
    public static <P> void executeConcurrentAsync(AsyncTask<P, ?, ?> task, P[] params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Runs the task without parameters on the serial executor, one task after another.
     */
    public static void executeSerialAsync(AsyncTask<Object, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * True when the permission is granted to this app at run time.
     */
    public static boolean advancedCheckforPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when fine or coarse location is granted.
     */
    public static boolean checkLocationPermissionAvailability(Context context) {
        return advancedCheckforPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                || advancedCheckforPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * True when the app's manifest requests the permission, granted or not.
     */
    public static boolean checkPermissionRequested(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Throws when any of the permissions is not granted, naming the first one missing.
     */
    public static void checkAllPermissionStrings(Context context, String[] permissions) throws TUException {
        for (String permission : permissions) {
            if (!advancedCheckforPermission(context, permission)) {
                throw new TUException("Missing permission: " + permission + ". Please add it to your app manifest");
            }
        }
    }

    /**
     * True when the platform location service is switched on (any provider).
     */
    public static boolean checkLocationAvailability(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm.isLocationEnabled();
            }
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the active network is held behind a captive portal, as the system's own probe
     * reports it. When the state cannot be read, defaultValue is returned.
     */
    public static boolean checkIfOnCaptivePortal(Context context, boolean defaultValue) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) {
                return defaultValue;
            }
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Milliseconds to seconds, rounded to the nearest second.
     */
    public static long getCurrentTimeSecondsRounded(long milliseconds) {
        return Math.round(milliseconds / 1000.0);
    }

    /**
     * The current offset of the default time zone from UTC in minutes, daylight saving included.
     */
    public static int getCurrentTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
    }

    /**
     * A millisecond timestamp as seconds. Values not after the epoch or later than now are not
     * valid times and give the default error code.
     */
    public static long validateMillisecondTimestampAsSeconds(long milliseconds) {
        if (milliseconds <= 0 || milliseconds > System.currentTimeMillis()) {
            return TUException.getDefaultErrorCode();
        }
        return milliseconds / 1000;
    }

    /**
     * For intervals counted in whole days: true once the given number of minutes has passed since
     * the start of the local day the id was created on, so ids roll over at midnight.
     */
    public static boolean isTimeToRefreshId(long creationDateMs, long intervalMinutes) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(creationDateMs);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return System.currentTimeMillis() >= day.getTimeInMillis() + intervalMinutes * 60 * 1000;
    }

    /**
     * False when the wall clock is before the build time of the running system, which only a
     * reset or broken clock gives.
     */
    public static boolean checkSystemTimeStability() {
        long now = System.currentTimeMillis();
        return now > 0 && now >= Build.TIME;
    }

    /**
     * Telephony "unavailable" values (Integer.MAX_VALUE, Integer.MIN_VALUE, -1) become the default
     * error code; any other value is returned as is.
     */
    public static int normalizeIfError(int value) {
        if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE || value == -1) {
            return TUException.getDefaultErrorCode();
        }
        return value;
    }

    /**
     * The files directly in dir whose names end with "." + extension.
     */
    public static ArrayList<File> findFilesWithExtension(File dir, String extension) {
        ArrayList<File> found = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith("." + extension)) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /**
     * Adds the files to the zip, keeping the entries it already holds. An entry already present
     * under the same name is replaced.
     */
    public static void addFilesToExistingZip(File zipFile, File[] files) throws IOException {
        File temp = new File(zipFile.getAbsolutePath() + ".tmp");
        if (!zipFile.renameTo(temp)) {
            throw new IOException("Could not rename " + zipFile.getAbsolutePath());
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(temp));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    boolean replaced = false;
                    for (File file : files) {
                        if (file.getName().equals(entry.getName())) {
                            replaced = true;
                        }
                    }
                    if (!replaced) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        copy(in, out);
                        out.closeEntry();
                    }
                }
            } finally {
                in.close();
            }
            for (File file : files) {
                addToZip(out, file, file.getName());
            }
        } finally {
            out.close();
        }
        temp.delete();
    }

    /**
     * Zips every file under dir into zipOut, with paths relative to dir. Zip files (zipOut among
     * them when it lies inside dir) are left out.
     */
    public static void zipDirectory(File dir, File zipOut) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipOut));
        try {
            zipDirectory(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void zipDirectory(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                zipDirectory(out, file, prefix + file.getName() + "/");
            } else if (!file.getName().endsWith("." + ZIP_EXTENSION)) {
                addToZip(out, file, prefix + file.getName());
            }
        }
    }

    /**
     * Zips the named database into TEMPZIP.zip in the files directory, where the export picks it
     * up. A TEMPZIP.zip not yet exported is kept, and the database is added to it under a new
     * name. The bundle holds "ARCHIVE_SUCCESSFUL" and, on failure, "ARCHIVE_ERROR".
     */
    public static Bundle archiveExistingDBFile(Context context, String dbName) {
        Bundle result = new Bundle();
        try {
            File dbFile = context.getDatabasePath(dbName);
            if (!dbFile.isFile()) {
                throw new IOException("Database file not found: " + dbFile.getAbsolutePath());
            }
            File archive = new File(context.getFilesDir(), ARCHIVE_FILE_NAME);
            File copy = new File(context.getFilesDir(), dbName + "_" + getCurrentTimeSecondsRounded(System.currentTimeMillis()) + ".db");
            FileInputStream in = new FileInputStream(dbFile);
            FileOutputStream out = new FileOutputStream(copy);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            try {
                if (archive.isFile()) {
                    addFilesToExistingZip(archive, new File[]{copy});
                } else {
                    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
                    try {
                        addToZip(zip, copy, copy.getName());
                    } finally {
                        zip.close();
                    }
                }
            } finally {
                copy.delete();
            }
            result.putBoolean("ARCHIVE_SUCCESSFUL", true);
        } catch (Exception e) {
            result.putBoolean("ARCHIVE_SUCCESSFUL", false);
            result.putString("ARCHIVE_ERROR", e.getMessage());
        }
        return result;
    }

    /**
     * Deletes every zip file in the files directory. False when one could not be deleted.
     */
    public static boolean deleteAllZipFilesInFilesFolder(Context context) {
        return deleteAllZipFilesInFilesFolderWithException(context, null);
    }

    /**
     * Deletes every zip file in the files directory except the one at keepAbsolutePath. False when
     * one could not be deleted.
     */
    public static boolean deleteAllZipFilesInFilesFolderWithException(Context context, String keepAbsolutePath) {
        boolean allDeleted = true;
        for (File file : findFilesWithExtension(context.getFilesDir(), ZIP_EXTENSION)) {
            if (!file.getAbsolutePath().equals(keepAbsolutePath) && !file.delete()) {
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    /**
     * The summed size in bytes of the zip files in the files directory.
     */
    public static long getTotalZipFileSizes(Context context) {
        long total = 0;
        for (File file : findFilesWithExtension(context.getFilesDir(), ZIP_EXTENSION)) {
            total += file.length();
        }
        return total;
    }

    /**
     * The uid of this app's package, or 0 when it cannot be found.
     */
    public static int getUidFromName(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Removes the stored app version and target SDK, so they are read again from the package.
     */
    public static void resetPackageInfoPrefs(Context context) {
        TUConfiguration.removeValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceVersionNameAndCode);
        TUConfiguration.removeValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceAppSDKTargetVersion);
    }

    /**
     * True when the dotted version newVersion is higher than oldVersion, compared part by part as
     * numbers ("1.10" is higher than "1.9"; missing parts count as 0). A null or unreadable old
     * version counts as lower.
     */
    public static boolean versionStringIncreased(String newVersion, String oldVersion) {
        if (newVersion == null) {
            return false;
        }
        if (oldVersion == null) {
            return true;
        }
        String[] newParts = newVersion.trim().split("\\.");
        String[] oldParts = oldVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            long n = i < newParts.length ? parseVersionPart(newParts[i]) : 0;
            long o = i < oldParts.length ? parseVersionPart(oldParts[i]) : 0;
            if (n != o) {
                return n > o;
            }
        }
        return false;
    }

    private static long parseVersionPart(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        FileInputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
