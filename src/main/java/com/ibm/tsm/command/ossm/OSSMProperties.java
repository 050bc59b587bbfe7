package com.ibm.tsm.command.ossm;

import com.ibm.evo.util.UserSession;
import com.ibm.tsm.gui.connections.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of one storage control agent (OSSM): host, port and the monitor user's credentials,
 * read from <id>.properties in the application's folder (keys host, port, monitorUser,
 * monitorPw), and the tokens (JWTs) got for its API keys. The instances are cached in the user
 * session under "OSSM_" + id.
 */
public class OSSMProperties {
	private final String id;
	private final Properties properties = new Properties();
	private final Map<String, String> jwts = new ConcurrentHashMap<>();

	private OSSMProperties(String id) {
		this.id = id;
		File file = propertyFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new OSSMException(e);
			}
		}
	}

	public static OSSMProperties getOssmInstance(String id) {
		return getOssmInstance(id, true);
	}

	/** The settings of the OSSM; with cache, the one kept in the session, else a new one from its file. */
	public static OSSMProperties getOssmInstance(String id, boolean cache) {
		UserSession session = UserSession.getInstance();
		OSSMProperties ossm = cache ? (OSSMProperties) session.attr("OSSM_" + id) : null;
		if (ossm == null) {
			ossm = new OSSMProperties(id);
			if (cache) {
				session.attr("OSSM_" + id, ossm);
			}
		}
		return ossm;
	}

	private File propertyFile() {
		return new File(ConnectionManager.dataDir(), id + ".properties");
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return properties.getProperty("host");
	}

	public void setHost(String host) {
		properties.setProperty("host", host);
	}

	public String getPort() {
		return properties.getProperty("port");
	}

	public void setPort(String port) {
		properties.setProperty("port", port);
	}

	public String getMonitorUser() {
		return properties.getProperty("monitorUser");
	}

	public void setMonitorUser(String user) {
		properties.setProperty("monitorUser", user);
	}

	public void setMonitorPw(String password) {
		properties.setProperty("monitorPw", password);
	}

	/** The monitor user's credentials as user:password. */
	public String getOSSMCreds() {
		return getMonitorUser() + ":" + properties.getProperty("monitorPw");
	}

	/** The tokens got for the API keys, by key. */
	public Map<String, String> getJwts() {
		return jwts;
	}

	public boolean deletePropertyFile() {
		return propertyFile().delete();
	}
}
