/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.app;

/** A part of the application that the application manager starts and stops. */
public interface IService {
	void startup();

	void shutdown();
}
