/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.app;

/** The application's life cycle as the framework sees it. */
public interface IApplicationManager {
	enum ApplicationState {
		Started, Stopped
	}

	void startup();

	void shutdown();

	ApplicationState getState();

	long getUptime();
}
