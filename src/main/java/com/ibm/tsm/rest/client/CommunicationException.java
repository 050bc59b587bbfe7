package com.ibm.tsm.rest.client;

/**
 * A REST request that got no usable answer, with the HTTP return code (0 when no answer came).
 */
public class CommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum COMMUNICATION_ERROR_TYPE {
		/** The server answered with a failure or with a body that cannot be used. */
		INVALID_RESPONSE,
		/** The server could not be reached. */
		CONNECTION_FAILED
	}

	private final int httpReturnCode;

	public CommunicationException(COMMUNICATION_ERROR_TYPE type, String message, int httpReturnCode) {
		super(type + ": " + message);
		this.httpReturnCode = httpReturnCode;
	}

	public int getHttpReturnCode() {
		return httpReturnCode;
	}
}
