/*
 * Stores configuration strings in one private SharedPreferences file; a missing key reads as null.
 */
package com.pritavex.utilities.dsc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ConfigurationPersistenceProvider over a private SharedPreferences file.
 */
public class CPPSharedPreferences implements ConfigurationPersistenceProvider {

    private static final String PREFS_NAME = "com.pritavex.Prefs.ConfigurationPreferences";

    private final SharedPreferences preferences;

    public CPPSharedPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getLatestConfiguration(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putLatestConfiguration(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting a failure, so a following get already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void clearAllConfigurationData() {
        preferences.edit().clear().apply();
    }
}
