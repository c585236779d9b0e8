/*
 * Supplies the host app's package name, caching it in a static field and using a default
 * placeholder to mean not yet loaded. The version string, in the form "versionName(versionCode)",
 * is read from a preference key. When that key is absent, the string is built from PackageInfo and
 * written back to preferences together with the target SDK version.
 */
package com.pritavex.utilities.applicationdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;

public class TUHostApplicationInformation {

	/**
	 * String form of the not-performed code; a field equal to it counts as not yet loaded.
	 */
	static final String defaultString = String.valueOf(TUException.getDefaultTestNotPerformedCode());
	private static String appPackageName = defaultString;
	private static String appVersionBuild = defaultString;

	/**
	 * E.g. versionName "2.1" with versionCode 42 gives "2.1(42)".
	 */
	public static String createAppVersionBuildString(PackageInfo pi) {
		return pi.versionName + "(" + pi.versionCode + ")";
	}

	/**
	 * A null or empty name becomes the default, so the next call retries the lookup.
	 */
	private static String getAppPackageFromContext(Context cont) {
		appPackageName = cont.getPackageName();
		if (appPackageName == null || appPackageName.equals("")) appPackageName = defaultString;
		return appPackageName;
	}

	public static String getAppPackageName(Context context) {
			if (appPackageName.equals(defaultString)) appPackageName = getAppPackageFromContext(context);
		return appPackageName;
	}

	public static String getAppVersionBuild(Context context) {
		if (appVersionBuild.equals(defaultString))
			return getAppVersionBuildFromContext(context);
		return appVersionBuild;
	}

	private static String getAppVersionBuildFromContext(Context cont) {
		String ret = defaultString;
		try {
			ret = TUConfiguration.getValueFromPreferenceKey(cont, "VersionNameAndVersionCode");
			// A null or "0" preference value is treated as not stored, which triggers the
			// PackageInfo lookup and the write-back.
			if (ret == null || ret.equals("0")) {
				PackageManager manager = cont.getPackageManager();
				PackageInfo info = manager.getPackageInfo(cont.getPackageName(), 0);
				ret = createAppVersionBuildString(info);
				TUConfiguration.setValueFromPreferenceKey(cont, "AppSDKTargetVersion", String
                    .valueOf(info.applicationInfo.targetSdkVersion));
				TUConfiguration.setValueFromPreferenceKey(cont, "VersionNameAndVersionCode",
					ret);
				ret = createAppVersionBuildString(info);
			}
		}
		catch (Exception e) {
			// Any failure, such as the package lookup throwing, yields the default string.
			ret = defaultString;
		}
		return ret;
	}
}
