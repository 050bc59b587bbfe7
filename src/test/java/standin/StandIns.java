/*
 * Starts the servers and the control agent once per JVM and prepares each test's session: a new
 * data folder, a signed-in admin, hub connection info for a port, optional certificate approval,
 * and empty command lists. Tests call session first, then read the commands recorded on hub,
 * spoke1 and spoke2.
 */
package standin;

import com.ibm.evo.util.UserSession;
import com.ibm.tsm.command.servers.ConfigServerCmds;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.manage.ConfigOpsCenterInfo;
import com.ibm.tsm.rest.client.RestClient;

import java.nio.file.Files;

/** Starts the stand-ins once for the test run, on the ports that the seeds name. */
public class StandIns {
	/**
	 * Only these three are kept so that tests can read their commands; SPOKE3 and OTHERNAME are
	 * started but not kept.
	 */
	public static StorageServer hub, spoke1, spoke2;
	public static ControlAgent agent;

	public static synchronized void start() throws Exception {
		// A null hub marks the first call; the method is synchronized so that concurrent callers
		// start everything only once.
		if (hub == null) {
			hub = StorageServer.start("HUB1", 11500, "stubs/servers/hub1.sql");
			spoke1 = StorageServer.start("SPOKE1", 11501, "stubs/servers/spoke1.sql");
			spoke2 = StorageServer.start("SPOKE2", 11502, "stubs/servers/spoke2.sql");
			StorageServer.start("SPOKE3", 11503, "stubs/servers/spoke3.sql");
			StorageServer.start("OTHERNAME", 11504, "stubs/servers/othername.sql");
			agent = ControlAgent.start(3337, "stubs/agent/agent.json");
		}
	}

	/** A new application folder, the admin signed in and the hub at the port in the session. */
	public static void session(String admin, int hubPort, boolean approveHub) throws Exception {
		start();
		// Closes the previous test's hub connection so that the next use connects afresh to
		// hubPort.
		ConnectionManager.closeConfigHubConnection();
		// Each session gets a new temporary data directory, so files written in an earlier session
		// are not seen.
		System.setProperty("oc.data.dir", Files.createTempDirectory("ocdata").toString());
		UserSession.getInstance().signIn(admin, "secret");
		UserSession.getInstance().attr("ConfigOpsCenterInfo", new ConfigOpsCenterInfo("localhost", hubPort, admin, "secret"));
		if (approveHub) {
			approve(hubPort);
		}
		// The lists are cleared last, so they hold only commands the test itself causes.
		hub.commands.clear();
		spoke1.commands.clear();
		spoke2.commands.clear();
	}

	public static void approve(int port) {
		// Fetches the certificate from the port, formats it and saves it for localhost, the same
		// steps the approval in the tests goes through.
		ConnectionManager.saveServerCertificate(ConfigServerCmds.formatCertificateObject(RestClient.retrieveCertificate("localhost", port)), "localhost", port);
	}
}
