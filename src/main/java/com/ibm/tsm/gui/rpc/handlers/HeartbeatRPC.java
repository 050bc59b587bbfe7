package com.ibm.tsm.gui.rpc.handlers;

import com.ibm.evo.util.UserSession;

/**
 * Tells the browser client on its next heartbeat which tables to load again; the marks are kept
 * in the user session.
 */
public class HeartbeatRPC {

	public static void ossmKeysTableRefresh(String ossmId, boolean refresh) {
		UserSession.getInstance().attr("ossmKeysTableRefresh_" + ossmId, refresh ? Boolean.TRUE : null);
	}

	public static void ossmTableRefresh(boolean refresh) {
		UserSession.getInstance().attr("ossmTableRefresh", refresh ? Boolean.TRUE : null);
	}
}
