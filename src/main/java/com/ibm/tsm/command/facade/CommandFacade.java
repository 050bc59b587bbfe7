package com.ibm.tsm.command.facade;

/**
 * The way commands reach the servers.
 */
public class CommandFacade {
	/** The modes of the facade; the application reads it, and none is named in this slice yet. */
	public enum Mode {
	}
}
