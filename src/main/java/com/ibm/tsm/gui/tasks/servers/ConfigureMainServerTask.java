/*
 * Configures a server as the main monitoring server in a background task. call() connects or
 * reconnects, registers or updates the monitoring administrator, applies the settings and optional
 * EC option commands, polls until status data appears, then saves the configuration and starts
 * updating the spokes. Each stage runs only if the one before it returned true, with cancellation
 * checks in between. The settingsDone, ecOptionDone and monAdminRegistered flags record which
 * changes were made, so rollback() undoes only those. The shared conn is opened in call() and
 * closed in onTaskFinished().
 */
package com.ibm.tsm.gui.tasks.servers;

import com.ibm.evo.util.UserSession;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.JSONUtils;
import com.ibm.tsm.command.TSMCommandResults;
import com.ibm.tsm.command.selects.TsmSelectFactory;
import com.ibm.tsm.gui.beans.ConfigMainServerBean;
import com.ibm.tsm.gui.connections.ConnectionManager;
import com.ibm.tsm.gui.connections.PullConnection;
import com.ibm.tsm.gui.connections.manage.ConfigOpsCenterInfo;
import com.ibm.tsm.gui.connections.manage.ConfigurationManager;
import com.ibm.tsm.gui.connections.manage.SpokeUpdatesThread;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.util.Arrays;

public class ConfigureMainServerTask extends BaseConfigureServerTask {
 
	private static final long serialVersionUID = 4507780500839991378L;
		
	/**
	 * Set true only when every settings command succeeds; rollback() then runs the bean's rollback
	 * commands.
	 */
	private boolean settingsDone = false;
	/**
	 * Stays false when the bean supplies no EC commands, so rollback() skips the EC undo.
	 */
	private boolean ecOptionDone = false;
	private ConfigMainServerBean bean;
    /**
     * Set in call() and replaced by reconnect() when null; every step and rollback() use it.
     */
    PullConnection conn;
    private String monGroup = null;
    /**
     * Filled by getSpokes(); the empty default lets updateSpokes() check the length without a null
     * check.
     */
    private String[] monServers = new String[0];
    /**
     * Read from the session in call(); supplies the server name, the reconnection details and the
     * admin credentials passed to the spoke update worker.
     */
    private ConfigOpsCenterInfo info;
    private static OCLogger cmdsLogger = OCLogger.getLogger(OCLogGroups.OC_COMMAND);

    
	public ConfigureMainServerTask(ConfigMainServerBean bean){
		this.bean = bean;
		setName("nls.common.addServerTask");
	}

	
	@Override
	public void onTaskStart() {
		statusStepMsg("configHubStart");
	}

	@Override
	public Object call() throws Exception {
		UserSession userSession = UserSession.getInstance();

        info = (ConfigOpsCenterInfo) userSession.attr("ConfigOpsCenterInfo");
        if( info != null){
        	SERVER_NAME = new String[]{ info.getServerName() };
        }
        
		conn = ConnectionManager.getConfigHubConnection();
        // The return value is "Complete" whether or not any stage succeeds; onTaskFinished()
        // decides on rollback from the inherited failed, warned and canceled flags instead.
        if( validateConnection() ){
    		checkCancelled();
        	if( handleMonAdmin() ){
        		checkCancelled();
        		if( startMonitoring() ){
        			if( saveConfig() ){
        				showConfigWorked();
        			}
        		}
        	}
        }
        return "Complete";
	}
	
	@Override
	public void onTaskFinished() {
		logger.logInfo( "ConfigureHub.onTaskFinished: failed - " + failedAtLeastOnce );
		logger.logInfo( "ConfigureHub.onTaskFinished: warned - " + warnedAtLeastOnce );
		logger.logInfo( "ConfigureHub.onTaskFinished: canceled - " + canceled );
		// Any failure, warning or cancel triggers rollback(), which undoes only the steps whose
		// flags are set.
		if( failedAtLeastOnce || warnedAtLeastOnce || canceled ){
			logger.logInfo( "ConfigureHubTask not complete");
			rollback();
		}
		else{
			logger.logInfo( "ConfigureHubTask complete");
		}
		
        // Closed after rollback() so that the rollback commands can still use the connection.
        ConnectionManager.closeConfigHubConnection();
	}
	
	@Override
	public void onTaskCancelled() {
		logger.logInfo( "ConfigureHubTask - onTaskCanceled");
	}

    private boolean handleMonAdmin() throws Exception {

    	boolean monadminOK;
    	String monAdmin = bean.getUserName().toUpperCase();
    	String[] insert = { monAdmin };
		stepStarting("monAdminProcess");
		// Reset so that rollback() removes only an admin this run created; an existing admin that
		// was only updated is never removed.
		monAdminRegistered = false;
		
		if( bean.adminNameExists() ){
			monadminOK = updateMonAdmin( monAdmin, insert);
		}
		else{
			monAdminRegistered = registerMonAdmin( monAdmin, insert);
	    	monadminOK = monAdminRegistered; 
		}
    	if( !monadminOK ) {
    		stepFailedMsg("monAdminFailed",insert);
    	}
		return monadminOK;
    }
    
    private boolean updateMonAdmin(String monAdmin, String[] insert) throws Exception{

        boolean monadminOK = true;
        // The password is placed inside double quotes in the command text.
        String update = String.format("UPDATE ADMIN %s \"%s\"", monAdmin, bean.getUserPassword()); 
        logger.logInfo( "updating monAdmin: " + monAdmin );

        String[] cmds;
        logger.logInfo("has system privilege: " + bean.hasSystemPrivilege() );
        // For example, an existing admin without system privilege gets two commands: the UPDATE,
        // then GRANT AUTH with CL=SYS.
        if( bean.hasSystemPrivilege()  ){
        	cmds = new String[]{ update };
        }
        else{
        	String addAuth = String.format("GRANT AUTH %s CL=SYS", monAdmin); 
        	cmds = new String[]{ update, addAuth };
        }
    	monadminOK = executeCommands( conn, cmds );
		
        if( monadminOK) {
    		stepComplete( "monAdminUpdated", insert );
        }
        return monadminOK;
    }
    
    private boolean registerMonAdmin(String monAdmin, String[] insert) throws Exception {

        boolean monadminOK;
        logger.logInfo( "registering monAdmin: " + monAdmin );
        monadminOK = registerAdmin( monAdmin, bean.getUserPassword(), conn );
        
        if( monadminOK ){
    		stepComplete("monAdminReged", insert );
        }
        return monadminOK;
    }
    
    private boolean startMonitoring() throws Exception {
    	
    	boolean monitoringOK;
    	
    	// Order is settings, EC option, enable, then the readiness check; the first false skips
    	// the rest.
    	monitoringOK = doSettings();
    	if( monitoringOK ){
    		monitoringOK = doEcOption();
    	}
    	if( monitoringOK){
    		monitoringOK = enableMonitoring();
    		if( monitoringOK ){
        		monitoringOK = checkServerReady();
        	}
    	}
    	return monitoringOK;
    }
    
    private boolean enableMonitoring() throws Exception {
    	
		stepStarting("monitoringEnabled");
    	
		// Sends no command; it only pauses one second and always reports success.
		Thread.sleep(1000);
		
		stepComplete("monitoringEnabled");
		
    	return true;
    }
    
    private boolean doSettings() throws Exception {
    	
    	checkCancelled();
    	
    	stepStarting("monSettingsSet");
    	
    	String[] cmds = bean.getCommands();
    	for( String cmd: cmds ){
    		logger.logInfo( "Settings: " + cmd );
    	}
        
        settingsDone = executeCommands( conn, cmds );
    	
        if( settingsDone ){
    		stepComplete("monSettingsSet");
    	}
    	else {
    		stepFailedMsg("monSettingsSetFailed");
    	}
    	
    	return settingsDone;
    }
    
    private boolean doEcOption() throws Exception {
    	
    	checkCancelled();
    	
    	boolean monitoringOK = true;
    	String[] cmds = bean.getEcCommands();
    	// An empty list skips the step with success.
    	if( cmds.length > 0 ){
        	stepStarting("ecOptionSet");
        	
        	for( String cmd: cmds ){
        		logger.logInfo( "EC Option: " + cmd );
        	}
        	
            ecOptionDone = executeCommands( conn, cmds );
            monitoringOK = ecOptionDone;
        	if( monitoringOK ){
        		stepComplete("ecOptionSet");
        	}
        	else {
        		stepFailedMsg("ecOptionSetFailed");
        	}
    	}
    	
    	return monitoringOK;
    }
    
	private boolean saveConfig() {
		boolean worked = true;
		// From this point the user can no longer cancel the save and restart.
		disableCancelButton();
		stepStarting("saveConfigWorked");
		worked = ConnectionManager.configureServer( conn, bean.getUserName(), bean.getUserPassword() );
		if( worked ){
			stepComplete("saveConfigWorked");
			// Runs only after the configuration was saved.
			ConfigurationManager.restart();
		}
		else{
			stepFailedMsg("saveConfigFailed");
		}
		return worked;
	}
	
	private boolean checkServerReady() throws Exception {
		boolean worked = true;
		TSMCommandResults cmdResults;
		// An error code of 11 from this query is treated as no data yet; 0 means the server is
		// ready.
		String cmd = "select * from tsmgui_status_data";
		
		boolean done = false;
		int count = 0;
		
    	checkCancelled();
		statusStepMsg("testReadyStart");
		Thread.sleep(2000);
		stepStarting("testReadyTried");
		
		// rc 11 means no data yet; retry once a minute up to 12 times
		while( !done ){
			cmdResults = executeCommand( conn, cmd );
			int rc = cmdResults.getErrorCode();
			if( rc == 11 ){
				// count runs from 0 to 11, giving 12 one-minute sleeps; the 13th query that still
				// returns 11 fails the step, about 12 minutes after the first try.
				if( count < 12 ){
			    	checkCancelled();
					Thread.sleep(60000);
					count++;
				}
				else{
					stepFailedMsg("testReadyFailed");
					done = true;
					worked = false;
				}
					
			}
			else if( rc != 0){
				setSvrMsgs( cmdResults );
				stepFailedMsg("testReadyFailed");
				done = true;
				worked = false;
			}
			else {
				stepComplete("testReadyWorked");
				done = true;
			}
		}
		return worked;
	}
	
    private void showConfigWorked(){
    	// Spoke updating starts before the final success message is shown.
    	updateSpokes();
        statusStepMsg("configHubWorked", SERVER_NAME );
    }    
    
    @Override
    public void rollback(){

    	logger.logInfo("ConfigureHubTask - rollback");
    	
        // Removes the admin with the bean's user name as entered, while registration used the
        // uppercased form.
        if( monAdminRegistered ){
            String cmd = String.format("REMOVE ADMIN %s ", bean.getUserName() );
            executeCommand( conn, cmd );
            monAdminRegistered = false;
        }
    	
        if( settingsDone ){
        	// The undo commands are built from the main server configuration info held by the
        	// connection.
        	String[] cmds = bean.getRollbackCommands( conn.getMainSvrCfgInfo() );
        	for( String cmd: cmds ){
        		logger.logInfo( "Rollback Settings: " + cmd );
        	}
        	
            executeCommands( conn, cmds );
            settingsDone = false;
        }
        
        if( ecOptionDone ){
        	String[] cmds = bean.getRollbackEcCommands( conn.getMainSvrCfgInfo() );
        	for( String cmd: cmds ){
        		logger.logInfo( "Rollback EC: " + cmd );
        	}
        	
        	// The flag is cleared even when the bean returns no EC undo commands.
        	if( cmds.length > 0 ){
                executeCommands( conn, cmds );
        	}
            ecOptionDone = false;
        }
        
    	logger.logInfo("ConfigureHubTask - rollback done");
    }
    
	private boolean validateConnection(){

		boolean worked = false;

		// With no connection, an already configured server is reported as done and false is
		// returned, so call() runs no further stages; otherwise a new connection is created from
		// info.
		if( conn == null ){
			if (ConnectionManager.isServerConfigured()) {
	            if( info != null){
	            	SERVER_NAME = new String[]{ info.getServerName() };
	            }
	            showConfigWorked();
	            return worked;
			}
			else{
				reconnect();
			}
		}
		else{
            SERVER_NAME = new String[]{ conn.getServerName() };

			stepStarting("connectedTo", SERVER_NAME);
        }
		
		// A connection counts only if its return code is 0 and the spoke lookup also succeeds.
		if( conn != null && conn.getReturnCode() == 0 ){
			worked = getSpokes( conn );
			if (worked) {
				stepComplete("connectedTo", SERVER_NAME);
			} 
			else {
				stepFailedMsg("noConnection");
			}
		}
		else{
			stepFailedMsg("noConnection");
		}
		return worked;
	}	

	private void reconnect(){
		logger.logInfo("ConfigureHubTask - reconnecting");
		stepStarting("connecting");
		conn = ConnectionManager.createConfigHubConnection(info);
	}
	
	/**
	 * Reads the monitoring group, then the spoke server names. Error code 11 on the spoke query
	 * means no spokes and still counts as success, leaving monServers empty. Any other nonzero
	 * code stores the server messages and returns false.
	 */
	private boolean getSpokes(PullConnection conn) {
		boolean worked = false;
		String cmd = "SELECT MON_GROUP FROM TSM_MON_SETTINGS";
        cmdsLogger.debugCmd("ConfigureMainServerTask", conn.getServerName(), "ExecCmdS:", cmd, false );
        TSMCommandResults results = conn.executeCmd(cmd);
        cmdsLogger.debugCmdResults("ConfigureMainServerTask", conn.getServerName(), results, false );
		if( results.getErrorCode() == 0 ){
			JSONArray array = JSONUtils.getFirstItemsArray(results.getJSONResultList()[0]);
			// Only the first row's MON_GROUP is used.
			JSONObject json = (JSONObject) array.get(0);
	        monGroup = (String)json.get("MON_GROUP");
	        logger.logInfo("ConfigureHubTask - monGroup: " + monGroup );
	        
	        results = conn.executeCmd(TsmSelectFactory.getSelectCommand("get_spoke_servers"));
			if( results.getErrorCode() == 0 ){
	            array = JSONUtils.getFirstItemsArray(results.getFirstResultAsString() );
	            if( array != null ){
	    			// Takes the NAME attribute of each returned item as a spoke server name.
	    			monServers = JSONUtils.pluckAttribute(String.class, array, "NAME" );
	    	        logger.logInfo("ConfigureHubTask - monServers: " +Arrays.toString(monServers) );
	    	        worked = true;
	            }
			}
			else if( results.getErrorCode() == 11 ){
		        logger.logInfo("ConfigureHubTask - monServers: none found." );
    	        worked = true;
			}
			else{
				setSvrMsgs( results );
			}

		}
		else {
			setSvrMsgs( results );
		}
		return worked;
	}
	
	private void updateSpokes(){
		// Spokes are updated only when the group is known and at least one spoke was found.
		if( monGroup != null  && monServers.length > 0 ){
	        logger.logInfo("ConfigureHubTask have spokes" );
    		statusStepMsg("startUpdateSpokes", String.valueOf(monServers.length) );
    		// Marks the spokes as syncing before the worker thread starts.
    		ConfigurationManager.setSyncingSpokes(monServers);
	    	// The worker gets the admin ID and password from info plus the monitoring admin
	    	// password; the thread is started and not joined, so the task finishes without waiting
	    	// for it.
	    	SpokeUpdatesThread worker = new SpokeUpdatesThread( info.getAdminID(), info.getAdminPassword(), bean.getUserPassword(), monServers );
	    	Thread thread = new Thread( worker );
	    	thread.start();
		}
		else{
	        logger.logInfo("ConfigureHubTask no spokes" );
		}
	}
}
