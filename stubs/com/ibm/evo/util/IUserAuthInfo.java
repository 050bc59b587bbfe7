/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.util;

/** The credentials of the signed-in user. */
public interface IUserAuthInfo {
	String getUsername();

	String getPassword();
}
