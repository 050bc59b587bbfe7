/*
 * Stand-in for the storage control agent (OSSM) that the application talks to over REST (not
 * served). HTTPS with its own key pair (agent.p12 beside the seed, password standin); its state
 * is seeded from a JSON file and kept in memory, and creating and deleting change it. It serves
 * under /api/v1beta/ the endpoints and methods that OSSMCmdsProcessor calls: auth, registration
 * keys, proxy, status, pools and their directories, snapshots, volumes, their snapshots and paths.
 * An unknown id answers 404; bad basic credentials or an unknown bearer token answer 401. Its JSON
 * is written with a space after each colon and comma, ids as numbers and first in their object.
 * Arguments: port seed-file.
 */
package standin;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class ControlAgent {
	private static final String PREFIX = "/api/v1beta/";
	private final JSONObject state;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final HttpsServer server;
	private long nextId = 1000;
	/** The requests received, as method and URI. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static ControlAgent start(int port, String seedFile) throws Exception {
		return new ControlAgent(port, seedFile);
	}

	private ControlAgent(int port, String seedFile) throws Exception {
		state = JSONObject.parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Paths.get(seedFile).resolveSibling("agent.p12").toFile())) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Control agent serves port " + port);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String uri = exchange.getRequestURI().toString();
		requests.add(method + " " + uri);
		System.out.println("agent: " + method + " " + uri);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object[] answer;
		synchronized (this) {
			try {
				answer = answer(method, exchange.getRequestURI().getRawPath(), exchange, body);
			} catch (Exception e) {
				answer = new Object[] { 400, error(e.toString()) };
			}
		}
		byte[] bytes = write(answer[1]).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object[] answer(String method, String path, HttpExchange exchange, String body) throws IOException {
		String[] p = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[] { "" };
		String route = method + " " + String.join("/", p).replaceAll("(pool|snapshot|volume|key)/[^/]+", "$1/{id}");
		String id = p.length > 1 ? URLDecoder.decode(p[p.length > 3 ? 3 : 1], StandardCharsets.UTF_8) : null;
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (route.equals("GET proxy")) {
			String apiKey = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
			return apiKey == null ? ok(401, error("unknown token")) : ok(200, orEmpty(map("proxies").get(apiKey)));
		}
		if (!basicAuthorized(authorization)) {
			return ok(401, error("bad credentials"));
		}
		JSONObject payload = body.isBlank() ? new JSONObject() : JSONObject.parse(body);
		switch (route) {
		case "POST auth":
			JSONObject apiKey = (JSONObject) map("api_keys").get(exchange.getRequestHeaders().getFirst("X-As-User"));
			if (apiKey == null || !"0001-01-01T00:00:00Z".equals(apiKey.get("revoked"))) {
				return ok(401, error("unknown or revoked API key"));
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, (String) apiKey.get("key"));
			return ok(200, object("token_string", token));
		case "GET internal/registration/key":
			return ok(200, object("registration_keys", map("registration_keys"), "api_keys", map("api_keys")));
		case "POST internal/registration/key":
			String key = "REG-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			map("registration_keys").put(key, Instant.now().toString());
			return ok(200, object("key", key, "created", map("registration_keys").get(key)));
		case "DELETE internal/registration/key/{id}":
			boolean deleted = map("registration_keys").remove(id) != null | map("api_keys").remove(id) != null;
			return deleted ? ok(200, new JSONObject()) : notFound(id);
		case "GET status":
			return ok(200, map("status"));
		case "GET pool":
		case "GET snapshot":
		case "GET volume":
			return ok(200, list(p[0] + "s"));
		case "POST pool/{id}":
			if (find("pools", "pool_id", id) == null) {
				list("pools").add(object("pool_id", Long.valueOf(id), "name", "pool" + id));
			}
			return ok(200, find("pools", "pool_id", id));
		case "DELETE pool/{id}":
			return list("pools").remove(find("pools", "pool_id", id)) ? ok(200, new JSONObject()) : notFound(id);
		case "GET pool/{id}/stgdir":
			return find("pools", "pool_id", id) == null ? notFound(id) : ok(200, orEmpty(map("pool_dirs").get(id)));
		case "GET snapshot/{id}":
			return find("snapshots", "id", id) == null ? notFound(id) : ok(200, find("snapshots", "id", id));
		case "POST volume":
			return createVolume(payload);
		case "POST volume/{id}/snapshot":
			if (find("volumes", "id", id) == null) {
				return notFound(id);
			}
			JSONObject snapshot = object("id", ++nextId, "name", payload.get("snapshot_name"), "volume_id", Long.valueOf(id));
			list("snapshots").add(snapshot);
			return ok(200, snapshot);
		case "GET volume/{id}/path":
			return find("volumes", "id", id) == null ? notFound(id) : ok(200, orEmpty(map("paths").get(id)));
		default:
			return notFound(path);
		}
	}

	/** A new volume in a pool, or a clone of a snapshot; its path is /mnt/ossm/<name>. */
	private Object[] createVolume(JSONObject payload) {
		boolean clone = payload.get("snapshot_id") != null;
		String source = String.valueOf(clone ? payload.get("snapshot_id") : payload.get("pool_id"));
		if (find(clone ? "snapshots" : "pools", clone ? "id" : "pool_id", source) == null) {
			return notFound(source);
		}
		JSONObject volume = object("id", ++nextId, "name", payload.get("name"), "volume_type", payload.get("volume_type"), "is_clone", clone);
		volume.put(clone ? "snapshot_id" : "pool_id", Long.valueOf(source));
		list("volumes").add(volume);
		map("paths").put(String.valueOf(nextId), List.of(object("volume_id", nextId, "path", "/mnt/ossm/" + payload.get("name"))));
		return ok(200, volume);
	}

	private boolean basicAuthorized(String authorization) {
		if (!authorization.startsWith("Basic ")) {
			return false;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 && credentials[1].equals(map("users").get(credentials[0]));
	}

	private JSONObject find(String list, String idKey, String id) {
		for (Object item : list(list)) {
			if (String.valueOf(((JSONObject) item).get(idKey)).equals(id)) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	private JSONObject map(String name) {
		return (JSONObject) state.computeIfAbsent(name, k -> new JSONObject());
	}

	private JSONArray list(String name) {
		return (JSONArray) state.computeIfAbsent(name, k -> new JSONArray());
	}

	private static Object orEmpty(Object value) {
		return value == null ? new JSONArray() : value;
	}

	private static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static JSONObject error(String message) {
		return object("error", message);
	}

	private static Object[] ok(int code, Object json) {
		return new Object[] { code, json };
	}

	private static Object[] notFound(String id) {
		return ok(404, error("not found: " + id));
	}

	/** JSON with a space after each colon and comma; in an object the keys that end in id come first. */
	private static String write(Object value) {
		if (value instanceof Map) {
			List<Map.Entry<Object, Object>> entries = new ArrayList<>(((Map<Object, Object>) value).entrySet());
			entries.sort(Comparator.comparing((Map.Entry<Object, Object> e) -> !e.getKey().toString().endsWith("id"))
					.thenComparing(e -> e.getKey().toString()));
			return entries.stream().map(e -> write(e.getKey().toString()) + ": " + write(e.getValue()))
					.collect(Collectors.joining(", ", "{", "}"));
		} else if (value instanceof List) {
			return ((List<Object>) value).stream().map(ControlAgent::write).collect(Collectors.joining(", ", "[", "]"));
		} else if (value instanceof String) {
			return "\"" + org.json.simple.JSONValue.escape((String) value) + "\"";
		}
		return String.valueOf(value);
	}
}
