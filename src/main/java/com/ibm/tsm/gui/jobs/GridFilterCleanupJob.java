package com.ibm.tsm.gui.jobs;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Drops the grid filters of ended sessions; this slice has no grids yet.
 */
public class GridFilterCleanupJob implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static final GridFilterCleanupJob instance = new GridFilterCleanupJob();

	public static GridFilterCleanupJob getInstance() {
		return instance;
	}

	public void startup() {
		logger.logInfo("Grid filter cleanup job started");
	}

	public void shutdown() {
		logger.logInfo("Grid filter cleanup job stopped");
	}
}
