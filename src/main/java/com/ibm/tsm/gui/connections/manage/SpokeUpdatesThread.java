/*
 * Sets one new password for the monitoring admin on each listed spoke, sending every spoke its own
 * UPDATE ADMIN command through a single hub connection and logging the return code and messages of
 * each. The finally block releases the hub connection and empties the list of syncing spokes, also
 * when a command throws.
 */
package com.ibm.tsm.gui.connections.manage;

import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.PullConnection;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.util.Arrays;

/**
 * Gives the monitoring admin of the saved hub configuration its new password on each spoke,
 * through a hub connection opened with the given admin.
 */
public class SpokeUpdatesThread implements Runnable {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	private final String adminID;
	private final String adminPassword;
	private final String monAdminPassword;
	private final String[] spokes;

	public SpokeUpdatesThread(String adminID, String adminPassword, String monAdminPassword, String[] spokes) {
		this.adminID = adminID;
		this.adminPassword = adminPassword;
		this.monAdminPassword = monAdminPassword;
		// The copy keeps later changes to the caller's array from changing which spokes get
		// updated.
		this.spokes = spokes.clone();
	}

	public void run() {
		PullConnection hub = ConnectionManager.createHubConnection(adminID, adminPassword);
		try {
			String monAdmin = ConnectionManager.getMonitorAdmin();
			for (String spoke : spokes) {
				TSMCommandResults results = hub.executeCmd(String.format("%s:UPDATE ADMIN %s \"%s\"", spoke, monAdmin, monAdminPassword));
				logger.logInfo("Spoke %s, monitoring admin %s updated: rc %d %s", spoke, monAdmin, results.getErrorCode(),
						Arrays.toString(results.getJSONResultList()));
			}
		} finally {
			ConnectionManager.release(hub);
			// Emptying the list here marks the update as over, whether or not every spoke took the
			// new password.
			ConfigurationManager.setSyncingSpokes(new String[0]);
		}
	}
}
