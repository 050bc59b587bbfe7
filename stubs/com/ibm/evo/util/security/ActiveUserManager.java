/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.util.security;

import com.ibm.evo.app.IService;

import java.util.logging.Logger;

/** Keeps track of the signed-in users; this stand-in only reports its start and stop. */
public class ActiveUserManager implements IService {
	private static final Logger logger = Logger.getLogger("evo.security");

	public void startup() {
		logger.info("Active user manager started");
	}

	public void shutdown() {
		logger.info("Active user manager stopped");
	}
}
