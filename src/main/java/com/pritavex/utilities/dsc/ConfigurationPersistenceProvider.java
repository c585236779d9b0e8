package com.pritavex.utilities.dsc;

/**
 * Stores the latest configuration pieces and meta values as strings under their keys.
 */
public interface ConfigurationPersistenceProvider {

    /**
     * @return the value stored under key, or null when there is none
     */
    String getLatestConfiguration(String key);

    void putLatestConfiguration(String key, String value);

    /**
     * Removes every stored key.
     */
    void clearAllConfigurationData();
}
