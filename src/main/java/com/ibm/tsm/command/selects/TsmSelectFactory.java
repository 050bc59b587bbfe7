package com.ibm.tsm.command.selects;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQL of each select that the application sends to a server, by id. Values reach a select only
 * as arguments of getSelectCommand: numbers as numbers, text quoted with its single quotes doubled.
 */
public class TsmSelectFactory {
	private static final Map<String, String> selects = new HashMap<>();

	static {
		selects.put("GetServerStatus", "SELECT SERVER_NAME, VERSION||'.'||RELEASE||'.'||LEVEL||'.'||SUBLEVEL AS VRMF, SERVER_HLA, SERVER_LLA FROM STATUS");
		selects.put("GetMonitorSettings", "SELECT STATUS_INTERVAL, ALERT_INTERVAL, ACTIVE_DURATION, INACTIVE_DURATION, CLOSED_DURATION,"
				+ " INT_ATRISK_APP, INT_ATRISK_VM, INT_ATRISK_SYSTEM, USE_SKIPF_APP, USE_SKIPF_VM, USE_SKIPF_SYSTEM,"
				+ " MONITOR_ALERT, MONITOR_STATUS FROM TSM_MON_SETTINGS");
		selects.put("GetDBSpace", "SELECT TOTAL_FS_SIZE_MB, USED_DB_SPACE_MB, FREE_SPACE_MB FROM DB");
		selects.put("EstDBSpaceValues", "SELECT USED_DB_SPACE_MB AS EST_USED_MB, FREE_SPACE_MB AS EST_FREE_MB FROM DB");
		selects.put("GetServerPlatform", "SELECT PLATFORM FROM STATUS");
		// The level as one number: 6.3.4.000 is 634000.
		selects.put("verify_server_vrmf", "SELECT SERVER_NAME FROM STATUS WHERE VERSION*100000+RELEASE*10000+LEVEL*1000+SUBLEVEL >= %s");
		selects.put("get_spoke_servers", "SELECT MEMBER_NAME AS NAME FROM GROUP_MEMBERS WHERE GROUP_NAME IN (SELECT MON_GROUP FROM TSM_MON_SETTINGS)");
		selects.put("available_server_names", "SELECT SERVER_NAME AS NAME FROM STATUS UNION SELECT SERVER_NAME AS NAME FROM SERVERS");
		selects.put("defined_servers", "SELECT SERVER_NAME, HL_ADDRESS, LL_ADDRESS FROM SERVERS");
	}

	public static String getSelectCommand(String id, Object... args) {
		String sql = selects.get(id);
		if (sql == null) {
			throw new IllegalArgumentException("No select " + id);
		}
		Object[] literals = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			literals[i] = args[i] instanceof Number ? args[i] : "'" + String.valueOf(args[i]).replace("'", "''") + "'";
		}
		return args.length == 0 ? sql : String.format(sql, literals);
	}
}
