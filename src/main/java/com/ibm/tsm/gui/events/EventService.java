package com.ibm.tsm.gui.events;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Sends the application's events to the browser clients; this slice has no events yet.
 */
public class EventService implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	public void startup() {
		logger.logInfo("Event service started");
	}

	public void shutdown() {
		logger.logInfo("Event service stopped");
	}
}
