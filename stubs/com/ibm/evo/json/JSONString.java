/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.json;

/** JSON text that an RPC call returns as it is. */
public class JSONString {
	private final String json;

	public JSONString(String json) {
		this.json = json;
	}

	@Override
	public String toString() {
		return json;
	}
}
