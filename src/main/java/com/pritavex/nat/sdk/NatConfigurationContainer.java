/*
 * Loads the SDK's downloaded configuration into the static configuration stores and copies those
 * stores back into instance fields when an instance is built. getUpdateManager supplies a cached
 * UpdateManager. loadConfiguration reads its "meta" and "nat" JSON through loadConfigurationMap,
 * and applyConfiguration then passes the "nat" map to applyDefaultConfiguration and the "meta" map
 * to applyUpdateFrequency. applyDefaultConfiguration splits the "default" block into strings and
 * arrays, and applyConfigurationValues writes each one, or a fallback when it is absent, to
 * AutomationConfiguration, LocationConfiguration, TNAT_SDK_SystemConfiguration,
 * TNAT_SDK_QOS_Configuration and preferences. The meta updateFrequency drives the refresh timer
 * through two static fields that restartAutomaticRefresh later reads. Every run of
 * loadConfiguration ends with a local broadcast saying whether new configuration was applied.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.qos.sdk.TTQoSSDK;
import com.pritavex.qos.sdk.TTQoSTestSize;
import com.pritavex.utilities.SqliteUtilities;
import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.dsc.UpdateManager;
import com.pritavex.utilities.dsc.UpdateManagerFactory;
import com.pritavex.utilities.networkcontrol.NetworkQueueController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NatConfigurationContainer {
	private static final String TAG = "TNAT_SDK_ConfigurationContainer";

	// Configuration Files
	private static final String META_CONFIGURATION = "meta";
	private static final String NAT_CONFIGURATION = "nat";

	/**  == true if the SDK has applied some configuration */
	static boolean configurationApplied = false;

	/** How often to perform the automatic refresh */
	static long updateFrequency = NatSdkConstants.defaultUpdateFrequency;

	/**
	 * Cleared whenever applyUpdateFrequency stops the timer and set when it applies a non-zero
	 * frequency. restartAutomaticRefresh reads it to choose between restarting and stopping the
	 * timer.
	 */
	static boolean automaticRefreshEnabled = NatSdkConstants.defaultAutomaticRefreshEnabled;


    /**
     * Every caller shares one manager: the first call creates it and stores it in SdkState. When
     * load is true, checkVersion is handed to refreshConfiguration. When load is false, whatever
     * configuration the manager already holds is used unchanged.
     */
    static UpdateManager getUpdateManager(Context context, boolean load, boolean checkVersion) {

    	// check if there is a saved reference
		UpdateManager manager = SdkState.getUpdateManager();
		
		// Creation happens lazily on the first call from any path, including
		// restartAutomaticRefresh and stopAutomaticRefresh.
		if (manager == null) {
			manager = UpdateManagerFactory.getAnUpdateManager(context);
			
			// hold the reference so we get the same one going forward
			SdkState.setUpdateManager(manager);
		}
		
		// Only loadConfiguration's sendBroadcast path passes true here. Every other caller reuses
		// stored configuration without refreshing it.
		if(load) {
			manager.refreshConfiguration(checkVersion);
		}

		return manager;
	}

    // QOS Configuration Defaults
    static TTQoSTestSize.TestSize throughputTestSize = TTQoSSDK.getThroughputTestSize();

    /**
     * The constructor overwrites each of these instance defaults from the stores. The initializers
     * therefore only matter if a store read fails, and they mirror the fallbacks used in
     * applyConfigurationValues, such as 60 and 300 for the test frequencies.
     */
    boolean passiveModeEnabled = NatSdkConstants.defaultPassiveModeEnabled;

	boolean periodicServerResponseTestEnabled = true;

    boolean throughputTestOverWifiEnabled = false;

    boolean serverResponseTestOverWifiEnabled = false;

    int serverResponseTestFrequency = 60;

	boolean periodicThroughputTestEnabled = true;

    int periodicThroughputTestFrequency = 300;

	protected boolean qosTestOnConnectivityChangeEnabled = true;

	protected boolean qosTestOnLocationChangeEnabled = NatSdkConstants.defaultQoSTestOnLocationChange;

	boolean serverResponseTestOverCellularEnabled = true;

	boolean throughputTestOverCellularEnabled = false;

	// Export defaults
	boolean periodicExportEnabled = true;

    int exportFrequency = NatSdkConstants.MINUTES_PER_DAY;

    /**
     * Filled in by the constructor from randomizeInterval(exportFrequency). It stays 0 when
     * exportFrequency is 0.
     */
    int randomizedExportFrequency = 0;

    boolean exportingOnCellular = NatSdkConstants.defaultExportingOnCellular;

    boolean exportingOnWifi = NatSdkConstants.defaultExportingOnWifi;


    // File size limit defaults
    long softFileSizeLimitation = 5242880L;

    long hardFileSizeLimitation = 8388608L;

    // Location Defaults
    int locationUpdateDistance = 30;

	protected int locationUpdateTime = 20;

	TNAT_SDK.TTNATLocationRequestType locationRequestType = NatSdkConstants.LOCATION_REQUEST_TYPE;

	/**
	 * Both location test deltas fall back to 1, which is also what applyConfigurationValues stores
	 * when the key is absent.
	 */
	int locationServerResponseTestDelta = 1;

	int locationThroughputTestDelta = 1;

	boolean dynamicConfigurationEnabled= NatSdkConstants.defaultDynamicConfigurationEnabled;

	boolean collectingWifiScans = false;

	boolean collectingAppDataUsage = NatSdkConstants.defaultCollectingAppDataUsage;

	boolean exportErrorLogsWithData = NatSdkConstants.defaultExportingErrorLogsWithData;


	/**
	 * Takes a snapshot of the values the static stores hold at construction time, so an instance
	 * built before applyConfigurationValues runs keeps the older values. The constructor is also
	 * where stored limits are pushed into SqliteUtilities and QoS values into TTQoSSDK.
	 * applyConfigurationValues only saves values, so a new instance is needed for those two to
	 * pick up a change.
	 */
	protected NatConfigurationContainer() {

		// Set up configurable automation
        collectingAppDataUsage = AutomationConfiguration.isCollectingAppDataUsage();

        // numberOfApplicationsToTrack and the other fields declared below the constructor are
        // still initialized before this body runs, because Java runs all field initializers first.
        // The assignments here therefore win.
        numberOfApplicationsToTrack = AutomationConfiguration.getNumberOfApplicationsToTrack();

        includeSystemApps = AutomationConfiguration.includeSystemApps();

        systemAppsToInclude = AutomationConfiguration.getListofSystemAppsToInclude();

        collectingWifiScans = AutomationConfiguration.isCollectingWifiScans();

        dynamicConfigurationEnabled = AutomationConfiguration.isDynamicConfigurationEnabled();

        periodicExportEnabled = AutomationConfiguration.isPeriodicExportEnabled();

        exportFrequency = AutomationConfiguration.getPeriodicExportTimerFrequency();

        // Example: an exportFrequency of 1440 gives a random value from 720 to 2159. If the draw
        // is exactly 1440, it becomes 1441, so the result never equals the input.
        randomizedExportFrequency = randomizeInterval(exportFrequency);

        exportingOnCellular = AutomationConfiguration.isExportingOnCellular();

        exportingOnWifi = AutomationConfiguration.isExportingOnWifi();

        periodicThroughputTestEnabled = AutomationConfiguration.isPeriodicThroughputTestEnabled();

        periodicThroughputTestFrequency = AutomationConfiguration.getPeriodicThroughputFrequency();

        periodicServerResponseTestEnabled = AutomationConfiguration.isPeriodicServerResponseTestEnabled();

        serverResponseTestFrequency = AutomationConfiguration.getServerResponseTestFrequency();

        serverResponseTestOverCellularEnabled = AutomationConfiguration.isServerResponseTestOverCellularEnabled();

        throughputTestOverCellularEnabled = AutomationConfiguration.isThroughputOverCellularEnabled();

        throughputTestOverWifiEnabled = AutomationConfiguration.isThroughputOverWifiEnabled();

        serverResponseTestOverWifiEnabled = AutomationConfiguration.isServerResponseTestOverWifiEnabled();

        exportErrorLogsWithData = AutomationConfiguration.isExportingErrorLogsWithData();

        networkTestFilter = AutomationConfiguration.getNetworkTestFilter();

        locationFilter = AutomationConfiguration.getLocationFilter();

        qosTestOnConnectivityChangeEnabled = AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled();

        qosTestOnLocationChangeEnabled = AutomationConfiguration.isQoSTestOnLocationChange();

        passiveModeEnabled = AutomationConfiguration.isPassiveModeEnabled();

        minPassiveTestDelta = AutomationConfiguration.getMinPassiveTestDelta();

        minResponseTestDelta = AutomationConfiguration.getMinResponseTestDelta();

        minThroughputTestDelta = AutomationConfiguration.getMinThroughputTestDelta();

        // Set up location config
        locationUpdateDistance = LocationConfiguration.getLocationUpdateDistance();
        locationUpdateTime = LocationConfiguration.getLocationUpdateTime();
        locationRequestType = LocationConfiguration.getLocationType();
        locationServerResponseTestDelta = LocationConfiguration.getLocationServerResponseTestDelta();
        locationThroughputTestDelta = LocationConfiguration.getLocationThroughputTestDelta();


        // The limits are read from TNAT_SDK_SystemConfiguration and then handed to
        // SqliteUtilities. If the second setter throws, the soft limit is already applied and the
        // hard one is not.
        softFileSizeLimitation = TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation();
        hardFileSizeLimitation = TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation();
        try {
			SqliteUtilities.setSoftFileSizeLimitation(softFileSizeLimitation);
			SqliteUtilities.setHardFileSizeLimitation(hardFileSizeLimitation);
		} catch (TUException e) {
			// A failure here is only printed, so construction still goes on to the QoS step.
			e.printStackTrace();
		}

        // Always set up QOS Configuration
		applyQosConfiguration();
	}

	/**
	 * These fields sit after the constructor but are assigned inside it, so their initializers act
	 * only as the starting values.
	 */
	long minPassiveTestDelta = NatSdkConstants.defaultMinPassiveTestDelta;

	long minResponseTestDelta = NatSdkConstants.defaultMinResponseTestDelta;

	long minThroughputTestDelta = NatSdkConstants.defaultMinThroughputTestDelta;

	ArrayList networkTestFilter = NatSdkConstants.defaultNetworkTestFilter;

	ArrayList locationFilter = NatSdkConstants.defaultLocationFilter;

	int numberOfApplicationsToTrack = NatSdkConstants.defaultNumberOfApplicationsToTrack;

	boolean includeSystemApps = NatSdkConstants.defaultIncludeSystemApps;

	ArrayList systemAppsToInclude = NatSdkConstants.defaultSystemAppsToInclude;

	/*
	* Helper functions
	*/
	static ArrayList parseStringArray(JSONArray array) {
		// Returns a new list even for a null array. Callers in this class never receive null from
		// this method.
		ArrayList list = new ArrayList();

		if (array != null) {
			// Add the JSON elements to the list
			try {
				// A JSONException part-way through stops the loop but keeps the elements already
				// added. The caller then gets a shorter list instead of an error.
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException je) {
				ErrorReporter.logErrorException(TAG, " JSONException getting Network Test Filter: ", je);
			}
		}

		return list;
	}
	/**
	 * Returns null when the manager has no text for the tag, the text is empty, or the text is not
	 * a JSON object. applyConfiguration and getRefreshedUpdateManager skip a null map instead of
	 * applying defaults.
	 */
	static Map loadConfigurationMap(UpdateManager manager, String tag) {
		Map tempMap = null;

		try {
			String jsonConfig = manager.getConfigurationJSON(tag);

			if (jsonConfig != null && !jsonConfig.equals("")) {
				JSONObject config = new JSONObject(jsonConfig);
				tempMap = jsonToMap(config);
			}
		} catch (JSONException e) {
			ErrorReporter.logErrorException(TAG, "get configuration for deployment  error   ", e);
		}

		return tempMap;
	}
	/**
	 * Flattens only the top level of the object. Nested objects such as "qos" stay as their JSON
	 * text, which is why applyDefaultConfiguration parses "default" and "qos" again.
	 */
	static Map jsonToMap(JSONObject json) throws JSONException {

		Map map = new HashMap();

		// Copy every key with its string value
		Iterator itr = json.keys();

		while (itr.hasNext()) {
			String key = (String) itr.next();
			// Android's JSONObject.getString turns non-string values into text, so numbers and
			// booleans arrive here as strings like "300" or "true".
			map.put(key, json.getString(key));
		}

		return map;
	}

	/**
	 * Configuration helper methods
	 */
	private static void applyConfiguration(UpdateManager manager, Map meta, Map config, boolean restartAutoRefresh) {
		// Apply the configuration
		if(config != null) {
			// The "nat" configuration is applied before the "meta" update frequency. A
			// RuntimeException thrown by applyDefaultConfiguration escapes before the frequency
			// step runs.
			applyDefaultConfiguration(config);
		}

		if(meta != null) {
			applyUpdateFrequency(meta, manager, restartAutoRefresh);
		}
	}
	/**
	 * Turns the meta updateFrequency into timer state. "0" stops and disables the timer. A
	 * positive value records the frequency and restarts the timer only when the SDK is running and
	 * a restart is allowed. A missing, empty or unparsable value stops and disables the timer.
	 */
	private static void applyUpdateFrequency(Map meta, UpdateManager manager,boolean restartAutoRefresh) {
		try{

			String freq = (String)meta.get("updateFrequency");
			long updateFreq = 0;
			// if an update frequency is listed
			if (freq != null && !freq.equals("")) {
				// For example, "abc" throws NumberFormatException here, and the catch below then
				// disables the timer.
				updateFreq = Long.parseLong(freq);
				// stop auto refresh and disable it if the new frequency is 0
				if (updateFreq == 0){
					manager.stopAutomaticRefresh();
					automaticRefreshEnabled = false;
					updateFrequency = 0;
				}else {
					automaticRefreshEnabled = true;

					updateFrequency = updateFreq;

					// This assigns the same value as the line above, so updateFrequency is already
					// set before the timer calls.
					setUpdateFrequency(updateFreq);

					// The restart happens only when both conditions hold. Otherwise the new
					// frequency is only stored, and a later restartAutomaticRefresh or
					// getRefreshedUpdateManager call puts it into effect.
					if(TNAT_SDK.isRunning() && restartAutoRefresh) {
						manager.stopAutomaticRefresh();
						// The timer is stopped first so the new first-run delay and period apply
						// to a fresh start. The first run waits the seconds AutomatedCollection
						// computes rather than a full period.
						manager.setAutomaticRefreshTimeDelay(AutomatedCollection.getSecondsUntilNextRefresh(SdkState.getContext()));
						manager.setAutomaticRefreshTime(updateFreq);
						manager.startAutomaticRefresh();

					}
				}

			} else {// else stop the automatic refresh (nothing is listed under /meta/ in the configuration)
				// Reached when the meta map has no updateFrequency entry or it is empty.
				manager.stopAutomaticRefresh();
				automaticRefreshEnabled = false;
			}

		} catch (Exception e) {
			ErrorReporter.logErrorException(TAG, " Parse out meta data  error   ", e);
			// Any failure, including a non-string value, leaves the timer stopped and disabled.
			manager.stopAutomaticRefresh();
			automaticRefreshEnabled = false;
		}
	}
	/**
	 * Has two paths. With sendBroadcast true and addToTaskList false, it queues a
	 * SignatureCheckTask under "DOWNLOAD_NEW_DSC" and returns true at once, before anything is
	 * downloaded or applied. Otherwise it runs loadConfiguration on the calling thread and returns
	 * its result.
	 */
	static boolean updateConfiguration(Context context, boolean sendBroadcast, boolean restartAutoRefresh, boolean addToTaskList) {

		boolean success = true;

		if(sendBroadcast && !addToTaskList) {
			SignatureCheckTask sct = new SignatureCheckTask(context, true, restartAutoRefresh);

			NetworkQueueController.enqueueOperation(sct, "DOWNLOAD_NEW_DSC");

		} else {
			// restartAutoRefresh is passed as loadConfiguration's applySettings, which reaches
			// getUpdateManager as checkVersion. The final false lets applyUpdateFrequency restart
			// the timer.
			success = loadConfiguration(context, sendBroadcast, restartAutoRefresh, false);
		}

		return success;
	}
	/**
	 * Each argument is a string or array taken from the "default" block, or null when the key is
	 * absent. Values are written to their stores one at a time in this order. The first parse
	 * failure, such as Integer.parseInt("x"), ends the method with false, and every value stored
	 * before it stays applied.
	 */
	static boolean applyConfigurationValues(String doPeriodicServerResponse, String doPeriodicThroughput, String qosOnConnectivityChange,
                                            String doTcpTestOverCellular, String doUdpTestOverCellular,
                                            String collectingWifiScans, String exportFrequency, String exportOnCellular,
                                            String exportOnWifi, String enableApplicationDataUsage,
                                            String locationUpdateDistance, String locationUpdateTime,String locationRequestType,
                                            String locationServerResponseTestDelta, String locationThroughputTestDelta,
                                            String serverResponseTestFrequency, String throughputTestFrequency, String softFileSizeLimitation,
                                            String hardFileSizeLimitation, String qosNumberOfServerResponseTestPackets, String qosServerResponseTestPacketSize,
                                            String qosServerResponseTestTimeout, String qosThroughputTestDownloadTimeout,String qosThroughputTestSize,
                                            String qosThroughputTestUploadTimeout, String qosServerResponseUrl, String qosDownloadThroughputUrl,
                                            String qosUploadThroughputUrl, JSONArray qtServers, String passiveTestEnabled, String qosOnLocationChangeEnabled, String exportErrorLogsWithData,
                                            JSONArray networkTestFilter, JSONArray locationFilter, String minGapActivityPassive, String minResponseTestDelta,
                                            String minThroughputTestDelta, String numberOfApplicationsToTrack, String includeSystemApps, JSONArray listofSystemAppsToInclude,
                                            String qosThroughputTestOverWifi,String qosServerResponseTestOverWifi, String qosServerResponseTestPacketDelay) {

		try {

			// Set before any parsing, so the flag is true even when this call later returns false.
			configurationApplied = true;

			// set up test triggers
			if(passiveTestEnabled != null) {
				AutomationConfiguration.enablePassiveMode(Boolean.parseBoolean(passiveTestEnabled));
			} else {
				AutomationConfiguration.enablePassiveMode(NatSdkConstants.defaultPassiveModeEnabled);
			}

			if(qosOnLocationChangeEnabled != null) {
				AutomationConfiguration.enableQoSTestOnLocationChange(Boolean.parseBoolean(qosOnLocationChangeEnabled));
			} else {
				AutomationConfiguration.enableQoSTestOnLocationChange(NatSdkConstants.defaultQoSTestOnLocationChange);
			}

			if(doPeriodicServerResponse != null) {
				AutomationConfiguration.enablePeriodicServerResponseTest(Boolean.parseBoolean(doPeriodicServerResponse));
			} else {
				// Null arguments mostly take the same defaults the instance fields start with:
				// periodic server response and throughput tests on, throughput over cellular off.
				AutomationConfiguration.enablePeriodicServerResponseTest(true);
			}

			if(doPeriodicThroughput != null) {
				AutomationConfiguration.enablePeriodicThroughputTest(Boolean.parseBoolean(doPeriodicThroughput));
			} else {
				AutomationConfiguration.enablePeriodicThroughputTest(true);
			}

			if(qosOnConnectivityChange != null) {
				AutomationConfiguration.enableQoSTestOnConnectivityChange(Boolean.parseBoolean(qosOnConnectivityChange));
			} else {
				AutomationConfiguration.enableQoSTestOnConnectivityChange(true);
			}

		    if (doTcpTestOverCellular != null) {
			    AutomationConfiguration.enableThroughputTestOverCellular(Boolean.parseBoolean(doTcpTestOverCellular));
			} else {
				AutomationConfiguration.enableThroughputTestOverCellular(false);
			}

			if(doUdpTestOverCellular != null) {
				AutomationConfiguration.enableServerResponseTestOverCellular(Boolean.parseBoolean(doUdpTestOverCellular));
			} else {
				AutomationConfiguration.enableServerResponseTestOverCellular(true);
			}

            if(qosThroughputTestOverWifi != null) {
                AutomationConfiguration.enableThroughputTestOverWifi(Boolean.parseBoolean(qosThroughputTestOverWifi));
            } else {
                AutomationConfiguration.enableThroughputTestOverWifi(false);
            }

            if(qosServerResponseTestOverWifi != null) {
                AutomationConfiguration.enableServerResponseTestOverWifi(Boolean.parseBoolean(qosServerResponseTestOverWifi));
            } else {
                AutomationConfiguration.enableServerResponseTestOverWifi(false);
            }

			// Determine whether to export error logs with data
			if(exportErrorLogsWithData != null) {
				AutomationConfiguration.setExportingErrorLogsWithData(Boolean.parseBoolean(exportErrorLogsWithData));
			} else {
				AutomationConfiguration.setExportingErrorLogsWithData(NatSdkConstants.defaultExportingErrorLogsWithData);
			}

		    if (collectingWifiScans != null) {
		    	AutomationConfiguration.enableCollectingWifiScans(Boolean.parseBoolean(collectingWifiScans));
			} else {
				AutomationConfiguration.enableCollectingWifiScans(false);
			}

		    if(exportFrequency != null) {
		    	// "0" turns periodic export off, but 0 is still stored as the frequency on the
		    	// next line. When the value is absent, only the frequency is reset to
		    	// NatSdkConstants.MINUTES_PER_DAY, and the enable flag keeps its previous value.
		    	if(exportFrequency.equals("0")) {
		    		AutomationConfiguration.enablePeriodicExport(false);
		    	} else {
			    	AutomationConfiguration.enablePeriodicExport(true);
		    	}
				AutomationConfiguration.setPeriodicExportTimerFrequency(Integer.parseInt(exportFrequency));
			} else {
				AutomationConfiguration.setPeriodicExportTimerFrequency(NatSdkConstants.MINUTES_PER_DAY);
			}

		    if(exportOnCellular != null) {
		    	AutomationConfiguration.setExportingOnCellular(Boolean.parseBoolean(exportOnCellular));
			} else {
				AutomationConfiguration.setExportingOnCellular(NatSdkConstants.defaultExportingOnCellular);
			}

		    if(exportOnWifi != null) {
		    	AutomationConfiguration.setExportingOnWifi(Boolean.parseBoolean(exportOnWifi));
			} else {
				AutomationConfiguration.setExportingOnWifi(NatSdkConstants.defaultExportingOnWifi);
			}

		    if(enableApplicationDataUsage != null) {
			    AutomationConfiguration.enableCollectingAppDataUsage(Boolean.parseBoolean(enableApplicationDataUsage));
		    } else {
				AutomationConfiguration.enableCollectingAppDataUsage(NatSdkConstants.defaultCollectingAppDataUsage);
		    }

		    if(numberOfApplicationsToTrack != null) {
			    AutomationConfiguration.setNumberOfApplicationsToTrack(Integer.parseInt(numberOfApplicationsToTrack));
		    } else {
				AutomationConfiguration.setNumberOfApplicationsToTrack(NatSdkConstants.defaultNumberOfApplicationsToTrack);
		    }

		    if(includeSystemApps != null) {
			    AutomationConfiguration.setIncludeSystemApps(Boolean.parseBoolean(includeSystemApps));
		    } else {
				AutomationConfiguration.setIncludeSystemApps(NatSdkConstants.defaultIncludeSystemApps);
		    }

            if(listofSystemAppsToInclude != null) {
                ArrayList holderList = new ArrayList();

                // An empty array, or one whose first element is JSON null, stores an empty list
                // rather than the default. Only a null argument selects NatSdkConstants.defaultSystemAppsToInclude.
                if (listofSystemAppsToInclude.isNull(0) || listofSystemAppsToInclude.length() == 0) {
                } else {
	                holderList = parseStringArray(listofSystemAppsToInclude);
                }
				AutomationConfiguration.setListofSystemAppsToInclude(holderList);
            } else {
                AutomationConfiguration.setListofSystemAppsToInclude(NatSdkConstants.defaultSystemAppsToInclude);
            }

		    // applyDefaultConfiguration passes an empty JSONArray when "networkTestFilter" is
		    // missing. That hits the empty branch and stores an empty list, so the null-argument
		    // default only applies to direct callers.
		    if(networkTestFilter != null) {
			    ArrayList holderList = new ArrayList();
			    if (networkTestFilter.isNull(0) || networkTestFilter.length() == 0) {
			    } else {
				    holderList = parseStringArray(networkTestFilter);
			    }
			    AutomationConfiguration.setNetworkTestFilter(holderList);
            } else {
                AutomationConfiguration.setNetworkTestFilter(NatSdkConstants.defaultNetworkTestFilter);
            }

            if(locationFilter != null) {
                ArrayList holderList = new ArrayList();
                if (locationFilter.isNull(0) || locationFilter.length() == 0) {
                } else {
                    // Entries are only kept when they are arrays of exactly four numbers. See
                    // parseLocationFilter.
                    holderList = parseLocationFilter(locationFilter);
                }
                AutomationConfiguration.setLocationFilter(holderList);
            } else {
                AutomationConfiguration.setLocationFilter(NatSdkConstants.defaultLocationFilter);
            }

            if(minGapActivityPassive != null) {
                AutomationConfiguration.setMinPassiveTestDelta(Long.parseLong(minGapActivityPassive));
            } else {
                AutomationConfiguration.setMinPassiveTestDelta(NatSdkConstants.defaultMinPassiveTestDelta);
            }

            if(minResponseTestDelta != null) {
                AutomationConfiguration.setMinResponseTestDelta(Long.parseLong(minResponseTestDelta));
            } else {
                AutomationConfiguration.setMinResponseTestDelta(NatSdkConstants.defaultMinResponseTestDelta);
            }

            if(minThroughputTestDelta != null) {
                AutomationConfiguration.setMinThroughputTestDelta(Long.parseLong(minThroughputTestDelta));
            } else {
                AutomationConfiguration.setMinThroughputTestDelta(NatSdkConstants.defaultMinThroughputTestDelta);
            }

            if(throughputTestFrequency != null) {
                AutomationConfiguration.setPeriodicThroughputFrequency(Integer.parseInt(throughputTestFrequency));
            } else {
                AutomationConfiguration.setPeriodicThroughputFrequency(300);
            }

            if(serverResponseTestFrequency != null) {
                AutomationConfiguration.setServerResponseTestFrequency(Integer.parseInt(serverResponseTestFrequency));
            } else {
                AutomationConfiguration.setServerResponseTestFrequency(60);
            }

            // Set up the location matcher

			if(locationUpdateDistance != null) {
                LocationConfiguration.setLocationUpdateDistance(Integer.parseInt(locationUpdateDistance));

			} else {
				LocationConfiguration.setLocationUpdateDistance(30);

			}

			if(locationUpdateTime != null) {
                LocationConfiguration.setLocationUpdateTime(Integer.parseInt(locationUpdateTime));

			} else {
				LocationConfiguration.setLocationUpdateTime(20);
			}

			if(locationRequestType != null) {
                // The number is one-based: "1" selects the first constant of
                // TTNATLocationRequestType, and "2" the second. "0", or a number above the
                // constant count, throws an index exception, which the catch below turns into
                // false.
                LocationConfiguration.setLocationType(TNAT_SDK.TTNATLocationRequestType.values()[(Integer.parseInt(locationRequestType) - 1)]);

			} else {
				LocationConfiguration.setLocationType(NatSdkConstants.LOCATION_REQUEST_TYPE);
			}

			if(locationServerResponseTestDelta != null) {
                LocationConfiguration.setLocationServerResponseTestDelta(Integer.parseInt(locationServerResponseTestDelta));
			} else {
				LocationConfiguration.setLocationServerResponseTestDelta(1);
			}

			if(locationThroughputTestDelta != null) {
                LocationConfiguration.setLocationThroughputTestDelta(Integer.parseInt(locationThroughputTestDelta));
			} else {
				LocationConfiguration.setLocationThroughputTestDelta(1);
			}

			if(softFileSizeLimitation != null) {
				// The text is parsed as an int and widened to the long the setter takes. A value
				// beyond int range throws NumberFormatException and ends the method with false.
				TNAT_SDK_SystemConfiguration.setSoftFileSizeLimitation(Integer.parseInt(softFileSizeLimitation));
			} else {
				TNAT_SDK_SystemConfiguration.setSoftFileSizeLimitation(5242880L);
			}

			if(hardFileSizeLimitation != null) {
				TNAT_SDK_SystemConfiguration.setHardFileSizeLimitation(Integer.parseInt(hardFileSizeLimitation));
			} else {
				TNAT_SDK_SystemConfiguration.setHardFileSizeLimitation(8388608L);
			}

			if (qosNumberOfServerResponseTestPackets != null) {
				TNAT_SDK_QOS_Configuration.setNumberOfServerResponseTestPackets(Integer.parseInt(qosNumberOfServerResponseTestPackets));
			} else {
				TNAT_SDK_QOS_Configuration.setNumberOfServerResponseTestPackets(NatSdkConstants.minPackets);
			}

			if (qosServerResponseTestPacketSize != null) {
				TNAT_SDK_QOS_Configuration.setServerResponseTestPacketSize(Integer.parseInt(qosServerResponseTestPacketSize));
			} else {
				TNAT_SDK_QOS_Configuration.setServerResponseTestPacketSize(NatSdkConstants.minResponsePacketSize);
			}

			if (qosServerResponseTestTimeout != null) {
				TNAT_SDK_QOS_Configuration.setServerResponseTestTimeOut(Integer.parseInt(qosServerResponseTestTimeout));
			} else {
				TNAT_SDK_QOS_Configuration.setServerResponseTestTimeOut(NatSdkConstants.minResponseTimeout);
			}

			if(qosServerResponseTestPacketDelay != null) {
				TNAT_SDK_QOS_Configuration.setServerResponseTestPacketDelay(Integer.parseInt(qosServerResponseTestPacketDelay));
			} else {
				TNAT_SDK_QOS_Configuration.setServerResponseTestPacketDelay(NatSdkConstants.defaultPacketDelay);
			}

			if (qosThroughputTestDownloadTimeout != null) {
				TNAT_SDK_QOS_Configuration.setThroughputTestDownloadTimeOut(Integer.parseInt(qosThroughputTestDownloadTimeout));
			} else {
				TNAT_SDK_QOS_Configuration.setThroughputTestDownloadTimeOut(NatSdkConstants.minDownloadTimeout);
			}

			if (qosThroughputTestUploadTimeout != null) {
				TNAT_SDK_QOS_Configuration.setThroughputTestUploadTimeOut(Integer.parseInt(qosThroughputTestUploadTimeout));
			} else {
				TNAT_SDK_QOS_Configuration.setThroughputTestUploadTimeOut(NatSdkConstants.minUploadTimeout);
			}

			if(qosThroughputTestSize != null) {
				// The integer is mapped to a TestSize by
				// TTQoSTestSize.TestSize.getTestSizeFromInt.
				TNAT_SDK_QOS_Configuration.setThroughputTestSize(TTQoSTestSize.TestSize.getTestSizeFromInt(Integer.parseInt((qosThroughputTestSize))));
			} else {
				TNAT_SDK_QOS_Configuration.setThroughputTestSize(NatSdkConstants.throughputTestSize);
			}

		    // store URLs
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "DownloadURL", qosDownloadThroughputUrl);
			// The three URLs are written even when null, which happens whenever the configuration
			// has no "qos" block.
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "UploadURL", qosUploadThroughputUrl);
			TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "ServerResponseURL", qosServerResponseUrl);

			// The server array is wrapped in an object such as {"qtServers":[...]} before it is
			// saved as text. Without servers, "{}" is saved, replacing any earlier list.
			if(qtServers != null) {
				JSONObject tmp = new JSONObject();
				tmp.put("qtServers", qtServers);
				TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "QTServers", tmp.toString());
			} else {
				TUConfiguration.setValueFromPreferenceKey(SdkState.getContext(), "QTServers", new JSONObject().toString());
			}

		} catch (Exception e) {
			// Earlier writes are not rolled back. The stores can hold a mix of new values and
			// values from before this call.
			ErrorReporter.logErrorException(TAG, "Input configuration  error   ", e);
			return false;
		}

		return true;
	}
	/**
	 * Reads the "default" entry as JSON text and pulls out the fields applyConfigurationValues
	 * expects. It returns false when "default" is absent or applyConfigurationValues fails. A
	 * checked exception such as a JSONException from malformed text is logged and returns false. A
	 * RuntimeException is logged and rethrown to the caller.
	 */
	static boolean applyDefaultConfiguration(Map config) {

		try {
			// Apply the default configuration
			String defaultConfig = (String)config.get("default");

			// Without a "default" entry, nothing is written and configurationApplied is left
			// unchanged.
			if(defaultConfig == null) {
				return false;
			}

			JSONObject defaultParameters = new JSONObject(defaultConfig);
			// Strings are read from the flattened map, but the three arrays are read from
			// defaultParameters. The map holds arrays only as their text.
			Map parameterMap = jsonToMap(defaultParameters);

			// get NAT Config Data
			String doPeriodicServerResponse;
			String doPeriodicThroughput;
			String qosOnConnectivityChange;
			String qosOnLocationChangeEnabled;
			String doTcpTestOverCellular;
			String doUdpTestOverCellular;
			String doTcpTestOverWifi;
			String doUdpTestOverWifi;
			String passiveTestEnabled;
			String collectingWifiScans;
			String exportOnWifi;
			String exportOnCellular;
			String exportFrequency;
			String exportErrorLogsWithData;
			JSONArray networkTestFilter;
			JSONArray locationFilter;
			String locationUpdateDistance;
			String locationUpdateTime;
			String locationRequestType;
			String locationServerResponseTestDelta;
			String locationThroughputTestDelta;
			String minGapActivityPassive;
			String minResponseTestDelta;
			String minThroughputTestDelta;
			String serverResponseTestFrequency;
			String throughputTestFrequency;
			String softFileSizeLimitation;
			String hardFileSizeLimitation;
			String enableApplicationDataUsage;
			String numberOfApplicationsToTrack;
			String includeSystemApps;
			JSONArray systemAppsToInclude;

			// Get all the parameters for the default Configuration
			doPeriodicServerResponse = (String)parameterMap.get("enablePeriodicServerResponseTest");
			doPeriodicThroughput = (String)parameterMap.get("enablePeriodicThroughputTest");
			qosOnConnectivityChange = (String)parameterMap.get("enableQoSTestOnConnectivityChange");
			qosOnLocationChangeEnabled = (String)parameterMap.get("enableQoSTestOnLocationChange");
			doTcpTestOverCellular = (String)parameterMap.get("enableThroughputTestOverCellular");
			doUdpTestOverCellular = (String)parameterMap.get("enableServerResponseTestOverCellular");
			doTcpTestOverWifi = (String)parameterMap.get("enableThroughputTestOverWifi");
			doUdpTestOverWifi = (String)parameterMap.get("enableServerResponseTestOverWifi");
			passiveTestEnabled = (String)parameterMap.get("enablePassiveTest");
			collectingWifiScans = (String)parameterMap.get("enableCollectingWifiScans");
			exportOnCellular = (String)parameterMap.get("exportOnCellular");
			exportOnWifi = (String)parameterMap.get("exportOnWiFi");
			exportFrequency = (String)parameterMap.get("exportFrequency");
			exportErrorLogsWithData = (String)parameterMap.get("exportErrorLogsWithData");
			// A missing array key yields an empty JSONArray, not null. applyConfigurationValues
			// then stores an empty list instead of the NatSdkConstants default.
			networkTestFilter = new JSONArray();
			if(defaultParameters.has("networkTestFilter")) {
				networkTestFilter = defaultParameters.getJSONArray("networkTestFilter");
			}
			locationFilter = new JSONArray();
			if(defaultParameters.has("locationFilter")) {
				locationFilter = defaultParameters.getJSONArray("locationFilter");
			}
			locationUpdateDistance = (String)parameterMap.get("locationUpdateDistance");
			locationUpdateTime = (String)parameterMap.get("locationUpdateTime");
			locationRequestType = (String)parameterMap.get("locationRequestType");
			locationServerResponseTestDelta = (String)parameterMap.get("locationServerResponseTestDelta");
			locationThroughputTestDelta = (String)parameterMap.get("locationThroughputTestDelta");
			minGapActivityPassive = (String)parameterMap.get("minPassiveTestDelta");
			minResponseTestDelta = (String)parameterMap.get("minResponseTestDelta");
			minThroughputTestDelta = (String)parameterMap.get("minThroughputTestDelta");
			serverResponseTestFrequency = (String)parameterMap.get("periodicServerResponseTestFrequency");
			throughputTestFrequency = (String)parameterMap.get("periodicThroughputTestFrequency");
			softFileSizeLimitation = (String)parameterMap.get("softFileSizeLimitation");
			hardFileSizeLimitation = (String)parameterMap.get("hardFileSizeLimitation");
			enableApplicationDataUsage = (String)parameterMap.get("enableApplicationDataUsage");
			numberOfApplicationsToTrack = (String)parameterMap.get("numberOfApplicationsToTrack");
			includeSystemApps = (String)parameterMap.get("includeSystemApps");
			systemAppsToInclude = new JSONArray();
			if(defaultParameters.has("systemAppsToInclude")) {
				systemAppsToInclude = defaultParameters.getJSONArray("systemAppsToInclude");
			}

			// These stay null unless a "qos" block exists. In that case applyConfigurationValues
			// stores the QoS minimums and default packet delay, and saves null URLs and "{}" for
			// servers.
			String qosNumberOfServerResponseTestPackets = null;
			String qosServerResponseTestPacketSize = null;
			String qosServerResponseTestTimeout = null;
			String qosThroughputTestDownloadTimeout = null;
			String qosThroughputTestSize = null;
			String qosThroughputTestUploadTimeout = null;
			String qosServerResponseUrl = null;
			String qosDownloadThroughputUrl = null;
			String qosUploadThroughputUrl = null;
			JSONArray qtServers = null;
			String qosServerResponseTestPacketDelay = null;

			String qos = (String)parameterMap.get("qos");

			// If we have QoSConfiguration Data
			if (qos != null) {
				// The "qos" value came through jsonToMap as text, so it is parsed again here. A
				// non-object value throws JSONException and returns false.
				JSONObject qosJson = new JSONObject(qos);

				Map qosMap = jsonToMap(qosJson);

				// Get QosConfiguration parameters
				qosNumberOfServerResponseTestPackets = (String)qosMap.get("numberOfServerResponseTestPackets");
				qosServerResponseTestPacketSize = (String)qosMap.get("serverResponseTestPacketSize");
				qosServerResponseTestTimeout = (String)qosMap.get("serverResponseTestTimeout");
				qosThroughputTestDownloadTimeout = (String)qosMap.get("throughputTestDownloadTimeout");
				qosThroughputTestSize = (String)qosMap.get("throughputTestSize");
				qosThroughputTestUploadTimeout = (String)qosMap.get("throughputTestUploadTimeout");
				qosServerResponseUrl = (String)qosMap.get("qosServerResponseTestUrl");
				qosDownloadThroughputUrl = (String)qosMap.get("downloadThroughputTestUrl");
				qosUploadThroughputUrl = (String)qosMap.get("uploadThroughputTestUrl");
				qosServerResponseTestPacketDelay = (String)qosMap.get("serverResponseTestPacketDelay");

				// qtServers is read from qosJson for the same reason as the other arrays: qosMap
				// holds it only as text.
				if(qosJson.has("qtServers")) {
					qtServers = qosJson.getJSONArray("qtServers");
				} else {
					qtServers = null;
				}

			}

			// The arguments must stay in the callee's parameter order. The Wi-Fi pair and the
			// packet delay go last, to match its final three parameters.
			return applyConfigurationValues(
					doPeriodicServerResponse, doPeriodicThroughput,
                    qosOnConnectivityChange, doTcpTestOverCellular, doUdpTestOverCellular, collectingWifiScans, exportFrequency,
                    exportOnCellular, exportOnWifi, enableApplicationDataUsage, locationUpdateDistance,
                    locationUpdateTime, locationRequestType, locationServerResponseTestDelta, locationThroughputTestDelta,
                    serverResponseTestFrequency, throughputTestFrequency, softFileSizeLimitation,
                    hardFileSizeLimitation, qosNumberOfServerResponseTestPackets,
                    qosServerResponseTestPacketSize, qosServerResponseTestTimeout,
                    qosThroughputTestDownloadTimeout, qosThroughputTestSize,
                    qosThroughputTestUploadTimeout, qosServerResponseUrl, qosDownloadThroughputUrl,
                    qosUploadThroughputUrl, qtServers, passiveTestEnabled, qosOnLocationChangeEnabled, exportErrorLogsWithData,
					networkTestFilter, locationFilter, minGapActivityPassive, minResponseTestDelta,
					minThroughputTestDelta, numberOfApplicationsToTrack, includeSystemApps, systemAppsToInclude, doTcpTestOverWifi, doUdpTestOverWifi, qosServerResponseTestPacketDelay
			);

		} catch(RuntimeException re) {
			ErrorReporter.logErrorException(TAG, "Error in parsing configuration", re);
			// Runtime failures such as a ClassCastException propagate through applyConfiguration
			// into loadConfiguration. This skips the meta step and that run's broadcast.
			throw re;
		} catch (Exception e) {
			ErrorReporter.logErrorException(TAG, "Error in parsing configuration", e);
			return false;
		}
	}


	/**
	 * Restarts the automatic refresh with the current update frequency, or stops it when it is disabled
	 */
	static void restartAutomaticRefresh() {
		// Uses the cached manager without refreshing it, and relies on the static frequency and
		// flag set by applyUpdateFrequency. The timer is stopped before each restart so the new
		// period applies to a fresh start.
		UpdateManager manager = getUpdateManager(SdkState.getContext(), false, false);

		// Stop the automatic refresh timer and start it again
		if(automaticRefreshEnabled) {

			// Stop auto refresh
			manager.stopAutomaticRefresh();

			// Start Refresh
			manager.setAutomaticRefreshTime(updateFrequency);
			manager.startAutomaticRefresh();

		} else {
			// The refresh time is zeroed before stopping. This matches the value
			// applyUpdateFrequency stores when the meta frequency is "0".
			manager.setAutomaticRefreshTime(0L);

			manager.stopAutomaticRefresh();
		}
	}
	/**
	 * Stops the timer but leaves automaticRefreshEnabled as it is. A later restartAutomaticRefresh
	 * can therefore start the timer again.
	 */
	static void stopAutomaticRefresh() {
		Context context = SdkState.getContext();

		// Get the current manager
		UpdateManager manager = getUpdateManager(context, false, false);

		// Stop the automatic refresh
		manager.stopAutomaticRefresh();

	}
	/**
	 * Copies the values stored in TNAT_SDK_QOS_Configuration into TTQoSSDK. It is called only from
	 * the constructor. A failure part-way through leaves the settings copied so far in place and
	 * returns false.
	 */
	private static boolean applyQosConfiguration() {

		try {
			// Pass the QoS configuration on to the QoS SDK
			TTQoSSDK.setNumberOfServerResponseTestPackets(TNAT_SDK_QOS_Configuration.getNumberOfServerResponseTestPackets());

			TTQoSSDK.setServerResponseTestPacketSize(TNAT_SDK_QOS_Configuration.getServerResponseTestPacketSize());

			TTQoSSDK.setServerResponseTestTimeOut(TNAT_SDK_QOS_Configuration.getServerResponseTestTimeOut());

			TTQoSSDK.setThroughputTestDownloadTimeOut(TNAT_SDK_QOS_Configuration.getThroughputTestDownloadTimeOut());

			TTQoSSDK.setThroughputTestUploadTimeOut(TNAT_SDK_QOS_Configuration.getThroughputTestUploadTimeOut());

            TTQoSSDK.setThroughputTestSize(TNAT_SDK_QOS_Configuration.getThroughputTestSize());

			TTQoSSDK.setServerResponseTestDelayBetweenPackets(TNAT_SDK_QOS_Configuration.getServerResponseTestPacketDelay());
		} catch(Exception e){
			ErrorReporter.logErrorException(TAG, " Change QOS config error   ", e);
			return false;
		}

		return true;
	}
	/**
	 * Clears AutomatedCollection's stopped flag, and logs any failure instead of throwing it.
	 */
	static void resetDeploymentFlags() {
        try {
            AutomatedCollection.setStopped(false);
        }catch(Exception e) {
            ErrorReporter.logErrorException(TAG, "Error: " + e.getMessage(), e);
        }
	}

	/**
	 * Returns the value set by applyUpdateFrequency. It can be a stale frequency while the timer
	 * is disabled for lack of a meta value.
	 */
	static long getUpdateFrequency() {
		return updateFrequency;
	}

	private static void setUpdateFrequency(long freq) {
		updateFrequency = freq;
	}
	/**
	 * Each element must be a four-number array, stored as a Double[4]. Arrays of any other length
	 * are skipped. A non-array element throws JSONException, which ends the loop and keeps the
	 * entries gathered so far.
	 */
	static ArrayList parseLocationFilter(JSONArray array) {
		ArrayList list = new ArrayList();

		if (array != null) {

			// Add the JSON elements to the location filter list
			 try {
				for (int i = 0; i < array.length(); i ++) {
					JSONArray coord = array.getJSONArray(i);
					// Example: [[1,2,3,4],[5,6]] yields one Double[] {1.0,2.0,3.0,4.0}.
					if(coord.length() == 4) {
						list.add(new Double[]{coord.getDouble(0), coord.getDouble(1), coord.getDouble(2), coord.getDouble(3)});
					}
				}
			}  catch (JSONException je) {
				ErrorReporter.logErrorException(TAG, " JSONException getting Location Filter: ", je);
			}
		}

		return list;
	}

	/**
	 * Asks UpdateManagerFactory directly rather than using the manager cached in SdkState, and
	 * uses the application context.
	 */
	static String getSignature() {
		return UpdateManagerFactory.getAnUpdateManager(SdkState.getApplication()).getLastValidSignature();

	}

	/**
	 * With sendBroadcast, it refreshes the manager and applies the configuration only if the
	 * stored signature changed. Without sendBroadcast, it applies whatever the cached manager
	 * already holds. throwDscNotAvailable only controls whether applyUpdateFrequency may restart
	 * the timer. Returns true exactly when a configuration was applied.
	 */
	private static boolean loadConfiguration(Context context, boolean sendBroadcast, boolean applySettings, boolean throwDscNotAvailable) {
		UpdateManager manager;

		// The signature is read before and after the refresh so the method can tell whether
		// refreshConfiguration produced a different configuration.
		if(sendBroadcast) {
			String localSig = getSignature();

			manager = getUpdateManager(context, true, applySettings);

			String receivedSig = getSignature();

			// Cases: no signature before or after returns false. No signature before but one after
			// applies. A signature before with none after, or the same one after, returns false.
			// Two different signatures apply. Each false case still broadcasts false.
			if(localSig == null) {
				if(receivedSig == null) {
					broadcastConfigurationUpdate(false);
					return false;
				}

			} else if(receivedSig == null || localSig.equals(receivedSig)) {
				broadcastConfigurationUpdate(false);
				return false;
			}

		} else {
			// No refresh happens here. applySettings is passed only as checkVersion, which has no
			// effect when load is false.
			manager = getUpdateManager(context, false, applySettings);
		}

		// Either map can be null when its JSON is missing or invalid. applyConfiguration then
		// skips that half, but the success broadcast below still goes out.
		Map meta = loadConfigurationMap(manager, META_CONFIGURATION);
		Map config = loadConfigurationMap(manager, NAT_CONFIGURATION);

		// The automatic refresh is only restarted when throwDscNotAvailable is false
		boolean restartAutoRefresh = !throwDscNotAvailable;
		// reloadConfiguration passes its reestablishAutoRefresh flag as throwDscNotAvailable.
		// Passing true there therefore prevents applyUpdateFrequency from restarting the timer.
		applyConfiguration(manager, meta, config, restartAutoRefresh);

		// Sent even if applyDefaultConfiguration returned false, because that result is not
		// checked.
		broadcastConfigurationUpdate(true);
		return true;
	}

	/**
	 * Reapplies the stored configuration without a refresh or signature check. The stopped flag is
	 * cleared when reestablishAutoRefresh is false or collection is already stopped. It is left
	 * alone only when reestablishing while not stopped.
	 */
	static void reloadConfiguration(Context context, boolean reestablishAutoRefresh) {
		loadConfiguration(context, false, false, reestablishAutoRefresh);

		// AutomatedCollection.stopped is read after loadConfiguration has run.
		if(!reestablishAutoRefresh || AutomatedCollection.stopped) {
			resetDeploymentFlags();
		}

	}
	/**
	 * Picks a random interval within ±50% of the input, and never returns the input itself. 0 is
	 * returned unchanged. A negative input makes max fall below min, so nextInt throws
	 * IllegalArgumentException.
	 */
	static int randomizeInterval(int interval) {

		int min, max;
		if(interval != 0) {

			// calculate max and min for interval
			min = (int) Math.round(interval - (interval * 0.5));
			max = (int) Math.round(interval + (interval * 0.5));

			// Equal bounds would make the range zero, and nextInt requires a positive bound.
			if(max == min) {
				// avoid an empty range for nextInt
				max = max + 1;
			}

			// create rand obj
			Random rand = new Random();

			// The result runs from min up to max - 1. For an interval of 1 the only draw is 1.
			int newInterval = rand.nextInt(max - min) + min;

			// For an interval of 1, the draw of 1 equals the input and becomes 2. A single step is
			// enough, because newInterval + 1 can no longer equal interval.
			while(newInterval == interval) {
                newInterval = newInterval + 1;
			}

			return newInterval;
		} else { // a zero interval is returned unchanged
			return interval;
		}
	}

	/**
	 * Notifies interested parties of the potential update
	 *
	 * @param updated - whether or not we got an update
	 */
	static void broadcastConfigurationUpdate(boolean updated) {

		// Pack the intent with the DSC_NEW extra
		Intent intent = new Intent();
		// The broadcast goes through LocalBroadcastManager, so only receivers in this process
		// registered for the processed tag see it. The boolean extra is false when
		// loadConfiguration found no new signature.
		intent.setAction(NatSdkConstants.getDscProcessedTag());
		intent.putExtra(NatSdkConstants.getDscNewExtraTag(), updated);

		// send local broadcast
        LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(intent);

	}

	/**
	 * Returns the cached manager. When its timer is not running, this also reapplies the stored
	 * meta frequency, which restarts the timer if the SDK is running and the frequency is
	 * positive. An active timer is left untouched.
	 */
	static UpdateManager getRefreshedUpdateManager(Context context) {

		// Get the current manager
		UpdateManager manager = getUpdateManager(context, false, false);

		// Only when the automatic refresh is not running
		if(!manager.isAutomaticRefreshActive()) {

			// Apply the meta configuration
			Map config = loadConfigurationMap(manager, META_CONFIGURATION);

			// A missing or invalid meta block leaves the timer and the static frequency state
			// unchanged.
			if(config != null) {
				applyUpdateFrequency(config, manager, true);
			}

		}

		return manager;
	}
}
