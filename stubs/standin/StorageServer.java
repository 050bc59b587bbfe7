/*
 * Stand-in for the storage servers that the application manages (the servers are not served).
 * One program serves one or more named servers, each on its own loopback port over TLS with its
 * own key pair (<seed>.p12, password standin), each with its own in-memory H2 database made from
 * schema.sql and its seed file. The wire format is JSON lines: the sign-on {admin, password}
 * answers {rc, serverName, systemAuthority} (rc 35 unknown admin or wrong password, 33 locked);
 * then each command line answers {rc, results}. A SELECT runs on H2 (no rows rc 11, an SQL error
 * rc 4 with a message); NAME:command goes on to the server that the SERVERS table defines under
 * NAME; any other command is printed with the server's name and answered rc 0, applied by no one.
 * Arguments: NAME:PORT:SEEDFILE ...
 */
package standin;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StorageServer {
	private static final Pattern ROUTED = Pattern.compile("^([A-Za-z0-9_.-]+):(.+)$", Pattern.DOTALL);
	private static final char[] PASSWORD = "standin".toCharArray();

	private final String name;
	private final Connection db;
	/** The commands that this server printed, in the order received. */
	public final List<String> commands = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			String[] parts = arg.split(":", 3);
			start(parts[0], Integer.parseInt(parts[1]), parts[2]);
		}
		Thread.currentThread().join();
	}

	public static StorageServer start(String name, int port, String seedFile) throws Exception {
		return new StorageServer(name, port, seedFile);
	}

	private StorageServer(String name, int port, String seedFile) throws Exception {
		this.name = name;
		db = DriverManager.getConnection("jdbc:h2:mem:");
		try (Statement st = db.createStatement()) {
			st.execute("RUNSCRIPT FROM '" + Paths.get(seedFile).resolveSibling("schema.sql") + "'");
			st.execute("RUNSCRIPT FROM '" + seedFile + "'");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(seedFile.replaceAll("\\.sql$", ".p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> serve(socket), name + " session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, name + " accept");
		accept.setDaemon(true);
		accept.start();
		System.out.println(name + " serves port " + port);
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			String line = in.readLine();
			if (line == null) {
				return;
			}
			JSONObject signOn = JSONObject.parse(line);
			String admin = String.valueOf(signOn.get("admin"));
			String password = String.valueOf(signOn.get("password"));
			JSONObject reply = signOn(admin, password);
			out.write(reply + "\n");
			out.flush();
			while (((Long) reply.get("rc")) == 0 && (line = in.readLine()) != null) {
				out.write(run(line, admin, password) + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		} catch (Exception e) {
			System.out.println(name + ": session ended: " + e);
		}
	}

	@SuppressWarnings("unchecked")
	private JSONObject signOn(String admin, String password) throws SQLException {
		JSONObject reply = new JSONObject();
		reply.put("rc", 35L);
		synchronized (db) {
			try (PreparedStatement st = db.prepareStatement("SELECT PASSWORD, LOCKED, SYSTEM_PRIV, (SELECT SERVER_NAME FROM STATUS) FROM ADMINS WHERE ADMIN_NAME = UPPER(?)")) {
				st.setString(1, admin);
				ResultSet rs = st.executeQuery();
				if (rs.next() && rs.getString(1).equals(password)) {
					reply.put("rc", "YES".equals(rs.getString(2)) ? 33L : 0L);
					reply.put("systemAuthority", "YES".equals(rs.getString(3)));
					reply.put("serverName", rs.getString(4));
				}
			}
		}
		return reply;
	}

	private String run(String cmd, String admin, String password) {
		Matcher routed = ROUTED.matcher(cmd);
		if (routed.matches()) {
			return route(routed.group(1), routed.group(2), admin, password);
		} else if (cmd.trim().toUpperCase().startsWith("SELECT")) {
			return select(cmd);
		}
		System.out.println(name + ": " + cmd);
		commands.add(cmd);
		return reply(0, null);
	}

	@SuppressWarnings("unchecked")
	private String select(String sql) {
		JSONArray items = new JSONArray();
		synchronized (db) {
			try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						Object value = rs.getObject(i);
						row.put(meta.getColumnLabel(i).toUpperCase(), value == null || value instanceof Number
								|| value instanceof Boolean ? value : value.toString());
					}
					items.add(row);
				}
			} catch (SQLException e) {
				return reply(4, message(String.valueOf(e.getErrorCode()), e.getMessage()));
			}
		}
		if (items.isEmpty()) {
			return reply(11, null);
		}
		JSONObject result = new JSONObject();
		result.put("items", items);
		JSONArray list = new JSONArray();
		list.add(result);
		return reply(0, list.toString());
	}

	/** Sends the command on to the server defined under the name, signed on as the same admin. */
	private String route(String server, String cmd, String admin, String password) {
		String address;
		int port;
		synchronized (db) {
			try (PreparedStatement st = db.prepareStatement("SELECT HL_ADDRESS, LL_ADDRESS FROM SERVERS WHERE SERVER_NAME = UPPER(?)")) {
				st.setString(1, server);
				ResultSet rs = st.executeQuery();
				if (!rs.next()) {
					return reply(4, message("9001", "Server " + server + " is not defined on " + name));
				}
				address = rs.getString(1);
				port = Integer.parseInt(rs.getString(2).trim());
			} catch (SQLException e) {
				return reply(4, message(String.valueOf(e.getErrorCode()), e.getMessage()));
			}
		}
		try (Socket socket = readAll().getSocketFactory().createSocket(address, port);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			JSONObject signOn = new JSONObject();
			signOn.put("admin", admin);
			signOn.put("password", password);
			out.write(signOn + "\n");
			out.flush();
			long rc = (Long) JSONObject.parse(in.readLine()).get("rc");
			if (rc != 0) {
				return reply((int) rc, null);
			}
			out.write(cmd + "\n");
			out.flush();
			return in.readLine();
		} catch (Exception e) {
			return reply(4, message("9002", "Server " + server + " at " + address + ":" + port + " cannot be reached: " + e));
		}
	}

	/** Between stand-ins every certificate is taken. */
	private static SSLContext readAll() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	@SuppressWarnings("unchecked")
	private static String message(String number, String text) {
		JSONObject msg = new JSONObject();
		msg.put("n", number);
		msg.put("msg", text);
		return msg.toString();
	}

	@SuppressWarnings("unchecked")
	private static String reply(int rc, String result) {
		JSONObject reply = new JSONObject();
		JSONArray results = new JSONArray();
		if (result != null) {
			results.add(result);
		}
		reply.put("rc", rc);
		reply.put("results", results);
		return reply.toString();
	}
}
