/*
 * Collects the monitoring and alerting settings for a main server and turns them into server
 * command strings. Setters fill the fields from serialized input, and getCommands then builds one
 * SET command per setting in a fixed order. getRollbackCommands loads earlier values from a JSON
 * object into the same fields and then calls getCommands, so undo uses the same command format.
 * The setEc* setters record which profile and administrator to associate. getEcCommands reads that
 * state to build profile commands and stores matching undo commands, which getRollbackEcCommands
 * returns later.
 */
package com.ibm.tsm.gui.beans;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.rpc.annotations.IgnoreLogging;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.gui.connections.manage.PasswordGenerator;

import java.util.ArrayList;

public class ConfigMainServerBean extends BaseInputParmsBean {

	private static final long serialVersionUID = 1L;

	@JSONSerializable
	private String userName;

	@JSONSerializable
	private String userNameExists;

	@JSONSerializable
	private String systemPrivilege;

	/**
	 * Unlike the fields around it, this one has no JSONSerializable mark, and its setter is marked
	 * IgnoreLogging.
	 */
	private String userPassword;

	@JSONSerializable
	private int statusInterval;

	@JSONSerializable
	private int statusRetention;

	@JSONSerializable
	private int alertInterval;

	@JSONSerializable
	private int activeDuration;

	@JSONSerializable
	private int inactiveDuration;

	@JSONSerializable
	private int closedDuration;

	@JSONSerializable
	private SliderPodBean app;

	@JSONSerializable
	private SliderPodBean vm;

	@JSONSerializable
	private SliderPodBean sys;

	@JSONSerializable
	private SliderPodBean obj;

	@JSONSerializable
	private String ecChoice;

	@JSONSerializable
	private String ecSelectedProfile;

	@JSONSerializable
	private String ecDefaultProfile[];


	/**
	 * These are not input fields. setEcChoice, setEcSelectedProfile and setEcDefaultProfile write
	 * them, so whichever of those setters runs last decides the values; getEcCommands reads them.
	 */
	private String profileToAssociate				= null;
	private String adminToAssociate					= null;

	/**
	 * Stays null until getEcCommands runs, and each call of that method replaces the list.
	 */
	private ArrayList<String>	rollbackEcCmds		= null;

	/**
	 * Both start as ON and change only in getRollbackCommands, which loads them upper-cased from
	 * the saved settings.
	 */
	private String alertingState					= "ON";
	private String monitoringState 					= "ON";
	
	/**
	 * Status retention is always set to 24.
	 */
	private static final String STATUS_RETENTION = "24";

	/**
	 * Starts with a randomly generated password.
	 */
	public ConfigMainServerBean() {
		this.setUserPassword(PasswordGenerator.getRandom(32));
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The userNameExists value is held as the string "true" or "false".
	 */
	public boolean adminNameExists() {
		// Boolean.valueOf gives true only for "true" in any case, so values such as "yes" or "1"
		// read as false.
		return this.userNameExists == null ? false : Boolean.valueOf(this.userNameExists).booleanValue(); 
	}
	
	public String getUserNameExists() {
		return this.userNameExists;
	}

	public void setUserNameExists(String userNameExists) {
		this.userNameExists = userNameExists;
	}

	public String getSystemPrivilege() {
		return this.systemPrivilege;
	}

	public boolean hasSystemPrivilege() {
		// Matches "YES" in any letter case; null or any other text gives false.
		return this.systemPrivilege == null ? false : this.systemPrivilege.equalsIgnoreCase("YES");
	}

	public void setSystemPrivilege(String systemPrivilege) {
		this.systemPrivilege = systemPrivilege;
	}

	public String getUserPassword() {
		return this.userPassword;
	}

	@IgnoreLogging
	public void setUserPassword(String password) {
		this.userPassword = password;
	}

	public int getStatusInterval() {
		return this.statusInterval;
	}

	public void setStatusInterval(int statusInterval) {
		this.statusInterval = statusInterval;
	}

	public int getStatusRetention() {
		return this.statusRetention;
	}

	public void setStatusRetention(int statusRetention) {
		this.statusRetention = statusRetention;
	}

	public int getAlertInterval() {
		return this.alertInterval;
	}

	public void setAlertInterval(int alertInterval) {
		this.alertInterval = alertInterval;
	}

	public int getActiveDuration() {
		return this.activeDuration;
	}

	public void setActiveDuration(int activeDuration) {
		this.activeDuration = activeDuration;
	}

	public int getInactiveDuration() {
		return this.inactiveDuration;
	}

	public void setInactiveDuration(int inactiveDuration) {
		this.inactiveDuration = inactiveDuration;
	}

	public int getClosedDuration() {
		return this.closedDuration;
	}

	public void setClosedDuration(int closedDuration) {
		this.closedDuration = closedDuration;
	}

	public void setApp(SliderPodBean app) {
		this.app = app;
	}

	public void setVm(SliderPodBean vm) {
		this.vm = vm;
	}
	
	public void setSys(SliderPodBean sys) {
		this.sys = sys;
	}
	
	public void setObj(SliderPodBean obj) {
		this.obj = obj;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public String getValidationResults() {
		return "Validation results";
	}
	
	/**
	 * The admin is copied from userName at call time, so userName has to be set first. With
	 * userName "ADMIN1" and any choice other than "noEC", adminToAssociate becomes "ADMIN1" and
	 * profileToAssociate becomes "DEFAULT_PROFILE". "noEC" clears both, and null leaves both
	 * unchanged.
	 */
	public void setEcChoice(String ecChoice) {
		
		this.ecChoice = ecChoice;
		
		if (ecChoice != null) {
			if (ecChoice.equals("noEC")) {
				this.adminToAssociate	= null;
				this.profileToAssociate = null;
			} else {
				this.adminToAssociate	= this.userName;
				this.profileToAssociate = "DEFAULT_PROFILE";
			}
		}

	}
	
	public void setEcSelectedProfile(String ecSelectedProfile) {
		if (ecSelectedProfile != null) {
			this.ecSelectedProfile	= ecSelectedProfile;
			// An empty name clears the profile but still sets the admin; getEcCommands then emits
			// nothing when ecChoice is null.
			this.profileToAssociate = ecSelectedProfile.length() > 0? ecSelectedProfile : null;
			this.adminToAssociate	= this.userName;
		}
	}
	
	public void setEcDefaultProfile(String[] ecDefaultProfile) {
		if (ecDefaultProfile != null) {
			this.ecDefaultProfile	= ecDefaultProfile;
			// Only the first element is used, and an empty array clears the profile.
			this.profileToAssociate = ecDefaultProfile.length > 0? ecDefaultProfile[0] : null;
			this.adminToAssociate	= this.userName;
		}
	}

	/**
	 * Builds 15 commands in a fixed order. The app, vm, sys and obj pods must all be set, or the
	 * at-risk interval lines throw NullPointerException.
	 */
	@Override
	public String[] getCommands() {

		ArrayList<String> cmds = new ArrayList<>();

		cmds.add("SET MONITORINGADMIN " + this.userName);
		cmds.add("SET STATUSREFRESHINTERVAL " + this.statusInterval);
		cmds.add("SET STATUSRETENTION " + STATUS_RETENTION);

		cmds.add("SET ALERTACTIVEDURATION " + this.activeDuration);
		cmds.add("SET ALERTINACTIVEDURATION " + this.inactiveDuration);
		cmds.add("SET ALERTCLOSEDDURATION " + this.closedDuration);

		cmds.add("SET STATUSATRISKINTERVAL TYPE=AP INTERVAL=" + this.app.getInterval());
		cmds.add("SET STATUSATRISKINTERVAL TYPE=VM INTERVAL=" + this.vm.getInterval());
		cmds.add("SET STATUSATRISKINTERVAL TYPE=SY INTERVAL=" + this.sys.getInterval());
		cmds.add("SET STATUSATRISKINTERVAL TYPE=OB INTERVAL=" + this.obj.getInterval());
		
		// The getUseSkip value goes before TYPE here, whereas the interval lines put TYPE first
		// and the value after INTERVAL=.
		cmds.add(String.format("SET STATUSSKIPASFAILURE %s TYPE=AP", this.app.getUseSkip()));
		cmds.add(String.format("SET STATUSSKIPASFAILURE %s TYPE=VM", this.vm.getUseSkip()));
		cmds.add(String.format("SET STATUSSKIPASFAILURE %s TYPE=SY", this.sys.getUseSkip()));
		cmds.add("SET STATUSMONITOR " + this.monitoringState);
		cmds.add("SET ALERTMONITOR " + this.alertingState);
		
		return cmds.toArray(new String[0]);
	}

	/**
	 * Restores the previous settings from mainSvrCfgInfo and returns the commands
	 * that apply them.
	 * @param mainSvrCfgInfo
	 *	The contents are...
	 *		USE_SKIPF_APP, MONITOR_STATUS, INT_ATRISK_VM, STATUS_INTERVAL, INT_ATRISK_SYSTEM,
     *		INACTIVE_DURATION, USE_SKIPF_VM, INT_ATRISK_APP, ACTIVE_DURATION, ALERT_INTERVAL,
     *		MONITOR_ALERT, CLOSED_DURATION, USE_SKIPF_SYSTEM
	 */
	public String[] getRollbackCommands(JSONObject mainSvrCfgInfo) {
		
		// Each value is cast to Long and then narrowed with intValue. A missing key throws
		// NullPointerException, and a value of another type throws ClassCastException.
		this.statusInterval 	= ((Long) mainSvrCfgInfo.get("STATUS_INTERVAL")).intValue();
        this.alertInterval 		= ((Long) mainSvrCfgInfo.get("ALERT_INTERVAL")).intValue();
        
		this.activeDuration 	= ((Long) mainSvrCfgInfo.get("ACTIVE_DURATION")).intValue();
		this.inactiveDuration 	= ((Long) mainSvrCfgInfo.get("INACTIVE_DURATION")).intValue();
		this.closedDuration 	= ((Long) mainSvrCfgInfo.get("CLOSED_DURATION")).intValue();
        
		this.app.setInterval(((Long) mainSvrCfgInfo.get("INT_ATRISK_APP")).intValue());
		this.vm.setInterval(((Long) mainSvrCfgInfo.get("INT_ATRISK_VM")).intValue());
		this.sys.setInterval(((Long) mainSvrCfgInfo.get("INT_ATRISK_SYSTEM")).intValue());
		
		this.app.setUseSkipValue((String) mainSvrCfgInfo.get("USE_SKIPF_APP"));
		this.vm.setUseSkipValue((String) mainSvrCfgInfo.get("USE_SKIPF_VM"));
		this.sys.setUseSkipValue((String) mainSvrCfgInfo.get("USE_SKIPF_SYSTEM"));
		
		// Upper-casing turns a stored "on" into ON, matching the form of the field defaults used
		// in the STATUSMONITOR and ALERTMONITOR commands.
		this.alertingState		= ((String) mainSvrCfgInfo.get("MONITOR_ALERT")).toUpperCase();
		this.monitoringState	= ((String) mainSvrCfgInfo.get("MONITOR_STATUS")).toUpperCase();
		
		// The value is two double-quote characters, so the first rebuilt command is SET
		// MONITORINGADMIN followed by a pair of quotes. It also replaces the bean's own userName
		// for every later call.
		this.userName			= "\"\"";	// We need a "clearing" option for this value
		
		// getCommands reads the fields just overwritten, so after this call the bean holds the
		// rollback values rather than the forward ones.
		return getCommands();
	}

	/**
	 * Returns the rollback commands collected by getEcCommands.
	 */
	public String[] getRollbackEcCommands(JSONObject mainSvrCfgInfo) {
		// Only getEcCommands fills rollbackEcCmds, so it must run first; otherwise the list is
		// null and this throws NullPointerException.
		return this.rollbackEcCmds.toArray(new String[0]);
	}

	// profileToAssociate and adminToAssociate have already been set by the setEc* methods.
	public String[] getEcCommands() {
		
		// Each call starts a new rollback list, so only the undo steps for the most recent call
		// are kept.
		ArrayList<String> cmds = new ArrayList<>();
		this.rollbackEcCmds = new ArrayList<>();
		
		// No EC choice: associate the selected profile, if any
		if (this.ecChoice == null) {
			if (this.profileToAssociate != null && this.adminToAssociate != null) {
			
				// CREATEME means the default profile is defined first. COMMIT is sent before the
				// association, and the undo step deletes the profile rather than the association.
				if (this.profileToAssociate.equals("CREATEME")) {
					cmds.add("DEFINE PROFILE DEFAULT_PROFILE");
					cmds.add("COMMIT");
					cmds.add("DEFINE PROFASSOCIATION DEFAULT_PROFILE ADMINS=" + this.adminToAssociate);
					
					this.rollbackEcCmds.add("DELETE PROFILE DEFAULT_PROFILE");
				} else {
					cmds.add("DEFINE PROFASSOCIATION "+ this.profileToAssociate +" ADMINS=" + this.adminToAssociate);
					
					this.rollbackEcCmds.add("DELETE PROFASSOCIATION "+ this.profileToAssociate +" ADMINS=" + this.adminToAssociate);
				}
			}
		} else if (!this.ecChoice.equals("noEC")) {
			cmds.add("SET CONFIGMANAGER ON");
			cmds.add("COMMIT");
			cmds.add("DEFINE PROFASSOCIATION DEFAULT_PROFILE ADMINS=" + this.adminToAssociate);

			this.rollbackEcCmds.add("DELETE PROFILE DEFAULT_PROFILE");
			this.rollbackEcCmds.add("COMMIT");
			this.rollbackEcCmds.add("SET CONFIGMANAGER OFF");
		}

		return cmds.toArray(new String[0]);
	}

}
