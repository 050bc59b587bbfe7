/*
 * An unchecked exception that keeps a command's return code; each public constructor builds a
 * message starting with "rc " and the code, then passes it, with any cause, to the private
 * constructor.
 */
package com.ibm.tsm.command;

import java.util.Arrays;

/**
 * A command that failed, with its return code and the server's messages.
 */
public class TsmCmdException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TsmCmdException(int errorCode) {
		this(errorCode, "rc " + errorCode, null);
	}

	public TsmCmdException(TSMCommandResults results) {
		// For example, rc 4 with the single result {"n":1} gives the message rc 4 [{"n":1}].
		this(results.getErrorCode(), "rc " + results.getErrorCode() + " "
				+ Arrays.toString(results.getJSONResultList()), null);
	}

	public TsmCmdException(int errorCode, Throwable cause) {
		this(errorCode, "rc " + errorCode + " " + cause, cause);
	}

	private TsmCmdException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
