package com.ibm.tsm.command.facade;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.JSONUtils;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.command.TsmCmdException;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.PullConnection;

/**
 * Runs commands on the hub, or through the hub on a server it defines.
 */
public class BaseCmdsProcessor {

	/** Runs the command on the server; a server other than the hub gets it as NAME:command. */
	protected static TSMCommandResults executeOnHub(String server, String cmd) {
		PullConnection conn = ConnectionManager.acquire(null);
		try {
			if (server != null && !server.equalsIgnoreCase(conn.getServerName())) {
				cmd = server + ":" + cmd;
			}
			return conn.executeCmd(cmd);
		} finally {
			ConnectionManager.release(conn);
		}
	}

	/** The rows a select gives on the hub; none for rc 11, any other failure throws. */
	public static JSONArray getFirstItemsArray(String cmd) {
		return items(executeOnHub(null, cmd));
	}

	public static JSONObject getFirstObjectFromItemsArray(String cmd) {
		return getFirstObjectFromItemsArray(null, cmd);
	}

	/** The first row a select gives on the server, or an empty object when there is none. */
	public static JSONObject getFirstObjectFromItemsArray(String server, String cmd) {
		return JSONUtils.getFirstObjectFromItemsArray(checked(executeOnHub(server, cmd)));
	}

	private static JSONArray items(TSMCommandResults results) {
		JSONArray items = JSONUtils.getFirstItemsArray(checked(results).getFirstResultAsString());
		return items == null ? new JSONArray() : items;
	}

	/** The results of a select that gave rows or none (rc 11); any other failure throws. */
	private static TSMCommandResults checked(TSMCommandResults results) {
		if (results.getErrorCode() != 0 && results.getErrorCode() != 11) {
			throw new TsmCmdException(results);
		}
		return results;
	}
}
