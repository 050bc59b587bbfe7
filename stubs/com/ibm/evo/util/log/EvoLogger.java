/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.util.log;

import java.util.logging.Logger;

/** The framework's own logging, handed to the application's loggers. */
public class EvoLogger {
	private static Logger logger = Logger.getLogger("evo");
	private static Logger usageLogger = Logger.getLogger("evo.usage");

	public static void setLogger(Logger evoLogger) {
		logger = evoLogger;
	}

	public static void setUsageLogger(Logger evoUsageLogger) {
		usageLogger = evoUsageLogger;
	}
}
