/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.rpc;

/** A failure that an RPC call reports to its caller. */
public class RPCException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RPCException(String message) {
		super(message);
	}

	public RPCException(Throwable cause) {
		super(cause);
	}
}
