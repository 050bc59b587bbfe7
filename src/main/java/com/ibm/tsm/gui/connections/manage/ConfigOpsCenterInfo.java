package com.ibm.tsm.gui.connections.manage;

/**
 * The hub that is being configured and the admin who configures it; kept in the user session
 * under "ConfigOpsCenterInfo".
 */
public class ConfigOpsCenterInfo {
	private final String address;
	private final int port;
	private final String adminID;
	private final String adminPassword;
	private String serverName;

	public ConfigOpsCenterInfo(String address, int port, String adminID, String adminPassword) {
		this.address = address;
		this.port = port;
		this.adminID = adminID;
		this.adminPassword = adminPassword;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getAdminID() {
		return adminID;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	/** The hub's name, known once a connection to it signed on. */
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
