package com.ibm.tsm.logging;

/**
 * The log groups of the application; each group has its own logger.
 */
public enum OCLogGroups {
	OC_SERVLET, OC_CONTROL, OC_EVO, OC_CLIENT_USAGE, OC_COMMAND, OC_FACADE
}
