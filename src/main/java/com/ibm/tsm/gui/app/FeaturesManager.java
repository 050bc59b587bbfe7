package com.ibm.tsm.gui.app;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Knows which features the application offers; this slice names none yet.
 */
public class FeaturesManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	public void startup() {
		logger.logInfo("Features manager started");
	}

	public void shutdown() {
		logger.logInfo("Features manager stopped");
	}
}
