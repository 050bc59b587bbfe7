/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.events;

/** An event that a browser client picks up. */
public class ClientConsumableEvent {
}
