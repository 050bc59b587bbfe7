/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.events;

/** What one poll of a browser client gets back. */
public class PollResponse {
}
