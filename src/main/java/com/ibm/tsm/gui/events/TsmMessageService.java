package com.ibm.tsm.gui.events;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Delivers the application's messages to the users; this slice has none yet.
 */
public class TsmMessageService implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	public void startup() {
		logger.logInfo("Message service started");
	}

	public void shutdown() {
		logger.logInfo("Message service stopped");
	}
}
