package com.ibm.tsm.gui.connections.manage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.JSONUtils;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.gui.connections.PullConnection;
import com.ibm.tsm.logging.MethodLog;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Retrieves the admin profile and the list of subscribers
 */
public class EnterpriseConfigInfo {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static OCLogger cmdsLogger = OCLogger.getLogger(OCLogGroups.OC_COMMAND);
	private static final String className = "EnterpriseConfigInfo";

	private JSONObject settings;
	private String monAdmin;
	private boolean isMonAdminManaged = false;
	private boolean isConfigMngr = false;
	private HashSet<String> subscribers;			//! Subscribers for scopes the admin profile is associated with set
	private HashSet<String> adminProfiles;			//! List of admin profiles in application scope for MonAdmin
	private HashSet<String> allProfiles;			//! List of all admin profiles
	private String monAdminProfile;					//! name of the admin profile associated with MON_ADMIN administrator - used when subscribing/unsubscribing
	private TSMCommandResults tsmResults;
	
	private   static final String ALL_OBJECTS = "** ALL OBJECTS **"; 
	private   static final String SETTINGS_CMD = "SELECT S.SERVER_NAME, S.CONFIG_MANAGER, T.MON_ADMIN FROM STATUS S, TSM_MON_SETTINGS T";
	/**
	 * Descending order on object_name puts rows for the named admin ahead of the "** ALL OBJECTS
	 * **" rows when names sort by character code, since '*' sorts below letters and digits.
	 */
	private   static final String ADMIN_PROFILES_CMD = "select profile_name from prof_associations where assoc_object='ADMINISTRATOR' and object_name in ('%s','%s') ORDER BY object_name desc";
	private   static final String ALL_PROFILES_CMD = "select profile_name from PROFILES";
	private   static final String SUBSCRIBERS_CMD = "select distinct subscriber from subscriptions where profile_name in (%s)";

	public EnterpriseConfigInfo() {
		this(null);
	}
	
	public EnterpriseConfigInfo(JSONObject settings) {
		this.settings = settings;
		subscribers = new HashSet<String>();
		adminProfiles = new HashSet<String>();
		allProfiles = new HashSet<String>();
	}
	
	/**
	 * Populate subscribers for the admin profile associated with the defined monAdmin
	 * This will always return 0 unless there is a major error in the tsm command processing
	 */
	@MethodLog
	public int load(PullConnection conn) {
		// When settings were passed to the constructor, no settings command is issued.
		int rc = processSettings(conn);
		
		// Get the subscribers
		if (rc == 0 && isConfigMngr) {
			getAdminProfiles(conn);
			getAllProfiles(conn);
			getSubscribers(conn);
		}
		
		return rc;
	}
	
	@MethodLog
	public TSMCommandResults getTsmResults() {
		// Before any command has run, a fresh result built with 205 is returned rather than null.
		// After that it holds the last command's result, which each executeCmd call replaces.
		if (tsmResults == null) {
			tsmResults = new TSMCommandResults(205);
		}
		
		return tsmResults;
	}
	
	@MethodLog
	public boolean isConfigMngr() {
		return isConfigMngr;
	}
	
	@MethodLog
	public boolean isMonAdminManaged() {
		return isMonAdminManaged;
	}
	
	@MethodLog
	public boolean isMonAdminManagedOnSpoke(String spokeServer) {
		boolean managed = false;
		
		// False whenever the admin has no profile or no subscribers were found.
		if (isMonAdminManaged && !subscribers.isEmpty()) {
			managed = subscribers.contains(spokeServer);
		}
		
		return managed;
	}
	
	@Override
	public String toString() {
		return "EnterpriseConfigInfo [monAdmin=" + monAdmin + ", isMonAdminManaged=" + isMonAdminManaged + ", isConfigMngr=" + isConfigMngr + 
				", subscribers=" + subscribers + ", profiles=" + adminProfiles + "]";
	}

	/**
	 * Populate the list of settings
	 * This will always return 0 unless there is a major error in the tsm command processing
	 */
	@MethodLog
	private int processSettings(PullConnection conn) {
		int rc = 0;
		
		// get the server's settings
		if (settings == null) {
			rc = getSettings(conn);
		}
		
		if (rc == 0) {
			// Settings must carry MON_ADMIN and CONFIG_MANAGER. Only "ON", in any case, marks a
			// configuration manager.
			monAdmin = (String) settings.get("MON_ADMIN");

			String configMngr = (String)settings.get("CONFIG_MANAGER");
			logger.logInfo(className + " - ConfigMngr: " + configMngr);
	        isConfigMngr = configMngr.equalsIgnoreCase("ON");
		}
		
		return rc;
	}
	
	@MethodLog
	private int getSettings(PullConnection conn) {
		int rc = executeCmd(SETTINGS_CMD, conn);

		if (rc == 0) {
			JSONArray items = JSONUtils.getFirstItemsArray(tsmResults.getFirstResultAsString());
			// Only the first row is used.
			settings = (JSONObject) items.get(0);
		} else {
			logger.logInfo(className + " - Get Settings RC: " + rc);
		}
		
		return rc;
	}
	
	@MethodLog
	private void getAdminProfiles(PullConnection conn) {
		// The admin name is escaped so a quote stays inside the literal, e.g. O'NEIL becomes
		// 'O''NEIL'.
		String cmd = String.format(ADMIN_PROFILES_CMD, escapeSqlLiteral(monAdmin), ALL_OBJECTS );
			
		int rc = executeCmd(cmd, conn);

		if (rc == 0) {			          
	        JSONArray resultsArray = JSONUtils.getFirstItemsArray(tsmResults.getFirstResultAsString());
	        String currentProfile;
	        // Reset here so the first row of this result wins, even if an earlier load set it.
	        monAdminProfile = null;
	        
	        for (Object p : resultsArray) {
	        	JSONObject profileObject = (JSONObject)p;
	        	currentProfile = (String) profileObject.get("PROFILE_NAME");
	        	adminProfiles.add(currentProfile);
					
	        	// Used when subscribing/unsubscribing so set to first profile in list
	        	// which is the one associated with monAdmin itself if it exists
	        	if (monAdminProfile == null) {
	        		monAdminProfile = currentProfile;
	        	}
	        }

		} else {
			logger.logInfo(className + " - Get Admin Profiles failed RC: " + rc);
		}
	}
	
	@MethodLog
	private void getAllProfiles(PullConnection conn) {
		int rc = executeCmd(ALL_PROFILES_CMD, conn);

		if (rc == 0) {			          
	        JSONArray resultsArray = JSONUtils.getFirstItemsArray(tsmResults.getFirstResultAsString());
	        String currentProfile;
	        
	        for (Object p : resultsArray) {
	        	JSONObject profileObject = (JSONObject)p;
	        	currentProfile = (String) profileObject.get("PROFILE_NAME");
	        	allProfiles.add(currentProfile);
	        }

		} else {
			logger.debug(className + " - Get All Profiles failed RC: " + rc); 
		}
	}
	
	@MethodLog
	private void getSubscribers(PullConnection conn) {
		// if there is at least 1 profile for the monAdmin then check for subscribers for those profiles
		if (!adminProfiles.isEmpty()) {
			// Set as soon as any profile exists, even if the subscriber query below fails.
			isMonAdminManaged = true;
			
			// build the where condition for profiles
			String[] profiles = new String[adminProfiles.size()];
			int ii = 0;
			String profileName;
			
			Iterator<String> iterator = adminProfiles.iterator();
			while (iterator.hasNext()) {
				profileName = iterator.next();
				// Each name is escaped and quoted, so {A, O'B} joins to 'A','O''B' inside the IN
				// list.
				profiles[ii++] = "'" + escapeSqlLiteral(profileName) + "'";
			}
			
			String cmd = String.format(SUBSCRIBERS_CMD, String.join(",", profiles));
			
			int rc = executeCmd(cmd, conn);

			if (rc == 0) {			          
		        JSONArray servers = JSONUtils.getFirstItemsArray(tsmResults.getFirstResultAsString());
		        
		        for (Object server : servers) {					
		        	JSONObject sObject = (JSONObject)server;
		        	subscribers.add((String) sObject.get("SUBSCRIBER"));
		        }
		        
		        logger.logInfo(className + " - subscribers: " + subscribers);
			} else if (rc == 11) {
				// no data returned
				logger.logInfo(className + " - NO subscribers for monAdmin");
			} else {
				logger.logInfo(className + " - Get Subscribers failed RC: " + rc);
			}
		}
	}
	
	@MethodLog
	private int executeCmd(String cmd, PullConnection conn) {		
		// Logged before and after the call so the command and its result appear together in the
		// command log.
		cmdsLogger.debugCmd(className, conn.getServerName(), "ExecCmdS:", cmd, false);
		tsmResults = conn.executeCmd(cmd);
		cmdsLogger.debugCmdResults(className, conn.getServerName(), tsmResults, false);
		
		return tsmResults.getErrorCode();
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * @return the subscribers
	 */
	@MethodLog
	public HashSet<String> getSubscribers() {
		// This returns the live set, which a later load adds to. The same holds for the two
		// getters below.
		return subscribers;
	}

	/**
	 * @return the allProfiles
	 */
	@MethodLog
	public HashSet<String> getAllProfiles() {
		return allProfiles;
	}	
	
	/**
	 * @return the adminProfiles
	 */
	@MethodLog
	public HashSet<String> getAdminProfiles() {
		return adminProfiles;
	}
	
	/**
	 * @return the monAdminProfile
	 */
	@MethodLog
	public String getMonAdminProfile() {
		return monAdminProfile;
	}

}
