/*
 * Holds the connection details for a spoke server: name, address, port, SSL flag, monitoring
 * group, vrmf string, certificate and profile-subscription choice, plus the spoke and hub
 * passwords. Each setter stores its value and each getter returns it. The exceptions are the
 * server name and monitoring group, which are stored upper-cased.
 */
package com.ibm.tsm.gui.beans;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.rpc.annotations.IgnoreLogging;
import com.ibm.json.java.JSONObject;

public class ConfigSpokeServerBean extends BaseInputParmsBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both passwords lack the JSONSerializable mark carried by the other input fields, and both
	 * setters are marked IgnoreLogging.
	 */
	private String serverPassword;
	
	@JSONSerializable
	private String serverName;

	@JSONSerializable
	private String serverAddress;

	@JSONSerializable
	private int serverPort;

	@JSONSerializable
	private boolean useSSL;	

	@JSONSerializable
	private String monGroup;
	
	@JSONSerializable
	private String vrmf;

	private String hubPassword;
	
	@JSONSerializable
	private JSONObject certificate;
	
	@JSONSerializable
	private boolean subscribeToProfile;

	@JSONSerializable
	private String monAdminProfileName;

	/**
	 * @return the vrmf
	 */
	public String getVrmf() {
		return this.vrmf;
	}

	/**
	 * @param vrmf the vrmf to set
	 */
	public void setVrmf(String vrmf) {
		this.vrmf = vrmf;
	}

	public JSONObject getCertificate() {
		return this.certificate;
	}

	public void setCertificate(JSONObject cert) {
		this.certificate = cert;
	}

	public String getServerPassword() {
		return this.serverPassword;
	}

	@IgnoreLogging
	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}

	public String getServerName() {
		return this.serverName;
	}

	public void setServerName(String serverName) {
		// Upper-cased on the way in, so "srv1" is stored and returned as "SRV1". A null name
		// throws NullPointerException here.
		this.serverName = serverName.toUpperCase();
	}

	public String getServerAddress() {
		return this.serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isUseSSL() {
		return this.useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getMonGroup() {
		return this.monGroup;
	}

	public void setMonGroup(String monGroup) {
		// Upper-cased like the server name, and a null group likewise throws NullPointerException.
		this.monGroup = monGroup.toUpperCase();
	}

	@Override
	public String[] getCommands() {
		return null;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public String getValidationResults() {
		return null;
	}

	/**
	 * @return the hubPassword
	 */
	public String getHubPassword() {
		return this.hubPassword;
	}

	/**
	 * @param password the hubPassword to set
	 */
	@IgnoreLogging
	public void setHubPassword(String password) {
		this.hubPassword = password;
	}

	/**
	 * @return the subscribeToProfile
	 */
	public boolean getSubscribeToProfile() {
		return this.subscribeToProfile;
	}

	/**
	 * @param subscribeToProfile the subscribeToProfile to set
	 */
	public void setSubscribeToProfile(boolean subscribeToProfile) {
		this.subscribeToProfile = subscribeToProfile;
	}

	/**
	 * @return the monAdminProfileName
	 */
	public String getMonAdminProfileName() {
		return this.monAdminProfileName;
	}

	/**
	 * @param monAdminProfileName the monAdminProfileName to set
	 */
	public void setMonAdminProfileName(String monAdminProfileName) {
		this.monAdminProfileName = monAdminProfileName;
	}
}
