package com.ibm.tsm.gui.connections.manage;

import com.ibm.evo.app.IService;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.util.Arrays;

/**
 * Runs the application on the saved hub configuration, and knows which spokes are being brought
 * up to date with it.
 */
public class ConfigurationManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static ConfigurationManager instance;
	private static String[] syncingSpokes = new String[0];

	public ConfigurationManager() {
		instance = this;
	}

	public void startup() {
		logger.logInfo("Configuration manager started, hub configured: %s", ConnectionManager.isServerConfigured());
	}

	public void shutdown() {
		logger.logInfo("Configuration manager stopped");
	}

	/** Starts the configuration manager again, on the configuration saved now. */
	public static void restart() {
		if (instance != null) {
			instance.shutdown();
			instance.startup();
		}
	}

	public static synchronized void setSyncingSpokes(String[] spokes) {
		syncingSpokes = spokes.clone();
		logger.logInfo("Spokes being updated: %s", Arrays.toString(syncingSpokes));
	}
}
