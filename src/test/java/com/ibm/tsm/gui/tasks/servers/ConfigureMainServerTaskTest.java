/*
 * Tests configuring the hub with ConfigureMainServerTask: the commands sent to the hub, the
 * rollback after a failed step, the profile commands the bean builds for each choice, and
 * cancellation. Each run starts the application, loads the hub info with getMainServerInfo, runs
 * the configuration and shuts the application down. The settings helper rebuilds the fifteen SET
 * commands in the order they are sent. After a successful run, an admin update reaches SPOKE1
 * asynchronously, and awaitSpokeUpdate waits for it.
 */
package com.ibm.tsm.gui.tasks.servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tsm.command.servers.ConfigServerCmds;
import com.ibm.tsm.gui.app.ApplicationBehavior;
import com.ibm.tsm.gui.beans.ConfigMainServerBean;
import com.ibm.tsm.gui.beans.SliderPodBean;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.tasks.TsmTaskManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import console.Console;
import standin.StandIns;

public class ConfigureMainServerTaskTest {
	/**
	 * Status interval 6, alert durations 400, 1000 and 50, and at-risk intervals 20, 40, 80 and 30
	 * for app, vm, sys and obj; the settings calls below pass these same values as "400,1000,50",
	 * "20,40,80" and "30".
	 */
	private static final String SETTINGS = "\"statusInterval\":6,\"activeDuration\":400,\"inactiveDuration\":1000,"
			+ "\"closedDuration\":50,\"app\":{\"interval\":20,\"useSkipValue\":\"NO\"},\"vm\":{\"interval\":40,\"useSkipValue\":\"NO\"},"
			+ "\"sys\":{\"interval\":80,\"useSkipValue\":\"NO\"},\"obj\":{\"interval\":30,\"useSkipValue\":\"NO\"}";

	/**
	 * ap carries the three alert durations, vm the AP, VM and SY at-risk intervals, and sy the OB
	 * interval; each comma list needs three entries or split(",")[2] throws. Retention is always
	 * 24.
	 */
	private static List<String> settings(String admin, int interval, String ap, String vm, String sy, String skipAp,
			String skipVm, String skipSy, String status, String alert) {
		return List.of("SET MONITORINGADMIN " + admin, "SET STATUSREFRESHINTERVAL " + interval, "SET STATUSRETENTION 24",
				"SET ALERTACTIVEDURATION " + ap.split(",")[0], "SET ALERTINACTIVEDURATION " + ap.split(",")[1],
				"SET ALERTCLOSEDDURATION " + ap.split(",")[2], "SET STATUSATRISKINTERVAL TYPE=AP INTERVAL=" + vm.split(",")[0],
				"SET STATUSATRISKINTERVAL TYPE=VM INTERVAL=" + vm.split(",")[1], "SET STATUSATRISKINTERVAL TYPE=SY INTERVAL=" + vm.split(",")[2],
				"SET STATUSATRISKINTERVAL TYPE=OB INTERVAL=" + sy, "SET STATUSSKIPASFAILURE " + skipAp + " TYPE=AP",
				"SET STATUSSKIPASFAILURE " + skipVm + " TYPE=VM", "SET STATUSSKIPASFAILURE " + skipSy + " TYPE=SY",
				"SET STATUSMONITOR " + status, "SET ALERTMONITOR " + alert);
	}

	/** Runs the configuration as the console does and waits for it. */
	private static void configure(String bean) {
		ApplicationBehavior.getInstance().startup();
		ConfigServerCmds.getMainServerInfo();
		// The call goes through Console with the bean in a JSON array, and only its immediate
		// reply of errorCode 0 is checked.
		assertEquals("{\"errorCode\":0}", Console.call("com.ibm.tsm.command.servers.ConfigServerCmds.configureMainServer [" + bean + "]"));
		ApplicationBehavior.getInstance().shutdown();
	}

	@Test
	public void configuresTheHub() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		configure("{\"userName\":\"IBM-OC-NEWMON\",\"userNameExists\":\"false\"," + SETTINGS + ",\"ecChoice\":\"noEC\"}");
		List<String> sent = StandIns.hub.commands;
		assertTrue(sent.get(0).startsWith("REGISTER ADMIN IBM-OC-NEWMON \""));
		// The generated password sits between the first pair of double quotes and is kept so that
		// the spoke's command can be compared against it.
		String password = sent.get(0).split("\"")[1];
		assertEquals("GRANT AUTH IBM-OC-NEWMON CL=SYS", sent.get(1));
		// After the registration and the grant, the rest of the list must be exactly the fifteen
		// settings.
		assertEquals(settings("IBM-OC-NEWMON", 6, "400,1000,50", "20,40,80", "30", "NO", "NO", "NO", "ON", "ON"), sent.subList(2, sent.size()));
		assertTrue(ConnectionManager.isServerConfigured());
		awaitSpokeUpdate();
		assertEquals(List.of("UPDATE ADMIN IBM-OC-NEWMON \"" + password + "\""), StandIns.spoke1.commands);
	}

	@Test
	public void aFailedStepRollsBack() throws Exception {
		// SPOKE2 as the hub: its ready check fails, as it has no TSMGUI_STATUS_DATA
		StandIns.session("ADMIN", 11502, true);
		// userNameExists "true" makes the first command UPDATE ADMIN rather than REGISTER ADMIN.
		configure("{\"userName\":\"MON\",\"userNameExists\":\"true\",\"systemPrivilege\":\"NO\"," + SETTINGS + ",\"ecChoice\":\"ecDefault\"}");
		List<String> sent = StandIns.spoke2.commands;
		assertTrue(sent.get(0).startsWith("UPDATE ADMIN MON \""));
		assertEquals("GRANT AUTH MON CL=SYS", sent.get(1));
		List<String> expected = new ArrayList<>(settings("MON", 6, "400,1000,50", "20,40,80", "30", "NO", "NO", "NO", "ON", "ON"));
		expected.addAll(List.of("SET CONFIGMANAGER ON", "COMMIT", "DEFINE PROFASSOCIATION DEFAULT_PROFILE ADMINS=MON"));
		// MON existed before, so it stays; each setting back to its own value from SPOKE2's seed
		expected.addAll(settings("\"\"", 7, "300,900,45", "6,18,30", "30", "NO", "YES", "YES", "ON", "OFF"));
		// The rollback ends by deleting the profile, committing, and turning the configuration
		// manager off, which reverses the ec steps that ran after the settings.
		expected.addAll(List.of("DELETE PROFILE DEFAULT_PROFILE", "COMMIT", "SET CONFIGMANAGER OFF"));
		assertEquals(expected, sent.subList(2, sent.size()));
		assertFalse(ConnectionManager.isServerConfigured());
	}

	@Test
	public void ecCommandsForEachChoice() {
		ConfigMainServerBean bean = bean();
		bean.setEcChoice("noEC");
		// noEC yields no commands in either direction.
		assertEquals(0, bean.getEcCommands().length);
		assertEquals(0, bean.getRollbackEcCommands(null).length);

		bean = bean();
		bean.setEcSelectedProfile("GOLD");
		assertArrayEquals(new String[] { "DEFINE PROFASSOCIATION GOLD ADMINS=MON" }, bean.getEcCommands());
		// A selected profile is only associated, so the rollback removes just the association.
		assertArrayEquals(new String[] { "DELETE PROFASSOCIATION GOLD ADMINS=MON" }, bean.getRollbackEcCommands(null));

		bean = bean();
		bean.setEcDefaultProfile(new String[] { "CREATEME" });
		assertArrayEquals(new String[] { "DEFINE PROFILE DEFAULT_PROFILE", "COMMIT", "DEFINE PROFASSOCIATION DEFAULT_PROFILE ADMINS=MON" },
				bean.getEcCommands());
		// A default profile is defined and committed before the association, so the rollback
		// deletes the whole profile.
		assertArrayEquals(new String[] { "DELETE PROFILE DEFAULT_PROFILE" }, bean.getRollbackEcCommands(null));
	}

	@Test
	public void aCancelStopsTheTaskUntilItCanNoLongerBeCancelled() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		ConfigureMainServerTask cancelled = new ConfigureMainServerTask(bean());
		// A task cancelled before it runs sends nothing, leaves the server unconfigured, and
		// leaves no task registered under the add-server name for TsmTaskManager to cancel.
		assertTrue(cancelled.cancel());
		run(cancelled);
		assertEquals(List.of(), StandIns.hub.commands);
		assertFalse(ConnectionManager.isServerConfigured());
		assertFalse(TsmTaskManager.cancelTask("nls.common.addServerTask"));

		ConfigureMainServerTask done = new ConfigureMainServerTask(bean());
		run(done);
		assertTrue(ConnectionManager.isServerConfigured());
		// Once the task has finished, cancel returns false and the task is not marked cancelled.
		assertFalse(done.cancel());
		assertFalse(done.isCanceled());
		awaitSpokeUpdate();
	}

	/** Runs the task as configureMainServer does and waits for it. */
	private static void run(ConfigureMainServerTask task) {
		ApplicationBehavior.getInstance().startup();
		ConfigServerCmds.getMainServerInfo();
		TsmTaskManager.runTask(task);
		ApplicationBehavior.getInstance().shutdown();
	}

	private static void awaitSpokeUpdate() throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, and returns as soon as SPOKE1 has
		// recorded a command; a timeout does not fail the test.
		for (int i = 0; i < 50 && StandIns.spoke1.commands.isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	private static ConfigMainServerBean bean() {
		ConfigMainServerBean bean = new ConfigMainServerBean();
		bean.setUserName("MON");
		// Four pods, each with interval 9, for app, vm, sys and obj.
		SliderPodBean[] pods = new SliderPodBean[4];
		for (int i = 0; i < pods.length; i++) {
			pods[i] = new SliderPodBean();
			pods[i].setInterval(9);
		}
		bean.setApp(pods[0]);
		bean.setVm(pods[1]);
		bean.setSys(pods[2]);
		bean.setObj(pods[3]);
		return bean;
	}
}
