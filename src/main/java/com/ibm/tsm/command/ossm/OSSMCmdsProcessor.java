/*
 * Talks to a remote control agent over REST to manage storage pools, volumes, snapshots,
 * registration and API keys, proxies and status. Every call builds an HttpRequest and funnels it
 * through the six-argument runRequest, which picks bearer or basic auth, retries once on 401 and
 * maps 404 to a caller-supplied fallback JSON. API keys are traded for JWTs that are cached per
 * OSSMProperties, and key listings are cached in CacheManager.DEFAULT for 90 seconds with secrets
 * stripped. getOssms fans status checks out over a shared daemon thread pool and turns each
 * outcome into a numeric status row.
 */
package com.ibm.tsm.command.ossm;

import static com.ibm.tsm.rest.client.RestClient.HTTP_METHOD.DELETE;
import static com.ibm.tsm.rest.client.RestClient.HTTP_METHOD.GET;
import static com.ibm.tsm.rest.client.RestClient.HTTP_METHOD.POST;

import com.ibm.evo.json.JSONString;
import com.ibm.evo.rpc.RPCException;
import com.ibm.evo.util.DaemonThreadFactory;
import com.ibm.evo.util.UserSession;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.command.facade.BaseCmdsProcessor;
import com.ibm.tsm.command.selects.TsmSelectFactory;
import com.ibm.tsm.command.servers.ConfigServerCmds;
import com.ibm.tsm.gui.cache.CacheManager;
import com.ibm.tsm.gui.cache.CacheTimeSpan;
import com.ibm.tsm.gui.cache.ICache;
import com.ibm.tsm.gui.rpc.handlers.HeartbeatRPC;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;
import com.ibm.tsm.rest.client.CommunicationException;
import com.ibm.tsm.rest.client.HttpRequest;
import com.ibm.tsm.rest.client.HttpResponse;
import com.ibm.tsm.rest.client.RestClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * All members are static, so the executor, the pattern and the caches are shared by every caller
 * in the process.
 */
public class OSSMCmdsProcessor extends BaseCmdsProcessor{
	
	protected static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_FACADE);

	/**
	 * Cached pool of daemon threads used only by getOssms, so its idle workers do not keep the JVM
	 * running.
	 */
	private static ExecutorService asyncRequestProcessor = Executors.newCachedThreadPool(new DaemonThreadFactory("OSSMCmdsProcessor - Async Request Handler"));
	
	/**
	 * Session attribute name that getGatewayToken reads a token from.
	 */
	private static String OSSM_TOKEN = "ossmToken";
	/**
	 * Endpoints with this prefix are resolved against getURL(ossm); the unprefixed ones below are
	 * relative and are paired with BASE_URL as the request base instead.
	 */
	private static String BASE_URL = "api/v1beta/";
	
	private static final String API_KEY_HEADER = "x-api-key";
	private static final String AS_USER_HEADER = "X-As-User";

	private static final Pattern versionPattern = Pattern.compile("((\\d+\\.){3}\\d+)");
	
	private static final String AUTH_ENDPOINT = BASE_URL + "auth";
	/**
	 * The {keyId} placeholder is filled by addPathParam after URL encoding in deleteOssmKey.
	 */
	private static final String KEY_ENDPOINT = BASE_URL + "internal/registration/key/{keyId}";
	private static final String KEYS_ENDPOINT = BASE_URL + "internal/registration/key";
	private static final String PROXIES_ENDPOINT = BASE_URL + "proxy";
	private static final String POOLS_ENDPOINT = "pool";
	private static final String POOL_ENDPOINT = "pool/{poolId}";
	private static final String POOL_DIRS_ENDPOINT = "pool/{poolId}/stgdir";
	private static final String SNAPSHOTS_ENDPOINT = "snapshot";
	private static final String SNAPSHOT_ENDPOINT = "snapshot/{snapshotId}";
	private static final String STATUS_ENDPOINT = BASE_URL + "status";
	private static final String VOLUMES_ENDPOINT = "volume";
	private static final String VOLUME_SNAPSHOT_ENDPOINT = "volume/{volId}/snapshot";
	private static final String VOLUME_PATH_ENDPOINT = "volume/{volId}/path";

	/**
	 * Fallback bodies that runRequest returns when the agent answers 404, so list and object
	 * callers can still parse a result.
	 */
	private static final String EMPTY_ARRAY = "[]";
	private static final String EMPTY_OBJECT = "{}";

		
	/**
	 * Volumes
	 * Paths
	 */
	
	public static JSONString getPathsBySnapshot(String snapshotId){
		/* 
		 * find if there exists a Volume created from this snapshot. 
		 * if yes use it 
		 * otherwise create one 
		 */
		Optional<JSONObject> snapshotClone = getSnapshotClones().stream().filter(clone -> {
			// A clone without snapshot_id becomes "" and never matches, so only a real link to
			// this snapshot is reused.
			String cloneId = Optional.ofNullable(clone.get("snapshot_id")).orElse("").toString();
			return cloneId.equals(snapshotId);
		}).findFirst();
		if (snapshotClone.isPresent()) {
			// Reuses the first matching clone; with several clones of one snapshot, only the first
			// in the volume listing is used.
			String volId = Optional.ofNullable(snapshotClone.get().get("id")).orElse("").toString();
			return getPaths(volId);
		} else {
			// For snapshotId "42" the new clone volume is named "snapshot_clone-42".
			String name = "snapshot_clone-"+snapshotId;
			String cloneResult = createSnapshotClone(name, snapshotId).toString();
			try {
				// The create response is parsed only to read the new volume's id, which is then
				// used to look up its paths.
				JSONObject clone = JSONObject.parse(cloneResult);
				String volId = Optional.ofNullable(clone.get("id")).orElse("").toString();
				return getPaths(volId);
			} catch (IOException e) {
				logger.logException(e, "Unable to parse result JSON " + cloneResult);
				throw new RPCException(e);
			}
		}
	}
	
	/**
	 * Builds a GET on volume/{volId}/path and asks for an empty array when the volume has no paths
	 * (404).
	 */
	public static JSONString getPaths(String volId) {
		HttpRequest request = new HttpRequest(BASE_URL, GET, VOLUME_PATH_ENDPOINT );
		request.addPathParam("volId",volId);
		String response = runRequest(request,EMPTY_ARRAY);
		return new JSONString(response);
	}
	
	/**
	 * A missing snapshot falls back to an empty object rather than an error.
	 */
	public static JSONString getSnapshot(String snapshotId) {
		HttpRequest request = new HttpRequest(BASE_URL, GET, SNAPSHOT_ENDPOINT);
		request.addPathParam("snapshotId", snapshotId);
		String response = runRequest(request,EMPTY_OBJECT);
		return new JSONString(response);
	}
	
	/**
	 * Without a fallback argument, a 404 yields "" from runRequest.
	 */
	public static JSONString createSnapshot(String volId) {
		HttpRequest request = new HttpRequest(BASE_URL, POST, VOLUME_SNAPSHOT_ENDPOINT );
		request.addPathParam("volId",volId);	
		// Name is epoch milliseconds plus the volume id, e.g. "<millis>-5" for volId "5", so
		// repeated calls get distinct names.
		request.addPayloadParam("snapshot_name", new Date().getTime() + "-" + volId);
		logger.logInfo(request.toString());
		String response = runRequest(request);
		return new JSONString(response);
	}
	
	public static JSONString createSnapshotClone(String name, String snapshotId) {
		HttpRequest request = new HttpRequest(BASE_URL, POST, VOLUMES_ENDPOINT );
		request.addPayloadParam("name", name);	
		request.addPayloadParam("volume_type", "filesystem");
		// snapshotId must be a decimal integer; anything else throws NumberFormatException before
		// a request is sent.
		request.addPayloadParam("snapshot_id", new BigInteger(snapshotId));
		String response = runRequest(request);
		return new JSONString(response);	
	}
	
	/**
	 * Fetches every volume and keeps only those whose is_clone flag is true; a missing flag counts
	 * as false.
	 */
	public static List<JSONObject> getSnapshotClones(){
		String volumes = getVolumes().toString();
		List<JSONObject> allVols;
		try {
			allVols = JSONArray.parse(volumes);			
		} catch (IOException e) {
			logger.logException(e, "Unable to parse result JSON " + volumes);
			throw new RPCException(e);
		}
		List<JSONObject> clones = allVols.stream().filter(volume -> {
			// The cast requires is_clone to be a JSON boolean; a different type throws
			// ClassCastException inside the stream.
			return Optional.ofNullable((Boolean)volume.get("is_clone")).orElse(false);
		}).collect(Collectors.toList());
		return clones;
	}
	
	public static JSONString getVolumes() {
		HttpRequest request = new HttpRequest(BASE_URL, GET, VOLUMES_ENDPOINT);
		String response = runRequest(request, EMPTY_ARRAY);
		return new JSONString(response);
	}
	
	public static JSONString createVolume(String name,String poolId) {
		HttpRequest request = new HttpRequest(BASE_URL, POST, VOLUMES_ENDPOINT);
		request.addPayloadParam("name", name);
		request.addPayloadParam("volume_type", "filesystem");
		// poolId must parse as an integer, so it is sent as a JSON number, not a string.
		request.addPayloadParam("pool_id", new BigInteger(poolId));
		String response = runRequest(request);
		return new JSONString(response);
	}
	
	/**
	 * Creates the volume in the first pool that has a node credential (see getOSSMPools); which
	 * pool is first follows the agent's listing order.
	 */
	public static JSONString createTPVolume(String name) {
		Optional<JSONObject> pool = getOSSMPools().stream().findFirst();
		if(pool.isPresent()) {
			// toString on a missing pool_id would throw a NullPointerException, so pools from
			// getOSSMPools are assumed to carry one.
			String poolId = pool.get().get("pool_id").toString();
			return createVolume(name,poolId);
		} else {
			throw new RPCException("no pools found");
		}
	}
	
	public static JSONString getSnapshots() {
		HttpRequest request = new HttpRequest(BASE_URL, GET, SNAPSHOTS_ENDPOINT);
		String response = runRequest(request, EMPTY_ARRAY);
		return new JSONString(response);
	}
		
	public static Boolean removePool(String poolId, String hardreset) {
		// Only "yes" or "y" in any case pass through unchanged, e.g. "Y" stays "Y"; null, "true"
		// or anything else becomes "no".
		hardreset = "yes".equalsIgnoreCase(hardreset) || "y".equalsIgnoreCase(hardreset) ? hardreset : "no";
		HttpRequest request = new HttpRequest(BASE_URL, DELETE, POOL_ENDPOINT);
		request.addPathParam("poolId",poolId);
		request.addQueryParam("hardreset", hardreset);
		runRequest(request);
		// Returns true whenever runRequest returns, which includes a 404 that it turns into "".
		return true;
	}
	
	public static Boolean addPool(String poolId) {
		HttpRequest request = new HttpRequest(BASE_URL, POST, POOL_ENDPOINT);
		request.addPathParam("poolId",poolId);		
		runRequest(request);
		return true;
	}
	
	/**
	 * Issues one directory request per pool and stores the parsed list under "dirs" on each pool
	 * object, changing the objects returned by getOSSMPools.
	 */
	public static List<JSONObject> getOSSMPoolInfo() {		
		List<JSONObject> pools = getOSSMPools();
		for(JSONObject pool: pools) {
			// A missing pool_id becomes "", which is substituted into pool/{poolId}/stgdir as is.
			String poolId = Optional.ofNullable(pool.get("pool_id")).orElse("").toString();			
			JSONString dirs = getStoragePoolDirectories(poolId);
			List<JSONObject> parsed;
			try {
				parsed = JSONArray.parse(dirs.toString());
			} catch (IOException e) {
				logger.logException(e, "Unable to parse result JSON " + pools);
				throw new RPCException(e);
			}
			pool.put("dirs", parsed);
		}
		return pools;
	}
	
	public static JSONString getStoragePoolDirectories(String poolId) {
		HttpRequest request = new HttpRequest(BASE_URL, GET, POOL_DIRS_ENDPOINT);
		request.addPathParam("poolId",poolId);		
		String response = runRequest(request, EMPTY_ARRAY);
		return new JSONString(response);
	}
	
	/**
	 * Keeps only pools whose node_credential.sp_pool_node is a non-empty string; pools without
	 * node_credential are dropped.
	 */
	public static List<JSONObject> getOSSMPools() {
		JSONString pools = getStoragePools();
		List<JSONObject> parsed;
		try {
			parsed = JSONArray.parse(pools.toString());
		} catch (IOException e) {
			logger.logException(e, "Unable to parse result JSON " + pools);
			throw new RPCException(e);
		}
		List<JSONObject> gatewayPools = parsed.stream().filter(pool -> {
			// orElseGet builds the empty object only when node_credential is absent.
			JSONObject node = Optional.ofNullable((JSONObject)pool.get("node_credential")).orElseGet(()->{return new JSONObject();});
			String nodeName = Optional.ofNullable(node.get("sp_pool_node")).orElse("").toString();
			return !nodeName.isEmpty();
		}).collect(Collectors.toList());

		return gatewayPools;
	}
	
	public static JSONString getStoragePools() {
		HttpRequest request = new HttpRequest(BASE_URL, GET, POOLS_ENDPOINT);
		String response = runRequest(request, EMPTY_ARRAY);
		return new JSONString(response);
	}

	/**
	 * Invoke Control Agent endpoints
	 * @throws CommunicationException 
	 */
	
	private static String getGatewayToken() throws CommunicationException{
		// Reads the token cached in the user session; null and "" both count as missing.
		String token = Optional.ofNullable(UserSession.getInstance().attr(OSSM_TOKEN)).orElse("").toString();
		
		if(token.isEmpty()) {
			// no token in the session, authenticate
			token = authenticate(null, "");
		} 
		return token;
	}
	
	/**
	 * Sends the API key in the X-As-User header and authenticates with the OSSM's basic
	 * credentials via the no-retry overload, returning the token_string field.
	 */
	private static String authenticate(OSSMProperties ossm, String apiKey) {
		HttpRequest request = new HttpRequest(getURL(ossm), POST, AUTH_ENDPOINT);	
		request.addHeaderParam(AS_USER_HEADER, apiKey);
		String result = runRequest(request, ossm);
		JSONObject json;
		try {
			json = JSONObject.parse(result);
		} catch (IOException e) {
			logger.logException(e, "Unable to parse result JSON");
			throw new RPCException(e);
		}
		// token_string must be present; toString on its absence throws a NullPointerException.
		return json.get("token_string").toString();
	}
	
	private static String getURL(OSSMProperties ossm) {
		return "https://"+ossm.getHost()+":"+ossm.getPort();
	}
	
	private static String runRequest(HttpRequest request) {
		return runRequest(request, "");
	}
	
	private static String runRequest(HttpRequest request, String defaultIfNoneFound) {
		String hub = getFirstObjectFromItemsArray(TsmSelectFactory.getSelectCommand("GetServerStatus")).get("SERVER_NAME").toString();
		OSSMProperties ossm = OSSMProperties.getOssmInstance("ossm-" + hub.toLowerCase());
		request.resolveBase(getURL(ossm));
		return runRequest(request, ossm, Optional.empty(), Optional.of(defaultIfNoneFound), false, false);
	}
	
	/**
	 * Basic auth, no retry, logging on; a 404 yields "".
	 */
	private static String runRequest(HttpRequest request, OSSMProperties ossm) {	
		return runRequest(request, ossm, Optional.empty(), Optional.empty(), false, false);
	}
	
	/**
	 * Basic auth, no retry, with the given fallback returned on 404.
	 */
	private static String runRequest(HttpRequest request, OSSMProperties ossm, Optional<String> defaultIfNoneFound) {
		return runRequest(request, ossm, Optional.empty(), defaultIfNoneFound, false, false);
	}
	
	/**
	 * Uses a JWT from the API key and allows one retry on 401.
	 */
	private static String runRequest(HttpRequest request, OSSMProperties ossm, String apiKey) {
		return runRequest(request, ossm, Optional.of(apiKey), Optional.empty(), true, false);
	}
	
	private static String runRequest(HttpRequest request, OSSMProperties ossm, String apiKey, String defaultIfNoneFound) {
		return runRequest(request, ossm, Optional.of(apiKey), Optional.of(defaultIfNoneFound), true, false);
	}
	
	/**
	 * Core sender: bearer JWT when apiKey is present, otherwise the OSSM basic credentials; the
	 * response is logged, passed through fixJson and returned. A 401 with retry set drops the
	 * cached JWT and repeats once with retry off, so at most two sends happen. A 404, including a
	 * literal "null" body, returns the fallback or "". Any other CommunicationException is logged
	 * unless nolog is set and rethrown wrapped in OSSMException.
	 */
	private static String runRequest(HttpRequest request, OSSMProperties ossm, Optional<String> apiKey, Optional<String> defaultIfNoneFound, Boolean retry, Boolean nolog) {
		
		try {	
			if(apiKey.isPresent()) {
				// Fetches or creates the JWT for this key through getJwt, which caches it on the
				// OSSMProperties.
				String jwtToken = getJwt(ossm,apiKey.get());
				request.addBearerAuthHeader(jwtToken);
			} else {		
				request.addBasicAuthHeader(ossm.getOSSMCreds());
			}

			HttpResponse result = RestClient.sendHttpRequest(request);

			// mask responses of the auth and key endpoints in the log
			if(request.getUrlPattern().endsWith(AUTH_ENDPOINT)||request.getUrlPattern().endsWith(KEYS_ENDPOINT)) {
				logger.logInfo("Control Agent response -> " + "********");	
			} else {
				logger.logInfo("Control Agent response -> " + result.getResult());
			}
			// A literal "null" body is raised as a 404 so it follows the same fallback path as a
			// missing resource.
			if("null".equalsIgnoreCase(result.getResult())) {
				throw new CommunicationException(CommunicationException.COMMUNICATION_ERROR_TYPE.INVALID_RESPONSE,"null response from control agent", Response.Status.NOT_FOUND.getStatusCode());
			}
			
			return fixJson(result.getResult());
			
		} catch (CommunicationException e) {
			
	        if(e.getHttpReturnCode() == Response.Status.UNAUTHORIZED.getStatusCode() && retry) {
	        	logger.logInfo("Invalid session, attempting to reestablish session with control agent");
	        	// Removing the cached JWT forces getJwt to authenticate again on the retried call.
	        	ossm.getJwts().remove(apiKey.orElse(""));
	        	// The retry passes retry=false, so a second 401 falls through to the OSSMException
	        	// branch instead of looping.
	        	return runRequest(request, ossm, apiKey, defaultIfNoneFound, false, false);
	        } else if(e.getHttpReturnCode() == Response.Status.NOT_FOUND.getStatusCode()){
	        	return defaultIfNoneFound.orElse("");
	        } else {
	        	if(!nolog) {
	        		logger.logException(e);
	        	}
	        	throw new OSSMException(e);
	        }
		}
	}

	/**
	 * Get the configured OSSM server certificate
	 * @param server
	 * @param port
	 * @return
	 */
	
	public static JSONObject retrieveOSSMCertificate(String server, Integer port) {
		// Looks up the named server's status row and uses its SERVER_HLA as the host; the port is
		// taken from the caller unchanged.
		JSONObject serverObj = getFirstObjectFromItemsArray(server,TsmSelectFactory.getSelectCommand("GetServerStatus"));
		String host = Optional.ofNullable(serverObj.get("SERVER_HLA")).orElse("").toString();
		// A missing SERVER_HLA leaves host as "", which is passed to retrieveCertificate as is.
		X509Certificate cert = RestClient.retrieveCertificate(host, port);
		JSONObject certJson = ConfigServerCmds.formatCertificateObject(cert);
		// The host is added so the caller knows which address the certificate came from.
		certJson.put("host", host);
		return certJson;
	}

	/**
	 * Obtain the path of the OSSM instance user
	 * @return
	 */
	public static String getOSSMInstanceUserPath() {
		// Reads the instance path stored in the server's scratchpad table under the
		// ossm_info/config/instance_path keys.
		String cmd = "select data from scratchpad where MAJOR='ossm_info' and MINOR='config' and SUBJECT='instance_path'";

		JSONObject result = BaseCmdsProcessor.getFirstObjectFromItemsArray(cmd);
		String path = Optional.ofNullable(result.get("DATA")).orElse("").toString();
		logger.logInfo("Path found in scratchpad->"+path);
		// An empty or absent DATA column is an error here, unlike getOSSMBinaryPath which returns
		// "".
		if(path.isEmpty()) {
			throw new OSSMException("No instance path found in scratchpad");
		}
		return path;
	}

	/**
	 * Read the OSSM config file for Ctrl Agent path
	 * @return
	 */
	public static String getOSSMBinaryPath() {
		// Missing mount_agent or agent_path entries yield "" instead of an exception.
		JSONObject configFile = OSSMAPIKey.readCAConfigFile(); 
		logger.logInfo("config file->"+configFile);
		JSONObject mountObject = Optional.ofNullable((JSONObject)configFile.get("mount_agent")).orElse(new JSONObject());
		logger.logInfo("mount object->"+mountObject);
		String path = Optional.ofNullable(mountObject.get("agent_path")).orElse("").toString();
		logger.logInfo("Binary path->"+path);
		return path;
	}

	/**
	 * This function quotes the id values within a json string that do not yet have quotes
	 * @param json
	 * @return
	 */
	private static String fixJson(String json) {
		
		// bail out if empty
		if(json == null || json.isEmpty() || json.equalsIgnoreCase("null")) {
			// Null, empty and the literal "null" are returned unchanged.
			return json;
		}
		
		// Works on space-separated tokens: for {"id": 12, "name": "x"} the token after "{\"id\":"
		// is "12,", which becomes "\"12\","; the result is {"id": "12", "name": "x"}. Any key
		// ending in id, such as pool_id, gets the same treatment.
		String[] split = json.split(" ");
		int i = 0;
		for(String part: split) {
			if(part != null && !part.isEmpty()) {
				// Only a key token followed by a space is seen, so compact JSON such as {"id":12}
				// passes through unchanged.
				if(part.endsWith("id\":")) {
					// the next part holds the value
					String id = split[i+1];
					// Values already starting with a quote are left alone, so running the method
					// twice changes nothing more.
					if(!id.startsWith("\"")) {
						if(id.endsWith(",")) {
							String[] idSplit = id.split(",");
							id = idSplit[0];
							split[i+1] = "\""+id+"\",";
						} else if(id.endsWith("}")) {
							String[] idSplit = id.split("}");
							id=idSplit[0];
							split[i+1] = "\""+id+"\"}";
						} else {
							split[i+1] = "\""+id+"\"";	
						}
					}
				}
			}
			// i tracks the position of part in split so the following token can be rewritten in
			// place.
			i++;
		}
		
		// Joining with single spaces rebuilds the original spacing, since split kept empty tokens
		// between repeated spaces.
		return String.join(" ", split);
		
	}
	
	/**
	 * Remove OSSM instance property file for the provided ossm server id
	 * @param ossmId
	 * @return
	 */
	public static Boolean removeOssm(String ossmId) {
		// Deletes the stored properties, clears the cached session entry and asks for the OSSM
		// table to refresh so the removal shows at once.
		OSSMProperties ossm = OSSMProperties.getOssmInstance(ossmId);
		ossm.deletePropertyFile();
		
		// clear the session attribute for this OSSM
		UserSession session = UserSession.getInstance();
		session.attr("OSSM_"+ossmId, null);

		// trigger a reload of the OSSM table
		HeartbeatRPC.ossmTableRefresh(true);
		
		return true;
	}
	
	/**
	 * Obtain all registration and api keys from the control agent for the given OSSM property id	
	 * @param ossmId
	 * @return
	 */
	public static JSONArray getOssmKeys(String ossmId) {
		// Lists registration keys and API keys as one array of table rows, registration rows
		// first.
		OSSMProperties ossm = OSSMProperties.getOssmInstance(ossmId);
		
		// these will be refreshed with new keys from control agent
		JSONObject keys = getKeys(ossm, false);
		
		JSONObject registrationKeys = Optional.ofNullable((JSONObject)keys.get("registration_keys")).orElse(new JSONObject());
		JSONObject apiKeys = Optional.ofNullable((JSONObject)keys.get("api_keys")).orElse(new JSONObject());
		
		// Each call starts its own counter, so ids run "1registration", "2registration" and then
		// restart at "1api".
		BiFunction<String, JSONObject, JSONArray> getRows  = (type,keysObj) ->{
			JSONArray rows = new JSONArray();
			int i=0;	
			try {
				if("api".equals(type)) {
					for(Object key: keysObj.values()) {
						JSONObject row = new JSONObject();
						// Pre-increment makes the first id "1api", not "0api".
						row.put("id", ++i+type);
						String hostKey = Optional.ofNullable(((JSONObject)key).get("hostname")).orElse("").toString();
						row.put("sppHost", hostKey);
						row.put("created", ((JSONObject)key).get("created"));
						row.put("type", type);
						row.put("key", ((JSONObject)key).get("key"));
						// Status is 0 when revoked equals the zero timestamp sentinel, i.e. never
						// revoked, and 1 otherwise.
						int statusKey = "0001-01-01T00:00:00Z".equals(((JSONObject)key).get("revoked")) ? 0 : 1;
						row.put("status", statusKey);
						rows.add(row);
					}	
				} else {
					// Registration keys are a map of key to creation time, so the key name and its
					// value fill key and created directly.
					for(Object key: keysObj.keySet()) {
						JSONObject row = new JSONObject();
						row.put("id", ++i+type);
						row.put("sppHost", "");
						row.put("created", keysObj.get(key));
						row.put("type", type);
						row.put("key", key);
						// Registration keys always carry status -7, distinct from the 0 and 1 used
						// for API keys.
						row.put("status", -7);
						rows.add(row);
					}
				}
			} catch (Exception e) {
				logger.logException(e );
			}
			return rows;	
		};
		
		JSONArray result = new JSONArray();
		result.addAll(getRows.apply("registration",registrationKeys));
		result.addAll(getRows.apply("api",apiKeys));
		return result;
	}
	
	/**
	 * Obtain available servers for ossm
	 * @return
	 */
	public static JSONArray getOssms() {
		// Builds one status task per server that has a SERVER_HLA address and runs them all in
		// parallel.
		JSONArray servers = getFirstItemsArray(TsmSelectFactory.getSelectCommand("available_server_names"));
		List<Callable<JSONObject>> callables = new ArrayList<>();
		for(Object serverObj: servers) {
			String serverName = Optional.ofNullable(((JSONObject)serverObj).get("NAME")).orElse("").toString();
			JSONObject serverInfo = getFirstObjectFromItemsArray(serverName, TsmSelectFactory.getSelectCommand("GetServerStatus"));
			String address = Optional.ofNullable(serverInfo.get("SERVER_HLA")).orElse("").toString();
			if(!address.isEmpty()) {
				// id is the server name prefixed with ossm-
				OSSMProperties ossm = OSSMProperties.getOssmInstance("ossm-"+serverName.toLowerCase(), false);
				// A random UUID marks servers with no stored monitor user; it fills user and
				// password so a login is attempted, and is later compared to tell unmonitored
				// servers from monitored ones.
				String bogus = UUID.randomUUID().toString();
				if(ossm.getMonitorUser() == null) {
					ossm.setMonitorUser(bogus);
					ossm.setMonitorPw(bogus);
					ossm.setPort("3337");
				}
				ossm.setHost(address);				
				// Row status: 0 reached the agent, 1 rejected with generated credentials, 2
				// rejected with stored credentials, 3 unreachable with stored credentials.
				Callable<JSONObject> retrieveStatus = () -> {	
					JSONObject row = new JSONObject();
					
					row.put("id", ossm.getId());
					row.put("host", ossm.getHost());
					row.put("port", ossm.getPort());
					
					try {	
						// getStatus turns off logging so an expected failure on an unmonitored
						// server does not fill the log; the outcome is classified below instead.
						String statusResponse = getStatus(ossm);
						JSONObject keys = getKeys(ossm, true);
						JSONObject json = JSONObject.parse(statusResponse);
						OSSMStatus status = new OSSMStatus(json, keys);
						row.put("status", 0);
						row.put("numProxies", status.getNumProxies());
						row.put("SERVER", status.getSpServerName());
						
						JSONArray hostNames = new JSONArray();
						
						// add a additional attribute for the storage protect servers associated with this storage server
						Set<String> sppIdentifiers = status.getSppIdentifiers();
						// Only hosts whose API key is not in the revoked set are listed.
						for(String sppIdentifier: sppIdentifiers) {
							String sppApiKey = status.getApiKey(sppIdentifier);
							Set<String> revokedKeys = status.getRevokedKeys();
							if(!revokedKeys.contains(sppApiKey)) {
								hostNames.add(getSppHostName(ossm, sppApiKey));		
							}
						}
						
						row.put("sppHosts",hostNames );						
					} catch(OSSMException oe) {
						// Only failures caused by CommunicationException fill the row; other
						// OSSMExceptions leave it with just id, host and port.
						if(oe.getCause() instanceof CommunicationException) {
							row.put("numProxies", "");
							row.put("SERVER", serverName);
							row.put("sppHosts", "");
							
							CommunicationException ce = (CommunicationException)oe.getCause();
							if(ce.getHttpReturnCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
								if(bogus.equals(ossm.getMonitorUser())) {
									row.put("status", 1);
									logger.logInfo("Unmonitored OSSM " + ossm.getId());
								} else {
									row.put("status", 2);
									logger.logInfo("Invalid credentials for monitored OSSM " + ossm.getId());									
								}

							} else {
								// if generated id, then this is not a monitored ossm
								if(bogus.equals(ossm.getMonitorUser())) {
									// An unreachable server with generated credentials is cleared
									// to an empty row, which the collection loop drops.
									row.clear();		
								} else {
									row.put("status", 3);
									logger.logInfo("Offline OSSM " + ossm.getId());									

								}
							}
						}
					} catch (Exception e) {						
						// Unexpected failures still return the partly filled row so the table
						// shows the server.
						logger.logException(e,"Unexpected exception retrieving status for OSSM " + ossm.getId());
					}
										
					return row;
				};
				
				callables.add(retrieveStatus);
			} else {
				logger.logInfo("No url found for server " + serverName);
			}
		}
		
		JSONArray result = new JSONArray();

		try {
			// invokeAll blocks until every task finishes, and the futures come back in the order
			// the tasks were added.
			List<Future<JSONObject>> futures = asyncRequestProcessor.invokeAll(callables);
			for(Future<JSONObject> future: futures) {
				// A task that threw makes get raise ExecutionException, which ends the loop and
				// returns only the rows collected so far.
				JSONObject row = future.get();
				if(!row.isEmpty()) {
					result.add(row);
				}
			}
		} catch (InterruptedException e1) {
			logger.logException(e1);
		} catch (ExecutionException e) {
			logger.logInfo("Execution exception retrieving OSSMs");
		}
		
		return result;
	}
	
	/**
	 * Obtain all the registered proxies for the ossm associated with the given ossmId
	 * @param ossmId
	 * @return
	 */
	public static JSONArray getOssmProxies(String ossmId){
		// Collects proxies from every unrevoked API key, asking the agent with each key's JWT, and
		// tags each proxy with the key's host name.
		OSSMProperties ossm = OSSMProperties.getOssmInstance(ossmId);
		// Uses the cached key listing when present, so newly created keys may take up to 90
		// seconds to appear.
		JSONObject keys = getKeys(ossm, true);
		JSONObject apiKeys = Optional.ofNullable((JSONObject)keys.get("api_keys")).orElse(new JSONObject());
		JSONArray result = new JSONArray(); 
		for(Object keyProps: apiKeys.values()) {
			JSONObject apiKey = (JSONObject)keyProps;
			
			String hostName = Optional.ofNullable(apiKey.get("hostname")).orElse("").toString();
			String key = Optional.ofNullable(apiKey.get("key")).orElse("").toString();
			String revoked = Optional.ofNullable(apiKey.get("revoked")).orElse("").toString();
			
			// skip revoked keys
			if(!"0001-01-01T00:00:00Z".equals(revoked)) {
				continue;
			}
			
			// use the key to obtain all the proxies for this ossm key off the remote ctrl agent
			String response = getProxies(ossm, key);
			List<JSONObject> proxies;
			try {
				// getProxies falls back to an empty array on 404, so an unknown key adds no rows.
				proxies = JSONArray.parse(response);
			} catch (IOException e) {
				logger.logException(e,"Unable to parse ossm proxies result JSON");
				throw new RPCException(e);
			}
			
			// add the host name and a composite id to each proxy
			List<JSONObject> rows = proxies.stream().map(proxy->{				
				// mark offline proxies
				Long status = Optional.ofNullable((Long)proxy.get("status")).orElse(3L);
				if(status > 1) {
					proxy.put("offline_ma", "-7");
				}
				
				
				JSONObject node = Optional.ofNullable((JSONObject)proxy.get("node")).orElse(new JSONObject());
				String nodeName = Optional.ofNullable(node.get("sp_pool_node")).orElse("").toString();
				// The nested node object is flattened to its sp_pool_node name, "" when absent.
				proxy.put("node", nodeName);
				
				String lastSynced = Optional.ofNullable(proxy.get("last_sync_time")).orElse("").toString();
				// The zero timestamp means never synced and is shown as an empty string.
				if("0001-01-01T00:00:00Z".equalsIgnoreCase(lastSynced)) {
					proxy.put("last_sync_time","");
				}
				
				String name = Optional.ofNullable(proxy.get("name")).orElse("").toString();
				String id = Optional.ofNullable(proxy.get("id")).orElse("").toString(); 
						
				// A composite id such as "proxyA-7" keeps proxies from different keys apart in one
				// table.
				proxy.put("id", name + "-" + id );
				proxy.put("sppHost", hostName);
				
				String version = Optional.ofNullable(proxy.get("version")).orElse("").toString();
				Matcher m = versionPattern.matcher(version);
				if(m.find()) {
					// If the pattern finds no version, the raw string is kept unchanged.
					version = m.group(0);
				}
				proxy.put("VERSIONL2", "000,"+version);				
				return proxy;
				
			}).collect(Collectors.toList());
			
			result.addAll(rows);
		}
		
		return result;
	}
	
	/**
	 * Create a registration key for the OSSM associated with the given id
	 * @param ossmId
	 * @return
	 */
	public static JSONString createRegistrationKey(String ossmId) {
		OSSMProperties ossm = OSSMProperties.getOssmInstance(ossmId);
		// Creates a key via POST; a 404 yields "{}" and the keys table is asked to refresh.
		HttpRequest request = new HttpRequest(getURL(ossm), POST, KEYS_ENDPOINT);	
		request.addBasicAuthHeader(ossm.getOSSMCreds());
		String response = runRequest(request, ossm, Optional.of("{}"));
		// trigger a reload of the keys table
		HeartbeatRPC.ossmKeysTableRefresh(ossmId, true);
		return new JSONString(response) ;
	}
	
	/**
	 * Delete the specified key in the associated OSSM
	 * @param ossmId
	 * @param keyId
	 * @return
	 */
	public static Boolean deleteOssmKey(String ossmId, String keyId) {
		OSSMProperties ossm = OSSMProperties.getOssmInstance(ossmId);
		HttpRequest request = new HttpRequest(getURL(ossm), DELETE, KEY_ENDPOINT);
		request.addBasicAuthHeader(ossm.getOSSMCreds());
		try {
			// The key id is URL-encoded before substitution so characters such as "/" or "+"
			// cannot change the request path.
			request.addPathParam("keyId",URLEncoder.encode(keyId, StandardCharsets.UTF_8.toString()));
		} catch (UnsupportedEncodingException e) {
			logger.logException(e);
			throw new RPCException("Unable to encode key");
		}
		// A 404, e.g. a key already gone, returns "" and the method still reports true.
		runRequest(request, ossm, Optional.of(""));

		// trigger a reload of the keys table
		HeartbeatRPC.ossmKeysTableRefresh(ossmId, true);
		return true;
	}
	
	/**
	 * Obtain the status of the OSSM
	 * @param ossm
	 * @return
	 */
	public static String getStatus(OSSMProperties ossm) {
		HttpRequest request = new HttpRequest(getURL(ossm), GET, STATUS_ENDPOINT);
		request.addBasicAuthHeader(ossm.getOSSMCreds());
		// Bounds the wait with a 30000 timeout because getOssms runs one such check per server in
		// parallel.
		request.setTimeout(30000);
		// Basic auth, no retry, logging off, and "{}" on 404, so OSSMStatus always gets an object
		// to parse.
		return runRequest(request, ossm,  Optional.empty(),Optional.of(EMPTY_OBJECT),false, true);
	}

	/**
	 * Obtain the hostname associated with the given OSSM API
	 * @param ossm
	 * @param apiKey
	 * @return
	 */
	private static String getSppHostName(OSSMProperties ossm, String apiKey) {
		
		// Starts with an empty object so a failed lookup still yields "" rather than an exception.
		JSONObject keysJson = new JSONObject();
		try {
			// The cached listing has secrets removed, but hostname is kept and is all this method
			// needs.
			keysJson = getKeys(ossm, true);
		} catch(Exception e) {
			logger.logInfo("Unable to obtain hostname for OSSM " + ossm.getId());
		}
		
		JSONObject apiKeys = Optional.ofNullable((JSONObject)keysJson.get("api_keys")).orElse(new JSONObject());
		JSONObject keyProps = Optional.ofNullable((JSONObject)apiKeys.get(apiKey)).orElse(new JSONObject());
		return Optional.ofNullable(keyProps.get("hostname")).orElse("").toString();
	}
	
	/**
	 * Look up ossm keys from the cache. If missing or the cache is not used, fetch them from the control agent
	 * @param ossm
	 * @param useCache
	 * @return
	 */
	private static JSONObject getKeys(OSSMProperties ossm, boolean useCache) {
		
		ICache cache = CacheManager.DEFAULT;
		// The cache key is "ossmKeys_" plus the OSSM id, e.g. "ossmKeys_ossm-server1"; a missing
		// entry is treated like an empty one.
		JSONObject keys = Optional.ofNullable((JSONObject)cache.get("ossmKeys_"+ossm.getId())).orElse(new JSONObject());
		
		// An empty cached object also forces a fetch, so an agent with no keys is asked again on
		// every call.
		if(keys.isEmpty() || !useCache){
			
			HttpRequest request = new HttpRequest(getURL(ossm), GET, KEYS_ENDPOINT);
			// Basic auth, no retry; a 404 gives "{}", which is parsed and cached like a normal
			// result.
			String response = runRequest(request, ossm, Optional.of("{}"));
			try {
				keys = JSONObject.parse(response);
			} catch (IOException e) {
				logger.logException(e, "Unable to parse ossm keys result JSON");
				throw new RPCException(e);
			}
			
			// For api keys, remove the secret before caching
			JSONObject apiKeys = Optional.ofNullable((JSONObject)keys.get("api_keys")).orElse(new JSONObject());	
			// Removing secrets changes the parsed object itself, so even the fresh result returned
			// to the caller has no secret fields.
			for(Object keyProps: apiKeys.values()) {
				((JSONObject)keyProps).remove("secret");
			}
			
			// Entries live 90 seconds; useCache=false callers overwrite them with fresh data.
			cache.put("ossmKeys_"+ossm.getId(), keys,new CacheTimeSpan(90, TimeUnit.SECONDS), null, null);
		}
		
		return keys;
	}
	
	
	/**
	 * Obtain proxies using the given apikey within a ossm instance
	 * @param ossm
	 * @param apiKey
	 * @return
	 */
	private static String getProxies(OSSMProperties ossm,String apiKey) {
		HttpRequest request = new HttpRequest(getURL(ossm), GET, PROXIES_ENDPOINT);
		// Authenticates with the API key's JWT and returns "[]" on 404.
		return runRequest(request, ossm, apiKey, EMPTY_ARRAY);
	}
	
	/**
	 * Obtain the cached JWT for the api key, authenticating if none is cached
	 * @param ossm
	 * @param apiKey
	 * @return
	 */
	private static String getJwt(OSSMProperties ossm, String apiKey) {
		// JWTs are stored in the map held by this OSSMProperties, keyed by API key; runRequest
		// removes an entry after a 401.
		String jwt = ossm.getJwts().get(apiKey);
		if(jwt == null) {
			jwt = authenticate(ossm,apiKey);
			// The new JWT is cached only when authenticate returns, so a failed login caches
			// nothing.
			ossm.getJwts().put(apiKey, jwt);
		}		
		return jwt;
	}
}
