package com.ibm.tsm.gui.jobs;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Watches the application's memory; this slice has nothing for it to do yet.
 */
public class MemoryMonitorJob implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static final MemoryMonitorJob instance = new MemoryMonitorJob();

	public static MemoryMonitorJob getInstance() {
		return instance;
	}

	public void startup() {
		logger.logInfo("Memory monitor job started");
	}

	public void shutdown() {
		logger.logInfo("Memory monitor job stopped");
	}
}
