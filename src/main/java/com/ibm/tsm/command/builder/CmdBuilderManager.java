package com.ibm.tsm.command.builder;

import com.ibm.evo.app.IService;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

/**
 * Holds what the command builder offers; this slice has no command builder yet.
 */
public class CmdBuilderManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	public void startup() {
		logger.logInfo("Command builder manager started");
	}

	public void shutdown() {
		logger.logInfo("Command builder manager stopped");
	}
}
