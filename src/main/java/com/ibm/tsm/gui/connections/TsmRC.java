package com.ibm.tsm.gui.connections;

/**
 * The application's own return codes, each with the key of the message that the UI shows.
 */
public enum TsmRC {
	SPOKE_CONNECT_FAILED(2001),
	SPOKE_DOWNLEVEL(2002),
	SPOKE_LOCKED(2003),
	SPOKE_INVALID_TYPE(2004),
	SPOKE_UPLEVEL(2005),
	SPOKE_NOT_AUTHORIZED(2006),
	SPOKE_NAME_EXISTS(2007),
	CERTIFICATE_REQUIRED(2008),
	SPOKE_NAME_MATCH_CONFIG(2009),
	SPOKE_CONNECT_VALIDATE(2010),
	/** Any server return code that has no entry of its own. */
	SERVER_ERROR(2099);

	private final int rc;

	TsmRC(int rc) {
		this.rc = rc;
	}

	public int getRC() {
		return rc;
	}

	public String getMsgKey() {
		return "nls.rc." + name();
	}

	/** The entry of a return code; a code without its own entry maps to SERVER_ERROR. */
	public static TsmRC fromDsmRC(int rc) {
		for (TsmRC entry : values()) {
			if (entry.rc == rc) {
				return entry;
			}
		}
		return SERVER_ERROR;
	}

	/**
	 * Up to 4 a server ran the command and answered with its own outcome (0 done, 4 failed); above
	 * 4 the command gave no usable answer (11 no data, 40 no connection, and the codes of the
	 * sign-on and of the application).
	 */
	public static boolean isSevereError(int rc) {
		return rc > 4;
	}
}
