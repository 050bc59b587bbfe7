package com.ibm.tsm.gui.connections;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * A signed-on connection to a server over TLS, trusting only the approved certificates of
 * ConnectionManager. The wire format is JSON lines: the sign-on {admin, password} answers {rc,
 * serverName, systemAuthority}; then each command line answers {rc, results}. The return code is
 * 222 for a server whose certificate is not approved, 40 for one that cannot be reached, else the
 * sign-on's.
 */
public class PullConnection {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_COMMAND);
	private static final int TIMEOUT = 30000;

	private final String address;
	private final int port;
	private int returnCode;
	private String serverName = "";
	private boolean systemAuthority;
	private SSLSocket socket;
	private BufferedReader in;
	private Writer out;
	private JSONObject mainSvrCfgInfo;

	public PullConnection(String address, int port, String admin, String password) {
		this.address = address;
		this.port = port;
		try {
			socket = (SSLSocket) ConnectionManager.trustedContext().getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(address, port), TIMEOUT);
			socket.setSoTimeout(2 * TIMEOUT);
			socket.startHandshake();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			JSONObject signOn = new JSONObject();
			signOn.put("admin", admin);
			signOn.put("password", password);
			JSONObject reply = JSONObject.parse(exchange(signOn.toString()));
			returnCode = ((Long) reply.get("rc")).intValue();
			if (returnCode == 0) {
				serverName = (String) reply.get("serverName");
			}
			systemAuthority = Boolean.TRUE.equals(reply.get("systemAuthority"));
		} catch (SSLException e) {
			logger.logInfo("Certificate of %s:%d is not approved: %s", address, port, e.getMessage());
			returnCode = 222;
		} catch (Exception e) {
			logger.logInfo("Cannot reach %s:%d: %s", address, port, e);
			returnCode = 40;
		}
		if (returnCode != 0) {
			close();
		}
	}

	private String exchange(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
		String answer = in.readLine();
		if (answer == null) {
			throw new IOException("Connection closed by " + address + ":" + port);
		}
		return answer;
	}

	/** Sends one command; a lost connection gives rc 40. */
	public synchronized TSMCommandResults executeCmd(String cmd) {
		if (socket == null) {
			return new TSMCommandResults(returnCode == 0 ? 40 : returnCode);
		}
		try {
			JSONObject reply = JSONObject.parse(exchange(cmd));
			JSONArray results = (JSONArray) reply.get("results");
			String[] list = new String[results == null ? 0 : results.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = String.valueOf(results.get(i));
			}
			return new TSMCommandResults(((Long) reply.get("rc")).intValue(), list);
		} catch (IOException e) {
			logger.logInfo("Lost the connection to %s: %s", serverName, e);
			close();
			return new TSMCommandResults(40);
		}
	}

	/**
	 * Sends the commands in order and stops at the first severe return code. The results hold all
	 * answers; the return code is the highest one.
	 */
	public synchronized TSMCommandResults executeCmds(String... cmds) {
		int rc = 0;
		List<String> all = new ArrayList<>();
		for (String cmd : cmds) {
			TSMCommandResults results = executeCmd(cmd);
			all.addAll(List.of(results.getJSONResultList()));
			rc = Math.max(rc, results.getErrorCode());
			if (TsmRC.isSevereError(results.getErrorCode())) {
				break;
			}
		}
		return new TSMCommandResults(rc, all.toArray(new String[0]));
	}

	public synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.logException(e);
		}
		socket = null;
	}

	public String getServerName() {
		return serverName;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public boolean hasSystemAuthority() {
		return systemAuthority;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/** The hub's reply that getMainServerInfo gathered on this connection. */
	public JSONObject getMainSvrCfgInfo() {
		return mainSvrCfgInfo;
	}

	public void setMainSvrCfgInfo(JSONObject mainSvrCfgInfo) {
		this.mainSvrCfgInfo = mainSvrCfgInfo;
	}
}
