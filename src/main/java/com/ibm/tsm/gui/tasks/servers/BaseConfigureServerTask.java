package com.ibm.tsm.gui.tasks.servers;

import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.JSONUtils;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.gui.connections.PullConnection;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * A task that configures a server step by step. Each step message is logged with its key and
 * inserts; a failed step marks the task failed, and onTaskFinished of the task rolls back.
 */
public abstract class BaseConfigureServerTask implements Callable<Object>, Serializable {
	private static final long serialVersionUID = 1L;

	protected static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);

	protected String[] SERVER_NAME = new String[0];
	protected boolean monAdminRegistered = false;
	protected boolean failedAtLeastOnce = false;
	protected boolean warnedAtLeastOnce = false;
	protected volatile boolean canceled = false;
	private boolean cancelDisabled = false;
	private String name;

	public abstract void onTaskStart();

	public abstract void onTaskFinished();

	public abstract void onTaskCancelled();

	public abstract void rollback();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Cancels the task; refused, changing nothing, once it can no longer be cancelled. */
	public synchronized boolean cancel() {
		if (!cancelDisabled) {
			canceled = true;
		}
		return !cancelDisabled;
	}

	/** Marks the task failed by an exception of its call, unless it was cancelled. */
	public void taskFailed(Exception e) {
		if (!canceled) {
			failedAtLeastOnce = true;
			logger.logException(e, name + " failed");
		}
	}

	protected void statusStepMsg(String key, String... inserts) {
		step("status", key, inserts);
	}

	protected void stepStarting(String key, String... inserts) {
		step("starting", key, inserts);
	}

	protected void stepComplete(String key, String... inserts) {
		step("complete", key, inserts);
	}

	protected void stepFailedMsg(String key, String... inserts) {
		failedAtLeastOnce = true;
		step("failed", key, inserts);
	}

	private void step(String state, String key, String[] inserts) {
		logger.logInfo("%s %s: %s %s", name, state, key, Arrays.toString(inserts));
	}

	protected void checkCancelled() throws InterruptedException {
		if (canceled) {
			throw new InterruptedException(name + " cancelled");
		}
	}

	/** From here on the task can no longer be cancelled; a cancel that came before stops it here. */
	protected synchronized void disableCancelButton() {
		if (canceled) {
			throw new CancellationException(name + " cancelled");
		}
		cancelDisabled = true;
		logger.logInfo("%s can no longer be cancelled", name);
	}

	/** Sends the commands in order; false, with the server's messages kept, when one failed. */
	protected boolean executeCommands(PullConnection conn, String... cmds) {
		TSMCommandResults results = conn.executeCmds(cmds);
		if (results.getErrorCode() != 0) {
			setSvrMsgs(results);
		}
		return results.getErrorCode() == 0;
	}

	protected TSMCommandResults executeCommand(PullConnection conn, String cmd) {
		return conn.executeCmd(cmd);
	}

	/** Registers the admin with system authority. */
	protected boolean registerAdmin(String admin, String password, PullConnection conn) {
		return executeCommands(conn, String.format("REGISTER ADMIN %s \"%s\"", admin, password),
				String.format("GRANT AUTH %s CL=SYS", admin));
	}

	/** Logs the server's messages of a failed command, and its return code when it gave none. */
	protected void setSvrMsgs(TSMCommandResults results) {
		logger.logInfo("%s server rc %d", name, results.getErrorCode());
		for (JSONObject msg : JSONUtils.removeMsgMark(results.getJSONResultList())) {
			logger.logInfo("%s server message %s: %s", name, msg.get("n"), msg.get("msg"));
		}
	}
}
