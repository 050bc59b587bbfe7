package com.ibm.tsm.command.ossm;

/**
 * A failure in talking to a storage control agent (OSSM) or in reading its settings.
 */
public class OSSMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OSSMException(String message) {
		super(message);
	}

	public OSSMException(Throwable cause) {
		super(cause);
	}
}
