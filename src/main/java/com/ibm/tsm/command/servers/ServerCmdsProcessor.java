package com.ibm.tsm.command.servers;

import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.command.facade.BaseCmdsProcessor;
import com.ibm.tsm.command.selects.TsmSelectFactory;

/**
 * What the hub knows of the servers: the ones it defines (its SERVERS table), the ones it monitors
 * (the members of its monitoring group), and commands sent on to them.
 */
public class ServerCmdsProcessor extends BaseCmdsProcessor {

	/** The name of the hub's server definition at that address and port, or null. */
	public static String getDefinedServerName(String address, int port) {
		for (Object row : getFirstItemsArray(TsmSelectFactory.getSelectCommand("defined_servers"))) {
			JSONObject server = (JSONObject) row;
			if (address.equalsIgnoreCase((String) server.get("HL_ADDRESS"))
					&& String.valueOf(port).equals(String.valueOf(server.get("LL_ADDRESS")))) {
				return (String) server.get("SERVER_NAME");
			}
		}
		return null;
	}

	/** Whether the hub already monitors the server. */
	public static boolean isServerConfigured(String name) {
		return contains("get_spoke_servers", "NAME", name);
	}

	/** Whether the hub defines the server. */
	public static boolean isServerDefined(String name) {
		return contains("defined_servers", "SERVER_NAME", name);
	}

	private static boolean contains(String selectId, String column, String name) {
		return getFirstItemsArray(TsmSelectFactory.getSelectCommand(selectId)).stream()
				.anyMatch(row -> name.equalsIgnoreCase((String) ((JSONObject) row).get(column)));
	}

	public TSMCommandResults executeCommand(String server, String cmd) {
		return executeOnHub(server, cmd);
	}

	/** The monitoring settings that apply to the server: the hub's, which govern every server it monitors. */
	public JSONObject getMonitorSettings(String server) {
		return getFirstObjectFromItemsArray(TsmSelectFactory.getSelectCommand("GetMonitorSettings"));
	}

	public JSONObject getEstDBSpaceValues(String server) {
		return getFirstObjectFromItemsArray(server, TsmSelectFactory.getSelectCommand("EstDBSpaceValues"));
	}
}
