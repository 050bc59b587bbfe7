package com.ibm.tsm.command.servers;

import com.ibm.evo.rpc.RPCException;
import com.ibm.evo.util.IUserAuthInfo;
import com.ibm.evo.util.UserSession;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.JSONUtils;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.command.TsmCmdException;
import com.ibm.tsm.command.selects.TsmSelectFactory;
import com.ibm.tsm.gui.beans.ConfigMainServerBean;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.PullConnection;
import com.ibm.tsm.gui.connections.TsmRC;
import com.ibm.tsm.gui.connections.TsmServerVRMF;
import com.ibm.tsm.gui.connections.manage.EnterpriseConfigInfo;
import com.ibm.tsm.gui.tasks.TsmTaskManager;
import com.ibm.tsm.gui.tasks.servers.ConfigureMainServerTask;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Static helpers for hub and spoke setup. Select failures close the hub connection, and replies
 * carry errorCode, msgKey and inserts for the UI.
 */
public class ConfigServerCmds {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_FACADE);
	private static OCLogger cmdsLogger = OCLogger.getLogger(OCLogGroups.OC_COMMAND);

	public final static String commandApprovalMessage = "ANR2742W";
	
	private final static int MAX_CONCAT_LENGTH = 64;

	/**
	 * Gathers status and configuration information about the config hub server.
	 */
	public static JSONObject getMainServerInfo() {
		PullConnection conn = ConnectionManager.acquireConfigHubConnection();
		if (conn == null) {
			// Without a hub connection nothing can be queried, so the call fails at once.
			throw new RPCException("Hub connection is null");
		}
		
		// Get status
		JSONObject results = getSelectData(conn, "GetServerStatus");
		
		// Get statistics
		JSONObject monSettings = getSelectData(conn, "GetMonitorSettings");
		// putAll overwrites keys that are already there, so on a clash the later query wins.
		results.putAll(monSettings);
		
		// Get db space
		JSONObject dbSpace = getSelectData(conn, "GetDBSpace");
		results.putAll(dbSpace);
		
		// Check if monadmin exists - this is done to be sure the admin still has system privilege
		results.putAll(checkMonAdmin(conn));
		
		// Get estimated db space values
		results.put("dbSpaceValues", getEstDBSpaceValues(conn));
		
		// Get enterprise configuration info
		results.putAll(getEnterpriseConfigInfo(conn));
		
		logger.text("ConfigServerCmds", "getMainServerInfo", "results: " + results);
		
		// The merged result is kept on the connection as well as returned.
		conn.setMainSvrCfgInfo(results);
		
		return results;
	}
	
	/**
	 * Starts the configuration of the hub with the bean's settings as a task of TsmTaskManager.
	 */
	public static JSONObject configureMainServer(ConfigMainServerBean bean) {
		JSONObject results = new JSONObject();
		TsmTaskManager.runTask(new ConfigureMainServerTask(bean));
		results.put("errorCode", 0);
		logger.logInfo("ConfigServerCmds.configureMainServer");
		return results;
	}

	public static JSONObject cancelConfigHubServer() {

	    JSONObject results = new JSONObject();
	    
		// The connection is closed without any check, and the reply always has errorCode 0.
		ConnectionManager.closeConfigHubConnection();
		
		results.put("errorCode", 0);
		
		logger.logInfo("ConfigServerCmds.cancelConfigHubServer");
		
		return results;
	}
	
	private static JSONObject getServerCertificate(String tcpAddress, int tcpPort) {

		JSONObject result = new JSONObject();
		X509Certificate cert = ConnectionManager.getServerCertificate(tcpAddress, tcpPort);
		
		// certificateMsg is always set. When no certificate was returned, the "certificate" key is
		// missing and callers copy a null.
		if (cert != null) {			
			result.put("certificate", formatCertificateObject(cert)); //convert the object into a JSON object
			result.put("certificateMsg", TsmRC.CERTIFICATE_REQUIRED.getMsgKey());
		} else {
			result.put("certificateMsg", TsmRC.CERTIFICATE_REQUIRED.getMsgKey());
		}
		
		return result;
	}
	
	/**
	 * Saves a server certificate obtained during creating a spoke connection.
	 * @param certificate the certificate to save
	 * @return the result of creating the spoke connection
	 */
	public static JSONObject saveServerCertificate(JSONObject certificate, String tcpAddress, int port){
		
		//save the certificate
		ConnectionManager.saveServerCertificate(certificate, tcpAddress, port);
		
		//create the spoke connection
		return createSpokeConnection(tcpAddress, port, null);
	}

	/**
	 * Creates a connection to a spoke.
	 * 
	 * @param passcode
	 * @return JSONObject msgKey, inserts, errorCode, vrmf
	 */
	public static JSONObject createSpokeConnection(String tcpAddress, int tcpPort, String passcode) {
		UserSession userSession = UserSession.getInstance();
		IUserAuthInfo userInfo = userSession.getUserAuthInfo();
		JSONObject results = new JSONObject();
		TsmServerVRMF spokeVRMF = null;
        // inserts is never filled here, so the reply always holds a null.
        JSONArray inserts = null;
        String msgKey = null;
		int errorCode = 0;
		String password = userInfo.getPassword();
		
		//initialize the two problem flags, both set to false.  It's used by the UI.
		results.put("displayNeedsPasscode", false);
		results.put("badCredentials", false);
		
		//concatenate the password with the passcode
		if (passcode != null) {
			password = password + passcode;
		}

		// The limit covers the password and passcode together. A 60-character password with an
		// 8-character passcode gives 68 and is rejected. This reply holds only the two flags, with
		// no errorCode or msgKey.
		if (password.length() > MAX_CONCAT_LENGTH) {

			logger.logInfo("ERROR: Maximum credential length exceeded");
			results.put("badCredentials", true);
			return results;
		}

		// If the server was previously defined to the instance, then there is
		// no need to create a connection
		String serverName = ServerCmdsProcessor.getDefinedServerName(tcpAddress, tcpPort);
		// A server already defined here is only validated. results is replaced, so the two UI
		// flags set above are not in this reply.
		if (serverName != null) {
			
			// Validate the existing definition
			results = validateSpokeConnection(serverName);
			
			//add the following two key/value pairs so that we can give a good error message to the user
			results.put("isConfigure", true);
			results.put("serverName", serverName);
			
			return results;
		}
		
		PullConnection spokeConnection = ConnectionManager.createSpokeMgmtConnection(tcpAddress, tcpPort,
				userInfo.getUsername(), password);
		
		// Check for various errors on first connect.
		if (spokeConnection == null || spokeConnection.getReturnCode() == 40) {
			errorCode = TsmRC.SPOKE_CONNECT_FAILED.getRC();
		} else if (spokeConnection != null) {
			if (spokeConnection.getReturnCode() == 38) {
				errorCode = TsmRC.SPOKE_DOWNLEVEL.getRC();				
			} else if (spokeConnection.getReturnCode() == 33) {				
				errorCode = TsmRC.SPOKE_LOCKED.getRC();
			} else if (spokeConnection.getReturnCode() == 21) {				
				errorCode = TsmRC.SPOKE_INVALID_TYPE.getRC();
			}  else if (spokeConnection.getReturnCode() == 500) {				
				errorCode = TsmRC.SPOKE_UPLEVEL.getRC();
			} else if (spokeConnection.getReturnCode() == 222) {
				
				//we need to make a call that will bring the cert
				JSONObject certObject = getServerCertificate(tcpAddress, tcpPort);
				
				//add certificate to the results JSON object, which will be checked by the caller
				results.put("needCertApproval", true);
				results.put("certificate", certObject.get("certificate"));
				results.put("certificateMsg", certObject.get("certificateMsg"));
			} else if (spokeConnection.getReturnCode() == 226) {
				results.put("displayNeedsPasscode", true);
				
				if (passcode != null) {
					results.put("badCredentials", true);
				}
			} else if (spokeConnection.getReturnCode() == 35 && passcode != null) {
				
				//bad credentials error received after supplying invalid passcode or username/password is bad.
				results.put("badCredentials", true);
			} else if (spokeConnection.getReturnCode() != 0) {
				errorCode = spokeConnection.getReturnCode();
			} else {
				// We were able to connect to the spoke - validate that it has a name still, 
				// that it has the proper authority, and hasn't already been added to the list.
				serverName = spokeConnection.getServerName();
				if (!spokeConnection.hasSystemAuthority()) {
					errorCode = TsmRC.SPOKE_NOT_AUTHORIZED.getRC();
				} else if (ServerCmdsProcessor.isServerConfigured(serverName)) {
					errorCode = TsmRC.SPOKE_NAME_EXISTS.getRC();
				} else {
					// If the spoke is already defined, validate the existing definition.
					if (ServerCmdsProcessor.isServerDefined(serverName)) {
						
						// Validate the existing definition
						results = validateSpokeConnection(serverName);
						
						//add the following two key/value pairs so that we can give a good error message to the user
						results.put("isConfigure", true);
						results.put("serverName", serverName);
						
						return results;
					}					
		            //set transitional session security for the admin on the server
					// Since there is no server defined yet, we must issue the command directly on the spoke connection
					String cmd = String.format("UPD ADMIN '%s' SESSIONSEC=TRANS", userInfo.getUsername());
					executeCommands(spokeConnection, cmd);
					
					//we need to make a call that will bring the cert and any other information that we can use
					JSONObject certObject = getServerCertificate(tcpAddress, tcpPort);
					
					// There are no other errors - certificate approval will happen on the UI 
					results.put("needCertApproval", false);					
					results.put("certificate", certObject.get("certificate"));
					results.put("certificateMsg", certObject.get("certificateMsg"));
		            
					// Save the information about the estimated db values
					results.put("dbSpaceValues", getEstDBSpaceValues(spokeConnection));
					
		            // Get the status information about the spoke server
		            JSONObject spokeStatus = getSelectData(spokeConnection, "GetServerStatus");		           	 
		            results.put("status", spokeStatus);		           	            	
		        	// VRMF is a dotted level string, parsed below with "." as the separator.
		        	String vrmf = spokeStatus.get("VRMF").toString();		   			        
		        	results.put("vrmf", vrmf);
		        	
		        	spokeVRMF = new TsmServerVRMF(vrmf, ".");
					
		            // Get the configuration information about the spoke.
		            results.putAll(getEnterpriseConfigInfo(serverName));
		            }
				}
		}
			
		// Translate an error code to an error message and inserts.
		if (errorCode != 0) {
			// The numeric code is mapped back to a TsmRC entry to get the message key shown by the
			// UI.
			TsmRC rc = TsmRC.fromDsmRC(errorCode);
			msgKey = rc.getMsgKey();
			logger.text("ConfigServerCmds", "createSpokeConnection", "errorCode: "+errorCode+" msgKey: "+msgKey);
		}
		
		// The password is displayed for spokes that are not later than the certificate fingerprint level.
		results.put("displayNeedsPassword", 
				((spokeVRMF != null) && (!spokeVRMF.isLaterVRMF(TsmServerVRMF.CERTIFICATE_FINGERPRINT_VRMF, true))));
		results.put("serverName", serverName);
		results.put("errorCode", errorCode);
		results.put("msgKey", msgKey);
		results.put("inserts", inserts);		

		return results;
	}
	
	/**
	 * Validates the spoke connection.
	 * 
	 * @param serverName
	 * @return JSONObject msgKey, inserts, errorCode, dbSpaceValues
	 */
	public static JSONObject validateSpokeConnection(String serverName) {
	    String msgKey = null;
	    JSONArray inserts = null;
		JSONObject results = new JSONObject();
		
		ServerCmdsProcessor srvProc = new ServerCmdsProcessor();
		
		// Verify the VRMF level of the spoke
		TSMCommandResults tsmResults = srvProc.executeCommand(serverName, TsmSelectFactory.getSelectCommand("verify_server_vrmf", 634000));
		int errorCode = tsmResults.getErrorCode();
				
		// Translate an error code to an error message and inserts.
		if (errorCode == 0) {			
            // See if an unknown command was returned
			if (commandNotSupported(tsmResults)) {
				errorCode = TsmRC.SPOKE_INVALID_TYPE.getRC();
			} else {
	            // Validate the server name is as expected
	            String definedServerName = getServerNameFromResults(tsmResults);
	            if (definedServerName.equalsIgnoreCase(serverName)) {
					// Set the status refresh interval on the spoke from the monitor settings.
					JSONObject settings = srvProc.getMonitorSettings(serverName);
					// The hub's status interval is pushed to the spoke. A failure here is reported
					// as missing authority.
					String cmd = "SET STATUSREFRESHINTERVAL "+ settings.get("STATUS_INTERVAL");
					tsmResults = srvProc.executeCommand(serverName, cmd);
					
					// Was an error received?
					if (tsmResults.getErrorCode() != 0)
					{
						errorCode = TsmRC.SPOKE_NOT_AUTHORIZED.getRC();
					} else {
		               // Save the information about the estimated db values
		                results.put("dbSpaceValues", srvProc.getEstDBSpaceValues(serverName));
		                
			            // Get the server management config information
			            JSONObject jObject = getEnterpriseConfigInfo(serverName);
			            results.putAll(jObject);
		                    	
		        	}
		        } else {
			        errorCode = TsmRC.SPOKE_NAME_MATCH_CONFIG.getRC();
		            // The inserts give the name the spoke reports first, then the name it is
		            // defined under.
		            inserts = JSONUtils.createArray(definedServerName, serverName);
	        	}
		    } 
		} else if (errorCode == 11) {
			errorCode = TsmRC.SPOKE_DOWNLEVEL.getRC();
		} else if (errorCode == 4) {
	    	if (containsMessage(tsmResults, 4373)) {
	    		errorCode = TsmRC.SPOKE_LOCKED.getRC();
	    	} else {
			    errorCode = TsmRC.SPOKE_CONNECT_VALIDATE.getRC();
	    	}
		} else {
			if (errorCode != 35) {
			    errorCode = TsmRC.SPOKE_CONNECT_VALIDATE.getRC();
		   } 
		}
		
		if (errorCode != 0) {
			TsmRC rc = TsmRC.fromDsmRC(errorCode);
			msgKey = rc.getMsgKey();
			logger.text("ConfigServerCmds", "validateSpokeConnection", "errorCode: "+errorCode+" msgKey: "+msgKey);
		}
		
		results.put("errorCode", errorCode);
		results.put("msgKey", msgKey);
		results.put("inserts", inserts);

		return results;
	}
	
	/**
	 * Gets the monitor settings of the given server.
	 */
	public static JSONObject getMonitorSettings(PullConnection conn, String server) {
		return getSelectData(conn, "GetMonitorSettings", server);
	}
	
	/**
	 * Gets the platform of the server being managed.
	 */
	public static String getServerPlatform(PullConnection conn, String server) {
		JSONObject results = getSelectData(conn, "GetServerPlatform", server);

		// A missing PLATFORM column is reported as "UNKNOWN".
		String platform = (String) results.get("PLATFORM");
		if (platform == null) {
			platform = "UNKNOWN";
		}
		
		return platform;
	}
	
	public static JSONObject getEstDBSpaceValues(PullConnection conn) {
		// The connection's own server name is passed, so the command is not prefixed.
		return getSelectData(conn, "EstDBSpaceValues", conn.getServerName());
	}
	
	public static TSMCommandResults executeConfigCommands(PullConnection conn, String... commands) {
		return executeCommands(conn, commands);
	}
	
	private static JSONObject getEnterpriseConfigInfo(PullConnection conn) {
		JSONObject ecInfo;
    	EnterpriseConfigInfo enterpriseConfigInfo = new EnterpriseConfigInfo();
    	JSONArray profileNames;
    	
    	// Load the enterprise configuration information for the server
		int errorCode = enterpriseConfigInfo.load(conn);
    	// A load failure closes the hub connection before the exception is thrown.
    	if (errorCode != 0) {
    		closeConfigHubConnection();
			throw new TsmCmdException(enterpriseConfigInfo.getTsmResults());
		}
		
		ecInfo = new JSONObject();
		ecInfo.put("isConfigMngr", enterpriseConfigInfo.isConfigMngr());
		ecInfo.put("isMonAdminManaged", enterpriseConfigInfo.isMonAdminManaged());
		
		Set allProfiles = enterpriseConfigInfo.getAllProfiles();
		profileNames = new JSONArray();
		Iterator iterator = allProfiles.iterator();
	    while (iterator.hasNext()) {
	        String profileName = (String) iterator.next();
	        profileNames.add(profileName);
	    }
	    ecInfo.put("adminProfiles", profileNames);
		
		return ecInfo;
	}
	
	private static JSONObject getEnterpriseConfigInfo(String spokeName) {
		JSONObject ecInfo;
    	PullConnection conn = ConnectionManager.acquire(null);
    	EnterpriseConfigInfo enterpriseConfigInfo = new EnterpriseConfigInfo();
    	
    	// Load the enterprise configuration information for the server
		int errorCode = enterpriseConfigInfo.load(conn);
    	// The connection has to be released before throwing as well, so it is released on both
    	// paths.
    	if (errorCode != 0) {
    		ConnectionManager.release(conn);
			throw new TsmCmdException(enterpriseConfigInfo.getTsmResults());
		}
    	
    	// Release the connection
		ConnectionManager.release(conn);
		
		ecInfo = new JSONObject();
		ecInfo.put("isConfigMngr", enterpriseConfigInfo.isConfigMngr());		

		boolean isMonAdminManaged = enterpriseConfigInfo.isMonAdminManaged();
		ecInfo.put("isMonAdminManaged", isMonAdminManaged);
		ecInfo.put("isMonAdminManagedOnSpoke", enterpriseConfigInfo.isMonAdminManagedOnSpoke(spokeName));
		if (isMonAdminManaged) {
			ecInfo.put("monAdminProfileName", enterpriseConfigInfo.getMonAdminProfile());
		}
		
		return ecInfo;
	}

	private static JSONObject getSelectData(PullConnection conn, String cmdID) {
		return getSelectData(conn, cmdID, conn.getServerName());
	}

	private static JSONObject getSelectData(PullConnection conn, String cmdID, String server) {
		
		// Route the command to the given server when it is not the connected one
		TSMCommandResults tsmResults;
		String cmd = TsmSelectFactory.getSelectCommand(cmdID);
		
		// A command for another server is routed through this connection by prefixing it. Server
		// "SPOKE1" turns the command into "SPOKE1:<select>". Names are compared without case.
		if (!(conn.getServerName().equalsIgnoreCase(server))) {
			cmd = server + ":" + cmd;
		}
		
		tsmResults = executeCommands(conn, cmd);
		// Any nonzero code closes the hub connection and throws, including 11, which
		// executeCommands lets through. This happens even when conn is a spoke connection.
		if (tsmResults.getErrorCode() != 0) {
			closeConfigHubConnection();
			throw new TsmCmdException(tsmResults);
		}

		JSONObject results = JSONUtils.getFirstObjectFromItemsArray(tsmResults);

		return results;
	}
	
	private static String getServerNameFromResults(TSMCommandResults tsmResults)
	{
		JSONObject obj = JSONUtils.getFirstObjectFromItemsArray(tsmResults);

		return (String)obj.get("SERVER_NAME");
	}
	
	private static boolean containsMessage(TSMCommandResults tsmResults, Integer messageNumber) {
		boolean result = false;
		
		String msgNum = messageNumber.toString();
		List list = JSONUtils.removeMsgMark(tsmResults.getJSONResultList());
		JSONObject msg;
		
		// The loop stops at the first message whose "n" field equals the number as text, e.g.
		// "2742".
		for (Iterator iterator = list.iterator(); iterator.hasNext() && result == false; ) {
			msg = (JSONObject)iterator.next();
			result = msg.get("n").equals(msgNum);
		}
		
		return result;
	}
		
	public static boolean commandApprovalEnabled(TSMCommandResults tsmResults) {
		// 2742 is the numeric part of commandApprovalMessage.
		return(containsMessage(tsmResults, 2742));
	}
	
	private static boolean commandNotSupported(TSMCommandResults tsmResults) {
		return(containsMessage(tsmResults, 3604));
	}
	
    /**
     * Checks to see if the expected monitoring administrator name exists on the main hub server.  This is done to be sure the
     * admin still has system privilege.
     */
	private static JSONObject checkMonAdmin(PullConnection conn) {

		String adminID = generateMonAdminID(conn.getServerName());
		String cmd = "SELECT ADMIN_NAME,SYSTEM_PRIV FROM ADMINS WHERE ADMIN_NAME='"+ adminID + "'";
		
		JSONObject results = new JSONObject();		
		results.put("OC_ADMIN_NAME", adminID);
		
		// Check for an existing OC admin on the main server
		TSMCommandResults tsmResults = executeCommands(conn, cmd);
		if (tsmResults.getErrorCode() != 0) {
			// Code 11 means no row matched, so the admin is recorded as missing with no system
			// privilege. It is not treated as an error.
			if (tsmResults.getErrorCode() == 11) {
				results.put("OC_ADMIN_EXISTS", "false");
				results.put("OC_ADMIN_SYSPRIV", "NO");
			}
			else {
				closeConfigHubConnection();
				throw new TsmCmdException(tsmResults);	
			}
		}
		else {
			String priv = getSystemPriv(tsmResults);
			if (priv == null)
			{
				throw new TsmCmdException(tsmResults);							
			} else {
				results.put("OC_ADMIN_EXISTS", "true");	
				results.put("OC_ADMIN_SYSPRIV", priv);
			}
		}
		
		return results;
	}	
	
	/**
	 * Executes one or more TSM commands on the given connection
	 * @param conn A connection to the server.
	 * @param commands One or more commands.
	 * @return the command results
	 */
	private static TSMCommandResults executeCommands(PullConnection conn, String... commands) {
		TSMCommandResults tsmResults = null;
		
		// A missing connection, or one that already has a nonzero return code, fails before any
		// command is sent.
		if (conn == null) {
			throw new TsmCmdException(205);
		}
		
		int rc = conn.getReturnCode();
		if (rc != 0) {
			throw new TsmCmdException(rc);
		}
		
		// Log the TSM commands (debugging purposes only)
		cmdsLogger.debugCmd("ConfigServerCmds", conn.getServerName(), "ExecCmdM:", commands, false);

		tsmResults = conn.executeCmds(commands);

		// Log the TSM results (debugging purposes only)
		cmdsLogger.debugCmdResults("ConfigServerCmds", conn.getServerName(), tsmResults, false);

		rc = tsmResults.getErrorCode();
		// Code 11 is let through so callers can treat an empty result as data. checkMonAdmin reads
		// it as "admin not found".
		if (rc != 11 && TsmRC.isSevereError(rc)) {
			throw new TsmCmdException(tsmResults);
		}

		return tsmResults;
	}
	
	private static void closeConfigHubConnection() {		
		ConnectionManager.closeConfigHubConnection();
	}
	
    /**
     * Gets the system priv value from the tsm results.
	 * @param cmdResults - the TSM command result.
	 * @return the upper-cased SYSTEM_PRIV value, or null.
     */
    private static String getSystemPriv(TSMCommandResults cmdResults) {
        // Only the first result string is read, following [0].items[0].SYSTEM_PRIV. A parse
        // failure sets code 502 and returns null, and checkMonAdmin then throws.
        String tsmJSON = cmdResults.getJSONResultList()[0];
        String priv = null;
		JSONObject item = null;
		
		try {
			JSONArray array = JSONArray.parse(tsmJSON);
			logger.text("ConfigServerCmds", "getSystemPriv", "array size: " + array.size());
			item = (JSONObject) array.get(0);
			array = (JSONArray) item.get("items");
			logger.text("ConfigServerCmds", "getSystemPriv", "items array size: " + array.size());
			item = (JSONObject) array.get(0);
			priv = (String) item.get("SYSTEM_PRIV");
			priv = priv.toUpperCase();
		} catch (IOException ex) {
			logger.logException(ex);
			logger.logFFDC("ConfigServerCmds", "getSystemPriv", tsmJSON);
			cmdResults.setErrorCode(502);
		}

		return priv;

    }
    
    /**
     * Generates the admin that will be used for the purposes of managing the server.
     * @param serverName the name of the managed server
     * @return IBM-OC-&lt;serverName&gt;
     */
    private static String generateMonAdminID(String serverName) {
    	// "IBM-OC-" is 7 characters, so server names longer than 57 characters are cut to 64 in
    	// total. "HUB1" gives "IBM-OC-HUB1".
    	String adminID = "IBM-OC-" + serverName;
    	if (adminID.length() > MAX_CONCAT_LENGTH) {
    		adminID = adminID.substring(0,MAX_CONCAT_LENGTH);  // limit to the maximum length
    	}
    	return adminID;
    }
    
    /**
     * Formats a JSON object that holds certificate information.
     * @param certificate the X509Certificate object holding the information
     * @return formatted JSON object.
     */
    public static JSONObject formatCertificateObject(X509Certificate certificate){

		String method = "formatCertificateObject";
		JSONObject jsonObject = new JSONObject();
		
		// Loop through the subject ("to") fields
		String[] certificateSplit = certificate.getSubjectX500Principal().getName().split(",");
			
		for (String field : certificateSplit)
		{
			if (field.startsWith("CN="))
			{
				jsonObject.put("toCommonName", field.split("=")[1]);
			}
			else if (field.startsWith("OU="))
			{
				jsonObject.put("toOrgUnit", field.split("=")[1]);
			}						
			else if (field.startsWith("O="))
			{
				jsonObject.put("toOrg", field.split("=")[1]);
			}
			else if (field.startsWith("C="))
			{
				jsonObject.put("toCountry", field.split("=")[1]);
			}						
		}										

		// Serial Number
		jsonObject.put("serialNum", certificate.getSerialNumber().toString(16));

		// Loop through the issuer ("by") fields
		certificateSplit = certificate.getIssuerX500Principal().getName().split(",");
		for (String field : certificateSplit)
		{
			if (field.startsWith("CN="))
			{
				jsonObject.put("byCommonName", field.split("=")[1]);
			}
			else if (field.startsWith("OU="))
			{
				jsonObject.put("byOrgUnit", field.split("=")[1]);
			}						
			else if (field.startsWith("O="))
			{
				jsonObject.put("byOrg", field.split("=")[1]);
			}
			else if (field.startsWith("C="))
			{
				jsonObject.put("byCountry", field.split("=")[1]);
			}						
		}
		// Validity dates 
		Date begins = new Date(certificate.getNotBefore().getTime());
		Date ends = new Date(certificate.getNotAfter().getTime());
		
		// The default pattern follows the default locale, so the date text varies by server
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat();
		jsonObject.put("valBegins", sdf.format(begins));
		jsonObject.put("valEnds", sdf.format(ends));

		// Signature Algorithm
		jsonObject.put("sigAlgorName", certificate.getSigAlgName());
		
		byte[] encodedCertificate;
		try
		{
			encodedCertificate = certificate.getEncoded();
			//SHA1 fingerprint
			String sha1raw = DigestUtils.sha1Hex(encodedCertificate).toUpperCase();
			if (sha1raw != null)
			{
				// Make the fingerprint readable by putting the colons every 2 characters 
				jsonObject.put("sha1Finger", sha1raw.replaceAll("..(?!$)", "$0:"));
				jsonObject.put("sha1raw", sha1raw);				
			}
			
			String sha256raw = DigestUtils.sha256Hex(encodedCertificate).toUpperCase();
			if (sha256raw != null)
			{				
				// Make the fingerprint readable by putting the colons every 2 characters and put it in 2 strings
				String sha256 = sha256raw.replaceAll("..(?!$)", "$0:");
				// The 64 hex digits become 95 characters. Part 1 is the first 16 pairs, each with
				// its colon (48 characters, ending in a colon), and part 2 is the other 16 pairs
				// (47 characters).
				jsonObject.put("sha256Finger_Part1", sha256.substring(0, 48));
				jsonObject.put("sha256Finger_Part2", sha256.substring(48, sha256.length()));
				jsonObject.put("sha256raw", sha256raw);				
			}			
		}
		catch (CertificateEncodingException e)
		{
			logger.logFFDC(ConfigServerCmds.class, method, "ERROR:  Certificate Encoding Exception caught.: " + e);
			e.printStackTrace();
			throw new TsmCmdException(216, e);
		}
		
		return jsonObject;
	}

}
