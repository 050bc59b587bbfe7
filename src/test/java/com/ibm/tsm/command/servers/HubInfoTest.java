/*
 * Exercises ConfigServerCmds against the servers that StandIns starts, choosing the hub by port:
 * 11500 is HUB1, 11502 is SPOKE2 and 11503 is SPOKE3. Each test first calls StandIns.session,
 * which closes any hub connection left over and clears the recorded commands, so the tests do not
 * depend on their order. getMainServerInfo gathers several hub queries into one JSON object and
 * caches it on the hub connection. A cancel or a failed select closes that connection, and errors
 * surface as TsmCmdException, whose code errorOf extracts.
 */
package com.ibm.tsm.command.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.command.TsmCmdException;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.PullConnection;

import java.util.List;

import org.junit.Test;

import standin.StandIns;

public class HubInfoTest {

	@Test
	public void mainServerInfoComesFromTheHubAndCancelClosesIt() throws Exception {
		// The hub's certificate is approved here before getMainServerInfo connects;
		// anUnapprovedHubIsAnError passes false and gets error 222 instead.
		StandIns.session("ADMIN", 11500, true);
		JSONObject info = ConfigServerCmds.getMainServerInfo();
		assertEquals("HUB1", info.get("SERVER_NAME"));
		assertEquals("8.1.17.0", info.get("VRMF"));
		// Numeric columns come back as Long, so the expected values need the L suffix; an int
		// literal would box to Integer and never equal them.
		assertEquals(5L, info.get("STATUS_INTERVAL"));
		assertEquals(72L, info.get("INT_ATRISK_SYSTEM"));
		assertEquals("ON", info.get("MONITOR_ALERT"));
		assertEquals("OFF", info.get("MONITOR_STATUS"));
		assertEquals(102400L, info.get("TOTAL_FS_SIZE_MB"));
		// OC_ADMIN_EXISTS is the string "true", while isConfigMngr below is a Boolean, so each
		// expectation must keep its own type.
		assertEquals("true", info.get("OC_ADMIN_EXISTS"));
		assertEquals("NO", info.get("OC_ADMIN_SYSPRIV"));
		assertEquals(2048L, ((JSONObject) info.get("dbSpaceValues")).get("EST_USED_MB"));
		assertEquals(true, info.get("isConfigMngr"));
		// the monitoring admin's profile MON'PROFILE has a quote, and its subscriber query still runs
		assertEquals(true, info.get("isMonAdminManaged"));
		assertTrue(((List<?>) info.get("adminProfiles")).containsAll(List.of("DEFAULT_PROFILE", "MON'PROFILE")));
		// assertSame proves the very object returned is cached on the hub connection, not an equal
		// copy.
		assertSame(info, ConnectionManager.getConfigHubConnection().getMainSvrCfgInfo());

		assertEquals(0, ConfigServerCmds.cancelConfigHubServer().get("errorCode"));
		assertNull(ConnectionManager.getConfigHubConnection());
	}

	@Test
	public void anUnapprovedHubIsAnError() throws Exception {
		StandIns.session("ADMIN", 11500, false);
		assertEquals(222, errorOf(ConfigServerCmds::getMainServerInfo));
	}

	@Test
	public void noAdminRowMeansTheAdminIsMissing() throws Exception {
		// With SPOKE2 as the hub, its seed has no row for the monitoring admin, so the name is
		// still reported but existence and privilege fall back to "false" and "NO".
		StandIns.session("ADMIN", 11502, true);
		JSONObject info = ConfigServerCmds.getMainServerInfo();
		assertEquals("IBM-OC-SPOKE2", info.get("OC_ADMIN_NAME"));
		assertEquals("false", info.get("OC_ADMIN_EXISTS"));
		assertEquals("NO", info.get("OC_ADMIN_SYSPRIV"));
		assertEquals(false, info.get("isConfigMngr"));
	}

	@Test
	public void aFailedSelectClosesTheHubConnectionAndThrows() throws Exception {
		// SPOKE3 has no monitor settings row: the select answers rc 11
		StandIns.session("ADMIN", 11503, true);
		// The select's rc becomes the exception's error code, and the connection is already closed
		// when the exception leaves.
		assertEquals(11, errorOf(ConfigServerCmds::getMainServerInfo));
		assertNull(ConnectionManager.getConfigHubConnection());
	}

	@Test
	public void queriesOfManagedServersGoThroughTheHub() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		PullConnection conn = ConnectionManager.acquireConfigHubConnection();
		assertEquals(15L, ConfigServerCmds.getMonitorSettings(conn, "SPOKE1").get("STATUS_INTERVAL"));
		assertEquals("AIX", ConfigServerCmds.getServerPlatform(conn, "SPOKE3"));
		assertEquals(81920L, ConfigServerCmds.getEstDBSpaceValues(conn).get("EST_FREE_MB"));
		try {
			ConfigServerCmds.getServerPlatform(conn, "NOSUCH");
			fail();
		} catch (TsmCmdException e) {
			assertTrue(e.getMessage().contains("NOSUCH is not defined"));
		}

		conn = ConnectionManager.acquireConfigHubConnection();
		// A command prefixed "SPOKE1:" runs on that server with the prefix stripped, and one
		// without a prefix runs on the hub, as the two command lists show.
		TSMCommandResults results = ConfigServerCmds.executeConfigCommands(conn, "SET A 1", "SPOKE1:SET B 2");
		assertEquals(0, results.getErrorCode());
		assertEquals(List.of("SET A 1"), StandIns.hub.commands);
		assertEquals(List.of("SET B 2"), StandIns.spoke1.commands);
		// A clean result is not an approval case; a result with rc 4 whose message JSON carries
		// number 2742 is.
		assertFalse(ConfigServerCmds.commandApprovalEnabled(results));
		assertTrue(ConfigServerCmds.commandApprovalEnabled(new TSMCommandResults(4,
				new String[] { "{\"n\":\"2742\",\"msg\":\"ANR2742W approval needed\"}" })));
	}

	/**
	 * Returns the error code of the TsmCmdException the call throws, and fails the test if the
	 * call returns normally.
	 */
	static int errorOf(Runnable call) {
		try {
			call.run();
		} catch (TsmCmdException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("no TsmCmdException");
	}
}
