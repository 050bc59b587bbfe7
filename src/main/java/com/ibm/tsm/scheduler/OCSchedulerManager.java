package com.ibm.tsm.scheduler;

import com.ibm.evo.app.IService;
import com.ibm.tsm.command.facade.CommandFacade;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Runs the application's scheduled work through the command facade; this slice schedules nothing yet.
 */
public class OCSchedulerManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private CommandFacade.Mode commandFacadeMode;

	public void setCommandFacadeMode(CommandFacade.Mode mode) {
		commandFacadeMode = mode;
	}

	public void startup() {
		logger.logInfo("Scheduler started");
	}

	public void shutdown() {
		logger.logInfo("Scheduler stopped");
	}
}
