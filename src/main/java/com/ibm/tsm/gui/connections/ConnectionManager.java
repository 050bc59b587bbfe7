package com.ibm.tsm.gui.connections;

import com.ibm.evo.app.IService;
import com.ibm.evo.rpc.RPCException;
import com.ibm.evo.util.IUserAuthInfo;
import com.ibm.evo.util.UserSession;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.gui.connections.manage.ConfigOpsCenterInfo;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;
import com.ibm.tsm.rest.client.RestClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Opens the connections to the servers. The application's files live in the folder that the
 * system property oc.data.dir names: the saved hub configuration (hub.properties) and the
 * truststore of approved server certificates (truststore.p12, password tsmgui).
 */
public class ConnectionManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static final char[] TRUSTSTORE_PASSWORD = "tsmgui".toCharArray();

	private static PullConnection configHubConnection;

	public void startup() {
		logger.logInfo("Connection manager started, application folder %s", dataDir());
	}

	public void shutdown() {
		closeConfigHubConnection();
		logger.logInfo("Connection manager stopped");
	}

	/** The application's folder. */
	public static File dataDir() {
		File dir = new File(System.getProperty("oc.data.dir", System.getProperty("user.home") + "/.ocdata"));
		dir.mkdirs();
		return dir;
	}

	/** The hub connection, opened from the session's ConfigOpsCenterInfo when there is none; null without one. */
	public static synchronized PullConnection acquireConfigHubConnection() {
		if (configHubConnection == null || configHubConnection.getReturnCode() != 0) {
			createConfigHubConnection((ConfigOpsCenterInfo) UserSession.getInstance().attr("ConfigOpsCenterInfo"));
		}
		return configHubConnection;
	}

	public static synchronized PullConnection getConfigHubConnection() {
		return configHubConnection;
	}

	public static synchronized PullConnection createConfigHubConnection(ConfigOpsCenterInfo info) {
		closeConfigHubConnection();
		if (info != null) {
			configHubConnection = new PullConnection(info.getAddress(), info.getPort(), info.getAdminID(), info.getAdminPassword());
			if (configHubConnection.getReturnCode() == 0) {
				info.setServerName(configHubConnection.getServerName());
			}
		}
		return configHubConnection;
	}

	public static synchronized void closeConfigHubConnection() {
		if (configHubConnection != null) {
			configHubConnection.close();
			configHubConnection = null;
		}
	}

	public static boolean isServerConfigured() {
		return hubFile().exists();
	}

	/** Saves the hub of the connection as the configured hub, with its monitoring admin. */
	public static boolean configureServer(PullConnection conn, String user, String password) {
		Properties hub = new Properties();
		hub.setProperty("address", conn.getAddress());
		hub.setProperty("port", String.valueOf(conn.getPort()));
		hub.setProperty("serverName", conn.getServerName());
		hub.setProperty("monitorAdmin", user);
		hub.setProperty("monitorPassword", password);
		try (OutputStream out = new FileOutputStream(hubFile())) {
			hub.store(out, "Configured hub");
			return true;
		} catch (IOException e) {
			logger.logException(e, "Cannot save the hub configuration");
			return false;
		}
	}

	/**
	 * A connection to the configured hub (the session's ConfigOpsCenterInfo before a configuration
	 * is saved) as the signed-in admin; serverName null asks for the hub, the only server this
	 * slice asks for.
	 */
	public static PullConnection acquire(String serverName) {
		IUserAuthInfo user = UserSession.getInstance().getUserAuthInfo();
		return createHubConnection(user.getUsername(), user.getPassword());
	}

	/** A connection to the configured hub as the given admin. */
	public static PullConnection createHubConnection(String user, String password) {
		ConfigOpsCenterInfo info = (ConfigOpsCenterInfo) UserSession.getInstance().attr("ConfigOpsCenterInfo");
		if (isServerConfigured()) {
			Properties hub = hubConfig();
			return new PullConnection(hub.getProperty("address"), Integer.parseInt(hub.getProperty("port")), user, password);
		} else if (info != null) {
			return new PullConnection(info.getAddress(), info.getPort(), user, password);
		}
		throw new RPCException("No hub is configured");
	}

	/** The monitoring admin of the saved hub configuration. */
	public static String getMonitorAdmin() {
		return hubConfig().getProperty("monitorAdmin");
	}

	private static Properties hubConfig() {
		Properties hub = new Properties();
		try (InputStream in = new FileInputStream(hubFile())) {
			hub.load(in);
		} catch (IOException e) {
			throw new RPCException(e);
		}
		return hub;
	}

	public static void release(PullConnection conn) {
		if (conn != null) {
			conn.close();
		}
	}

	public static PullConnection createSpokeMgmtConnection(String address, int port, String user, String password) {
		return new PullConnection(address, port, user, password);
	}

	public static X509Certificate getServerCertificate(String address, int port) {
		return RestClient.retrieveCertificate(address, port);
	}

	/**
	 * Approves the certificate that the server at address and port shows, when its SHA-256
	 * fingerprint is the sha256raw of the certificate the user approved.
	 */
	public static void saveServerCertificate(JSONObject approved, String address, int port) {
		X509Certificate cert = getServerCertificate(address, port);
		try {
			if (cert == null || !DigestUtils.sha256Hex(cert.getEncoded()).equalsIgnoreCase(String.valueOf(approved.get("sha256raw")))) {
				throw new RPCException("The certificate of " + address + ":" + port + " is not the approved one");
			}
			synchronized (ConnectionManager.class) {
				KeyStore trustStore = loadTrustStore();
				trustStore.setCertificateEntry(address + ":" + port, cert);
				try (OutputStream out = new FileOutputStream(trustStoreFile())) {
					trustStore.store(out, TRUSTSTORE_PASSWORD);
				}
			}
			logger.logInfo("Approved the certificate of %s:%d", address, port);
		} catch (GeneralSecurityException | IOException e) {
			throw new RPCException(e);
		}
	}

	/** A TLS context that trusts the approved certificates alone. */
	static SSLContext trustedContext() throws GeneralSecurityException, IOException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(loadTrustStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	private static KeyStore loadTrustStore() throws GeneralSecurityException, IOException {
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		File file = trustStoreFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				trustStore.load(in, TRUSTSTORE_PASSWORD);
			}
		} else {
			trustStore.load(null, null);
		}
		return trustStore;
	}

	private static File trustStoreFile() {
		return new File(dataDir(), "truststore.p12");
	}

	private static File hubFile() {
		return new File(dataDir(), "hub.properties");
	}
}
